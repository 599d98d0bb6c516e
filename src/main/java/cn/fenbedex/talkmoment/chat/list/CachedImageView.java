/*
 * Shows one chat image in a frame that holds a zoomable photo view, a badge at the bottom right
 * and an icon at the bottom left, and decides which URL to load into the photo view. bindParams
 * makes the given params map the current one, asks whether the full image is cached, and loads
 * either the full source or the thumbnail through loadImage. Each asynchronous callback compares
 * the map it captured with currentParams by reference, so a reset or a newer bind makes older
 * callbacks return without touching the view. loadImage defers each load through AppController and
 * tags the photo view with the URL it started.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.PairCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;

import java.util.Map;

import unnamed.FeatureSwitch;
import unnamed.RequestBuilder;
import unnamed.ImageRequestManager;
import unnamed.LayoutUtil;
import unnamed.Logger2;
import unnamed.PhotoImageView;
import unnamed.StringUtils;

public class CachedImageView extends FrameLayout implements ReleasableView {

    protected PhotoImageView photoView;
    protected ImageView badgeView;
    protected ImageView bigImgIcon;
    public int displayIndex;
    /**
     * Last map passed to bindParams; reset leaves it in place, unlike currentParams.
     */
    protected Map params;
    /**
     * Source URL after any '_small' suffix; the cache callbacks read this field when they run, not
     * when they are created.
     */
    private String currentSrc;
    /**
     * Identity of the active bind; isStale compares against it by reference, and reset sets it to
     * null.
     */
    private Map currentParams;
    public boolean isBigImg = false;
    /**
     * Padding given to the badge in the constructor; field initializers run before the constructor
     * body, so these values are set by then.
     */
    private int horizontalPadding = LayoutUtil.dp(8);
    private int verticalPadding = LayoutUtil.dp(6);

    public void setImageScaleType(ImageView.ScaleType t) {
        photoView.setScaleType(t);
    }


    /**
     * Only a true value changes the photo view's fit scale; passing false clears the flag but
     * keeps any scale set earlier.
     */
    public void setIsBigImg(boolean v) {
        isBigImg = v;
        if (isBigImg)
            photoView.setFitXYScale(1.5f);
    }

    protected void applyNetworkState(boolean is_cached) {

        if (StringUtils.isContextInvalid(this.getContext()))
            return;
    }

    public void setBigImgVisible(boolean isVisible) {
        if (isVisible) {
            bigImgIcon.setVisibility(View.VISIBLE);
        } else {
            bigImgIcon.setVisibility(View.GONE);
        }

    }

    /**
     * An empty URL or an invalid context returns without scheduling anything. The posted task
     * first clears the photo view's pending request and blanks it, so an older image cannot appear
     * after the new load starts. A load exception is swallowed, and the URL tag is written either
     * way.
     */
    public void loadImage(final String url, final RequestBuilder loader) {
        if (StringUtils.isEmpty(url))
            return;
        if (StringUtils.isContextInvalid(this.getContext()))
            return;
        AppController.getInstance().post(new DelayedTask() {
            @Override
            public void execute() {
                ImageRequestManager.clear(photoView);
                photoView.setImageDrawable(null);
                try{
                    loader.load(url).into(photoView);
                }catch (Exception e){
                }
                photoView.setTag(R.id.current_url, url);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes as given, whatever their mode, and sizes the photo view to fill
        // them.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        LayoutUtil.measure(photoView, width, height);

        // A spec of 0 means UNSPECIFIED with size 0, so the badge and the icon take their natural
        // size.
        badgeView.measure(0, 0);
        bigImgIcon.measure(0, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(photoView, 0, 0);
        // These local insets of 8dp and 4dp hide the fields and are used only for placement.
        // Example: a 200x150 view, a 40x20 badge, dp(8)=16 and dp(4)=8 put the badge at left
        // 200-40-16=144 and top 150-20-8=122.
        int horizontalPadding = LayoutUtil.dp(8);
        int verticalPadding = LayoutUtil.dp(4);
        int left = getMeasuredWidth() - badgeView.getMeasuredWidth() - horizontalPadding;
        int top = getMeasuredHeight() - badgeView.getMeasuredHeight() - verticalPadding;
        LayoutUtil.layout(badgeView, left, top);
        LayoutUtil.layout(bigImgIcon, horizontalPadding,  getMeasuredHeight()-bigImgIcon.getMeasuredHeight()-verticalPadding);
    }

    public void setScaleType(ImageView.ScaleType type) {
        photoView.setScaleType(type);
    }

    public void setColorFilter(int color) {
        photoView.setColorFilter(color);
    }


    /**
     * Clearing currentParams makes every pending bind callback find itself stale. A failure while
     * clearing the request is ignored, so the drawable is still blanked.
     */
    public void reset() {
        currentParams = null;

        try {
            ImageRequestManager.clear(photoView);
        } catch (Exception e) {

        }

        photoView.setImageDrawable(null);
    }


    /**
     * Expects strings under 'src' and 'thumb' and a non-null Boolean under 'small'. A missing
     * 'small' fails when it is unboxed, and a null src or thumb fails when small is true.
     */
    public void bindParams(final Map params, final RequestBuilder loader) {

        applyNetworkState(false);
        this.params = params;
        this.currentParams = params;

        String src = (String) params.get("src");
        String thumb = (String) params.get("thumb");

        boolean is_small = (Boolean) params.get("small");

        // For small images, '_small' is appended only to URLs that contain the marker string;
        // other URLs stay as they are.
        if (is_small) {
            if (src.contains("chatapp.example"))
                src += "_small";
            if (thumb.contains("chatapp.example"))
                thumb += "_small";
        }

        this.currentSrc = src;

        boolean skip_thumb = false;

        // skip_thumb is set only when large images are enabled and save-data mode is off.
        if (FeatureSwitch.getInstance().isLargeImageEnabled() && !FeatureSwitch.getInstance().isSaveDataMode()) {
            skip_thumb = true;
        }

        // Big images get an empty thumbnail when large images are enabled, so no thumbnail is
        // shown before the full image.
        final String finalThumb = isBigImg && FeatureSwitch.getInstance().isLargeImageEnabled() ? "" : thumb;
        final boolean finalSkip_thumb = skip_thumb;
        ImageRequestManager.isCached(this.getContext(), this.currentSrc, new ResultCallback2<Boolean>() {

            @Override
            public void onResult(Boolean r1) {
                // A reset or a newer bind made after the lookup started makes this result
                // obsolete.
                if (isStale(params))
                    return;



                // A cached full image loads directly. Otherwise the thumbnail, if there is one, is
                // shown first, and runCallback's result decides what follows.
                if (r1) {
                    Logger2.debug("dev 1 ++++ image iscached " + currentSrc);
                    loadImage(currentSrc, loader);
                } else {
                    if (!StringUtils.isEmpty(finalThumb)) {
                        Logger2.debug("dev 1 ++++ image load thumb " + finalThumb);
                        loadImage(finalThumb, loader);
                    }
                    runCallback(new ResultCallback2<Boolean>() {
                        @Override
                        public void onResult(Boolean r) {
                            if (isStale(params))
                                return;




                            // With r true, skip_thumb loads the full source at once; without it,
                            // the network-state update is deferred through AppController.
                            if (r) {
                                if (finalSkip_thumb) {
                                    loadImage(currentSrc, loader);
                                    return;
                                } else {
                                    AppController.getInstance().post(new DelayedTask() {
                                        @Override
                                        public void execute() {
                                            applyNetworkState(true);
                                        }
                                    });
                                }
                            }

                            // 成功 或者 失败缺没有缩略图的
                            if (StringUtils.isEmpty(finalThumb)) {
                                if (!r)
                                    loadImage(currentSrc, loader);
                                else {
                                    ImageRequestManager.getCachedPath(CachedImageView.this.getContext(), currentSrc, new PairCallback<String, String>() {
                                        @Override
                                        public void onResult(String key, String value) {
                                            // Drops answers for a different source, answers with
                                            // no path, and binds that went stale while the lookup
                                            // ran.
                                            if (!currentSrc.equals(key))
                                                return;

                                            if (value == null)
                                                return;
                                            if (isStale(params))
                                                return;

                                            loadImage(value, loader);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }

        });
    }

    /**
     * Calls the callback at once, on the calling thread, with false.
     */
    private void runCallback(ResultCallback2<Boolean> callback) {
        callback.onResult(false);
    }

    private boolean isStale(Map params) {
        return params != this.currentParams;
    }

    /**
     * The photo view's tap and touch listeners are cleared. Children are added in the order photo,
     * badge, icon, so both overlays draw above the photo. Both overlays start as GONE.
     */
    public CachedImageView(Context context) {
        super(context);

        photoView = new PhotoImageView(context);
        photoView.setOnDoubleTapListener(null);
        photoView.setOnClickListener(null);
        photoView.setOnTouchListener(null);

        this.addView(photoView);

        badgeView = new ImageView(context);
        badgeView.setBackgroundResource(R.drawable.msg_pic_mask);
        badgeView.setVisibility(View.GONE);
        badgeView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        this.addView(badgeView);

        bigImgIcon = new ImageView(context);
        bigImgIcon.setImageResource(R.drawable.msg_pic_vip_logo);
        bigImgIcon.setVisibility(View.GONE);
        this.addView(bigImgIcon);

        applyNetworkState(false);
    }


    /**
     * Sets a resource directly; the next loadImage task blanks it before it loads.
     */
    public void setPlaceHolder(int resId){
        photoView.setImageResource(resId);
    }
    public ImageView getImageView() {
        return photoView;
    }
}
