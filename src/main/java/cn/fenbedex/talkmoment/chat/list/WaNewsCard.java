/*
 * Renders a news or link message as a white rounded box with a title, a description and an
 * optional thumbnail on the right. setModel takes the news from the row's data model when it is an
 * AudioDataModel, else parses the row's data as JSON, then fills the views and sets which of them
 * are shown. NewsContent measures and lays out only the visible views and reserves room for the
 * thumbnail when it is shown. A tap on the box calls onClick, which opens the news URL through the
 * app controller when one is set.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.data.AudioDataModel;

import org.json.JSONObject;

import unnamed.LayoutUtil;

/**
 * A news or link card: its title, the description in mText, and its first image; a tap (or the
 * arrow) opens its link.
 */
public class WaNewsCard extends WaChatBasicCard {

    protected final TextView mTitle;
    protected final TextView mText;
    protected final ImageView mImage;
    private final NewsContent mNewsContent;
    /**
     * The thumbnail's side, used both to measure the image and as the size it is loaded at.
     */
    private final int mImageSize = LayoutUtil.dp(64);
    private AudioDataModel mNews;

    public WaNewsCard(Context context) {
        super(context, "news");
        mNewsContent = new NewsContent(context);

        mTitle = new TextView(context);
        mTitle.setTextSize(15);
        mTitle.setTextColor(0xFF222222);
        mTitle.getPaint().setFakeBoldText(true);
        mTitle.setMaxLines(2);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        mNewsContent.addView(mTitle);

        mText = new TextView(context);
        mText.setTextSize(13);
        mText.setTextColor(0xFF707070);
        mText.setMaxLines(3);
        mText.setEllipsize(TextUtils.TruncateAt.END);
        mNewsContent.addView(mText);

        mImage = new ImageView(context);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mNewsContent.addView(mImage);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        bg.setCornerRadius(LayoutUtil.dp(8));
        mNewsContent.setBackgroundDrawable(bg);
        mNewsContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Qualified with WaNewsCard.this because the listener's own onClick(View) hides
                // the card's no-argument onClick from an unqualified call.
                WaNewsCard.this.onClick();
            }
        });
    }

    @Override
    public ViewGroup getContent() {
        return mNewsContent;
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);
        // An unchanged model keeps the views as they were already filled.
        if (mIsSameModel) {
            return;
        }
        if (model.getDataModel() instanceof AudioDataModel) {
            mNews = (AudioDataModel) model.getDataModel();
        } else {
            try {
                mNews = new AudioDataModel(new JSONObject(model.getData()));
            } catch (Exception e) {
                // Data that is not JSON, or that fails to build a model, falls back to an empty
                // news model, so mNews is never left null.
                mNews = new AudioDataModel();
            }
        }
        mTitle.setText(mNews.title);
        // A non-empty description is used first; otherwise the text is used, and a null text
        // becomes "" so the isEmpty checks below can run.
        String description = !mNews.description.isEmpty() ? mNews.description : mNews.text == null ? "" : mNews.text;
        mText.setText(description);
        // Hiding an empty description also drops its height and the 4 dp gap in NewsContent's
        // measure.
        mText.setVisibility(description.isEmpty() ? GONE : VISIBLE);
        // Only the first image becomes the thumbnail; with no images the thumbnail is hidden and
        // nothing is loaded.
        String image = mNews.images.getCount() > 0 ? mNews.images.getUrl(0, true) : "";
        mImage.setVisibility(image.isEmpty() ? GONE : VISIBLE);
        if (!image.isEmpty()) {
            LayoutUtil.loadImage(mImage, image, mImageSize, mImageSize, LayoutUtil.dp(4));
        }
    }

    /** Opens the news link. */
    public void onClick() {
        if (mNews != null && !TextUtils.isEmpty(mNews.url)) {
            AppController.getInstance().openUrl(mNews.url, null);
        }
    }

    private class NewsContent extends FrameLayout {
        private final int padding = LayoutUtil.dp(12);

        NewsContent(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // With the thumbnail shown, the text loses the padding on both sides plus the
            // thumbnail and its gap: at 360 px wide with 36 px padding and a 192 px thumbnail, the
            // text gets 360 - 72 - 228 = 60 px, and max clamps narrower widths to 0.
            int imageSpace = mImage.getVisibility() == GONE ? 0 : mImageSize + padding;
            int textWidth = Math.max(0, width - padding * 2 - imageSpace);
            int spec = MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST);
            mTitle.measure(spec, MeasureSpec.UNSPECIFIED);
            int textHeight = mTitle.getMeasuredHeight();
            if (mText.getVisibility() != GONE) {
                mText.measure(spec, MeasureSpec.UNSPECIFIED);
                textHeight += LayoutUtil.dp(4) + mText.getMeasuredHeight();
            }
            if (mImage.getVisibility() != GONE) {
                LayoutUtil.measureExactly(mImage, mImageSize, mImageSize);
            }
            // The box is as tall as the taller of the text column and the thumbnail, plus padding
            // at the top and bottom.
            int contentHeight = Math.max(textHeight, mImage.getVisibility() == GONE ? 0 : mImageSize);
            setMeasuredDimension(width, contentHeight + padding * 2);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutUtil.layout(mTitle, padding, padding);
            if (mText.getVisibility() != GONE) {
                // Laid out after the title because it reads the title's bottom from that call,
                // keeping the same 4 dp gap counted in onMeasure.
                LayoutUtil.layout(mText, padding, mTitle.getBottom() + LayoutUtil.dp(4));
            }
            if (mImage.getVisibility() != GONE) {
                // The thumbnail is pinned to the right edge, inside the padding and level with the
                // title.
                LayoutUtil.layout(mImage, getMeasuredWidth() - padding - mImageSize, padding);
            }
        }
    }
}
