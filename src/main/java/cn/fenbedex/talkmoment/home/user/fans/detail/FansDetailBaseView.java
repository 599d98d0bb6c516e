/*
 * Lays out a header row from a set of protected dimension fields. The constructor calls
 * initDimensions before it creates any child. onMeasure then sizes the avatar as a square and
 * gives the title and subtitle the width left beside it, and onLayout places them using the same
 * margins. The row's height is the taller of the avatar and the stacked texts, plus the top and
 * bottom margins. roundAvatar is stored for subclasses and is not read here.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.LayoutUtil;

/**
 * A detail header row: avatar on the left, a title with a subtitle under it on the right. The
 * sizes come from initDimensions, which styles override; the avatar is round when asked.
 */
public class FansDetailBaseView extends ViewGroup {

    /**
     * Pixel values set by initDimensions and read in onMeasure and onLayout. An override that
     * skips any of them leaves it at 0.
     */
    protected int avatarSize;
    protected int topMargin;
    protected int leftMargin;
    protected int bottomMargin;
    protected int smallMargin;
    protected int rightMargin;
    protected int tinyMargin;

    protected final boolean roundAvatar;
    protected final ImageView avatarView;
    protected final TextView titleView;
    protected final TextView subtitleView;

    public FansDetailBaseView(Context context, boolean roundAvatar) {
        super(context);
        this.roundAvatar = roundAvatar;
        // Runs from the constructor, before any child exists and before a subclass's own field
        // initialisers and constructor body run. An override must not rely on subclass fields set
        // there.
        initDimensions();

        avatarView = new ImageView(context);
        addView(avatarView);

        titleView = new TextView(context);
        titleView.setTextSize(17);
        titleView.setTextColor(0xff424242);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView);

        subtitleView = new TextView(context);
        subtitleView.setTextSize(15);
        subtitleView.setTextColor(0xffa6a6a6);
        subtitleView.setMaxLines(2);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(subtitleView);
    }

    protected void initDimensions() {
        avatarSize = LayoutUtil.dp(60);
        topMargin = LayoutUtil.dp(16);
        leftMargin = LayoutUtil.dp(16);
        bottomMargin = LayoutUtil.dp(16);
        smallMargin = LayoutUtil.dp(12);
        rightMargin = LayoutUtil.dp(16);
        tinyMargin = LayoutUtil.dp(8);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 1080, avatarSize 180, margins 48 left, 36 between and 48 right leave
        // 1080-48-180-36-48 = 768 for text. The clamp keeps a narrow parent from producing a
        // negative spec.
        int textWidth = Math.max(0, width - leftMargin - avatarSize - smallMargin - rightMargin);
        LayoutUtil.measureExactly(avatarView, avatarSize);
        // AT_MOST lets short text take less than textWidth. The height spec 0 is UNSPECIFIED, so
        // the title measures its single line and the subtitle up to its two lines.
        titleView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), 0);
        subtitleView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), 0);
        int text = titleView.getMeasuredHeight() + tinyMargin + subtitleView.getMeasuredHeight();
        // Example: title 60, tinyMargin 24 and a two-line subtitle of 100 give text 184, which
        // beats an avatar of 180. A one-line subtitle of 50 gives 134, so the avatar's 180 sets
        // the height.
        setMeasuredDimension(width, topMargin + Math.max(avatarSize, text) + bottomMargin);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Texts start at leftMargin + avatarSize + smallMargin, which matches what onMeasure
        // subtracted. The subtitle is placed from the title's bottom, so the title must be laid
        // out first.
        LayoutUtil.layout(avatarView, leftMargin, topMargin);
        int x = leftMargin + avatarSize + smallMargin;
        LayoutUtil.layout(titleView, x, topMargin);
        LayoutUtil.layout(subtitleView, x, titleView.getBottom() + tinyMargin);
    }
}
