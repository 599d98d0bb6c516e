/*
 * Renders a link preview card. setRawData parses a raw message string and takes its first card
 * entry. From it the card fills a title over an image band, an optional description and a
 * shortened domain label, and it stores the link for taps. The image loads 100 ms later through
 * ImageLoader, cropped and rounded by ShapeTransformation, with one of three preset drawables as
 * placeholder or fallback. onMeasure and onLayout place the children by hand inside a 1dp border,
 * onTouchEvent animates the background color while pressed, and a tap opens the stored url by a
 * route chosen by isInnerUrl.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.utils.PathUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.chat.ChatCardInfo;
import cn.fenbedex.talkmoment.chat.ChatMessageParser;
import cn.fenbedex.talkmoment.chat.data.AudioDataModel;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.chat.list.CardModel;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.BaseBitmapTransformation;
import unnamed.BitmapCropUtils;
import unnamed.BitmapPool;
import unnamed.ColorEvaluator;
import unnamed.DialogCallback;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.LayoutUtil;
import unnamed.RequestOptions;
import unnamed.StringUtils;

/**
 * 显示链接的卡片
 */
public class LinkCard extends ViewGroup {
    /**
     * Kept as a field so the touch animation can recolor it in place; its 1dp stroke is why the
     * image and overlay are inset by 1dp.
     */
    private GradientDrawable background;
    private View overlay;
    private TextView titleView;
    private ImageView imageView;
    private TextView descView;
    private TextView domainView;
    /**
     * Set only at the end of a setRawData call that found an entry; null until then, and while
     * null a tap is ignored.
     */
    private String url;

    public LinkCard(Context context) {
        super(context);
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Drops a tap that StringUtils.isFastClick reports as too soon after the previous
                // one.
                if(StringUtils.isFastClick()) return;

                if(url == null) return;
                // Both branches pass a callback that ignores success, failure and cancel, so the
                // card does nothing after the open attempt.
                if(isInnerUrl(url)) {
                    AppController.getInstance().openInnerUrl(LinkCard.this.url, new DialogCallback.Callback() {
                        @Override
                        public void onSuccess() {}

                        @Override
                        public void onFail() {}

                        @Override
                        public void onCancel() {}
                    });
                } else {
                    AppController.getInstance().openUrl(LinkCard.this.url, new DialogCallback.Callback() {
                        @Override
                        public void onSuccess() {}

                        @Override
                        public void onFail() {}

                        @Override
                        public void onCancel() {}
                    });
                }

            }

        });

        background = new GradientDrawable();
        background.setCornerRadius(LayoutUtil.dp(4));
        background.setColor(0xFFFFFFFF);
        background.setStroke(LayoutUtil.dp(1), 0xFFE5E5E5);
        setBackground(background);

        imageView = new ImageView(context);
        imageView.setBackgroundColor(0xFFF1F3F5);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Children are added in drawing order: image first, the overlay above it, then the title,
        // so the white title is drawn on top of the overlay.
        addView(imageView);

        overlay = new View(getContext());
        overlay.setBackgroundResource(R.drawable.overlay);
        addView(overlay);

        titleView = new TextView(context);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(18);
        titleView.setIncludeFontPadding(false);
        titleView.setTextColor(Color.WHITE);
        titleView.setLineSpacing(0, 1.2f);
        TextPaint tp = titleView.getPaint();
        tp.setFakeBoldText(true);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView);

        descView = new TextView(getContext());
        descView.setTextSize(12);
        descView.setTextColor(0xFF424242);
        descView.setMaxLines(2);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        descView.setText("");
        addView(descView);

        domainView = new TextView(getContext());
        domainView.setTextSize(12);
        domainView.setTextColor(0xFFC0C0C0);
        // Shown until setRawData works out a domain; the same text is the fallback when the url
        // has no host part.
        domainView.setText("WWW");
        TextPaint dtp = domainView.getPaint();
        dtp.setFakeBoldText(true);
        addView(domainView);
    }

    public void setModel(final CardModel model) {
        setRawData(model.getData());
    }

    /**
     * Matches the host without regard to case. Any host in the first domain counts, while the
     * second domain counts only for paths under /group/signin. A url with no host, such as a bare
     * path, is never inner.
     */
    private static boolean isInnerUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        if (isHostInDomain(host, "mobile.example")) {
            return true;
        }
        String path = uri.getPath();
        return isHostInDomain(host, "chat.example") && path != null && path.startsWith("/group/signin");
    }

    /**
     * Requires the dot before the suffix, so for domain a.b the host x.a.b matches but xa.b does
     * not.
     */
    private static boolean isHostInDomain(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    public void setRawData(String rawData) {
        // Only the first merged entry is used; an empty result leaves every view and the url as
        // they were.
        ArrayList<ChatCardInfo> dataGroup = ChatMessageParser.mergeNewsAndImages(rawData);

        if(dataGroup.size() >= 1) {
            ChatCardInfo model = dataGroup.get(0);
            final CardData chatMessageModel = new CardData(model);
            // Assumes the card's data model is an AudioDataModel; any other type throws
            // ClassCastException here.
            final AudioDataModel dmodel = (AudioDataModel)chatMessageModel.getDataModel();
            titleView.setText(dmodel.title);
            titleView.requestLayout();

            if (StringUtils.isEmpty(dmodel.description)) {
                descView.setVisibility(View.GONE);
            } else {
                //如果描述以一个全角的空格开头,把空格去掉
                while (dmodel.description.startsWith("　")) {
                    dmodel.description = dmodel.description.substring(1);
                }

                // trim() then also drops ordinary leading and trailing whitespace.
                descView.setText(dmodel.description.trim());
                descView.setVisibility(View.VISIBLE);
            }

            //延迟加载卡片图片，svg 或没有图片时显示预置图
            AppController.getInstance().postDelayed(new DelayedTask() {
                @Override
                public void execute() {

                    try {
                        if (dmodel.images.size() > 0) {
                            String url = dmodel.images.get(0);

                            // A url containing the substring svg anywhere falls through to the
                            // preset image.
                            if (!url.contains("svg")) {
                                // Title length picks the placeholder: a 7-character title gives 7
                                // % 3 = 1, the second drawable.
                                int presetIndex = dmodel.title.length() % 3;
                                ImageLoader.with(getContext()).load(url).apply(new RequestOptions()
                                        .diskCacheStrategy(ImageOptions.DEFAULT)
                                        .transform(new ShapeTransformation(getContext(), imageView.getMeasuredWidth(), imageView.getMeasuredHeight(), LayoutUtil.dp(3)))
                                        .placeholder(PLACEHOLDER_IMAGES[presetIndex])).into(imageView);

                                // Returns so the preset-image load below does not replace the
                                // network request.
                                return ;
                            }
                        }

                        int presetIndex = dmodel.title.length() % 3;
                        ImageLoader.with(getContext()).load(Integer.valueOf(PLACEHOLDER_IMAGES[presetIndex]))
                                .apply(new RequestOptions().diskCacheStrategy(ImageOptions.DEFAULT).transform(new ShapeTransformation(getContext(), imageView.getMeasuredWidth(), imageView.getMeasuredHeight(), LayoutUtil.dp(3))))
                                .into(imageView);

                        DebugLog.debug("dev: chatmodel:" + dmodel.toString());
                    } catch (Exception e) {
                        DebugLog.error("dev: extract image fail:" + e.getLocalizedMessage());
                    }
                }
            }, 100);

            String domain = "WWW";
            String[] items = dmodel.url.split("/");

            if(items.length > 2) {
                domain = items[2];

                if(domain.startsWith("www.")) {
                    domain = domain.substring(4);
                }

                domain = domain.toUpperCase();
            }

            // More than two dot-separated labels are cut to the last two, so NEWS.EXAMPLE.COM
            // becomes EXAMPLE.COM; WWW and two-label hosts pass through unchanged.
            items = domain.split("[.]");
            if(items.length > 2) {
                domain = "";

                for(int i = items.length - 2; i < items.length; i++) {
                    domain += items[i];

                    if(i < items.length - 1) {
                        domain += ".";
                    }
                }
            }

            domainView.setText(domain);

            url = dmodel.url;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super runs first so normal click handling still fires; the animations only change the
        // background color.
        boolean result = super.onTouchEvent(event);
        final ValueAnimator animator;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // With the color evaluator, the fill fades between the two colors over 100 ms; up
                // and cancel run the reverse fade, and the stroke is untouched.
                animator = ValueAnimator.ofInt(0xFFFFFFFF, 0xFFE5E5E5);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int v = (Integer)animation.getAnimatedValue();
                        background.setColor(v);
                    }
                });

                animator.setDuration(100);
                animator.setEvaluator(new ColorEvaluator());
                animator.start();

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                animator = ValueAnimator.ofInt(0xFFE5E5E5, 0xFFFFFFFF);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int v = (Integer)animation.getAnimatedValue();
                        background.setColor(v);
                    }
                });

                animator.setDuration(100);
                animator.setEvaluator(new ColorEvaluator());
                animator.start();

                break;
        }

        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width spec is used; the height is computed from the children, and the incoming
        // height spec is ignored.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // A spec of 0 is UNSPECIFIED, so the title takes whatever height its wrapped lines need at
        // the card width minus 16dp.
        titleView.measure(MeasureSpec.makeMeasureSpec(width - LayoutUtil.dp(16), MeasureSpec.EXACTLY), 0);

        // The band is the title height plus 128dp, capped at 144dp, but never less than the title
        // plus 32dp. A 20dp title gives max(144, 52) = 144dp, and a 120dp title gives max(144,
        // 152) = 152dp.
        int titleHeight = Math.max(
                Math.min(titleView.getMeasuredHeight() + LayoutUtil.dp(128), LayoutUtil.dp(144)),
                titleView.getMeasuredHeight() + LayoutUtil.dp(32)
        );

        LayoutUtil.measureExactly(imageView, width - LayoutUtil.dp(2), titleHeight);
        LayoutUtil.measureExactly(overlay, width - LayoutUtil.dp(2), titleHeight);

        // Total height is the image band + 24dp, then the description + 16dp if it is visible,
        // then the domain + 12dp.
        int height = 0;
        height += titleHeight;
        height += LayoutUtil.dp(24);

        if(descView.getVisibility() == View.VISIBLE) {
            descView.measure(MeasureSpec.makeMeasureSpec(width - LayoutUtil.dp(16), MeasureSpec.EXACTLY), 0);
            height += descView.getMeasuredHeight();
            height += LayoutUtil.dp(16);
        }

        domainView.measure(0, 0);
        height += domainView.getMeasuredHeight();
        height += LayoutUtil.dp(12);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layoutAt(imageView, LayoutUtil.dp(1), LayoutUtil.dp(1));
        LayoutUtil.layoutAt(overlay, LayoutUtil.dp(1), LayoutUtil.dp(1));
        // Centers the title vertically within the image band.
        LayoutUtil.layoutAt(titleView, LayoutUtil.dp(8), (imageView.getMeasuredHeight() - titleView.getMeasuredHeight()) / 2);
        LayoutUtil.layoutAt(descView, LayoutUtil.dp(8), imageView.getBottom() + LayoutUtil.dp(24));
        // Pinned to the bottom edge with a 16dp margin rather than stacked under the description.
        LayoutUtil.layoutAt(domainView, LayoutUtil.dp(8), getMeasuredHeight() - domainView.getMeasuredHeight() - LayoutUtil.dp(16));
    }

    public void setText(String text) { titleView.setText(text); }

    public void clearImage() {
        ImageRequestManager.clear(this.imageView);
    }

    /**
     * Center-crops to the size given at construction, not to outWidth and outHeight, then masks
     * the result to a rounded path.
     */
    public static class ShapeTransformation extends BaseBitmapTransformation {
        private int width;
        private int height;
        private int radius;

        private Paint paint;

        public ShapeTransformation(Context context, int width, int height, int radius) {
            this.width = width;
            this.height = height;
            this.radius = radius;
        }

        @Override
        public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            Bitmap cropped = BitmapCropUtils.centerCrop(pool, toTransform, width, height);
            Bitmap result = pool.get(width, height, getSafeConfig(toTransform));
            Canvas canvas = new Canvas(result);
            paint = new Paint();
            paint.setAntiAlias(true);

            // The path is painted first; SRC_IN then keeps the bitmap only where the path left
            // pixels, so the picture takes the path's shape.
            canvas.drawPath(PathUtils.createRoundRectPath(width, height, 0, 0, radius, true, true, false, false), paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(cropped, 0, 0, paint);

            // The intermediate crop goes back to the pool only when it is a new bitmap, never when
            // it is the input itself.
            if (cropped != toTransform) {
                pool.put(cropped);
            }

            // Detaches the canvas from the result before the result is returned.
            canvas.setBitmap(null);
            return result;
        }

        @Override
        public String getKey() {
            // The key holds radius, width and height, so cached results of different sizes or
            // radii stay apart.
            return "WaBitmapShapeTransformation" + radius + "_" + width + "_" + height;
        }
    }

    /**
     * Indexed by title length % 3, so the order of this array sets which drawable each title gets.
     */
    public static int[] PLACEHOLDER_IMAGES = new int[]{R.drawable.news_image_top_placeholder, R.drawable.news_image_mid_placeholder, R.drawable.news_image_bottom_placeholder};
}
