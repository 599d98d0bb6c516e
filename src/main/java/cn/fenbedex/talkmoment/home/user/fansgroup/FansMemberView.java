/*
 * Draws one 40dp-high row for a RecommendCard's sender: a round 16dp avatar, a name, a small white
 * dot and a formatted time. setData fills the views and sets a click that opens the card's detail
 * page. onMeasure splits the free width between name and time. onLayout centres the name, dot and
 * time on the avatar, which sits near the row's bottom.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import unnamed.CircleTransform;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.JsonUtil;
import unnamed.RequestOptions;
import unnamed.TimeFormatter;
import unnamed.ViewUtils;

public class FansMemberView extends FrameLayout {
    private final int itemHeight = ViewUtils.dpToPx(40);

    private TextView mNameView;
    private TextView mTimeView;
    private ImageView mAvatar;
    private View mSeperator;


    public FansMemberView(@NonNull Context context) {
        super(context);

        mAvatar = new ImageView(getContext());
        mAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(mAvatar);

        mNameView = new TextView(getContext());
        mNameView.setTextColor(0xffffffff);
        mNameView.setTextSize(12);
        mNameView.setSingleLine();
        mNameView.setEllipsize(TextUtils.TruncateAt.END);
        addView(mNameView);

        mTimeView = new TextView(getContext());
        mTimeView.setTextColor(0xffffffff);
        mTimeView.setTextSize(12);
        mTimeView.setSingleLine();
        mTimeView.setEllipsize(TextUtils.TruncateAt.END);
        addView(mTimeView);

        mSeperator = new View(getContext());
        OvalShape shape = new OvalShape();
        shape.resize(ViewUtils.dpToPx(2), ViewUtils.dpToPx(2));
        ShapeDrawable sd = new ShapeDrawable(shape);
        // ADD blending with white makes the oval white whatever its base colour.
        sd.setColorFilter(Color.WHITE, PorterDuff.Mode.ADD);
        mSeperator.setBackground(sd);
        addView(mSeperator);
    }

    /**
     * Puts the same text in both the name and the time.
     */
    public void setData(String s) {
        mNameView.setText(s);
        mTimeView.setText(s);

        requestLayout();
        invalidate();
    }

    public void setData(final RecommendCard card) {
        // Returns without changing anything if the card, its message or its sender is missing, so
        // the row keeps what it showed before.
        if (card == null) return;
        if (card.message == null) return;
        if (card.message.sender == null) return;

        // Cancels any avatar load still pending from earlier data, so an older request cannot fill
        // this avatar later.
        ImageRequestManager.clear(mAvatar);
        mAvatar.setImageDrawable(null);

        CircleTransform circleTransform = new CircleTransform(getContext(), ViewUtils.dpToPx(16));
        RequestOptions options = new RequestOptions()
                .transform(circleTransform)
                .diskCacheStrategy(ImageOptions.DEFAULT)
                .setError(R.mipmap.vip);

        ImageLoader.with(getContext())
                .load(card.message.sender.getAvatar())
                .apply(options)
                .into(mAvatar);

        mNameView.setText(card.message.sender.getNickName());
        mTimeView.setText(TimeFormatter.formatTime(card.message.newCreateAt));
        mNameView.requestLayout();
        mTimeView.requestLayout();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops taps that JsonUtil.isFastClick flags.
                if (JsonUtil.isFastClick()) {
                    return;
                }

                AppController.getInstance().showPage(new GroupNotificationDetailView(getContext(), card));
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        ViewUtils.measureSquare(mAvatar, ViewUtils.dpToPx(16));
        ViewUtils.measureSquare(mSeperator, ViewUtils.dpToPx(2));

        // Space left for the two texts: the width minus the 16dp avatar, the 2dp dot, 12dp on each
        // side, and the 4dp, 4dp and 8dp gaps, which is width - 58dp. A 360dp row leaves 302dp.
        int totalWidth = width - mAvatar.getMeasuredWidth() - mSeperator.getMeasuredWidth() - ViewUtils.dpToPx(12) * 2 - ViewUtils.dpToPx(4) - ViewUtils.dpToPx(4) - ViewUtils.dpToPx(8);

        float ts = (float) Layout.getDesiredWidth(mNameView.getText(), mNameView.getPaint());
        float ps = (float) Layout.getDesiredWidth(mTimeView.getText(), mTimeView.getPaint());
        // Both texts are first measured at their full desired width. A height spec of 0 is
        // UNSPECIFIED.
        mTimeView.measure(MeasureSpec.makeMeasureSpec((int) ps, MeasureSpec.EXACTLY), 0);
        mNameView.measure(MeasureSpec.makeMeasureSpec((int) ts, MeasureSpec.EXACTLY), 0);

        // If the texts do not fit and the time is under half the space, the time keeps its width
        // and the name gets the rest. Otherwise the time is cut to half and the name gets the
        // remaining half. Example: with 302dp of space, a 250dp name and a 100dp time, the time
        // stays 100dp and the name is cut to 202dp with an ellipsis.
        if (ts + ps > totalWidth) {
            if (mTimeView.getMeasuredWidth() < totalWidth / 2) {
                mNameView.measure(MeasureSpec.makeMeasureSpec(totalWidth - mTimeView.getMeasuredWidth(), MeasureSpec.EXACTLY), 0);
            } else {
                mTimeView.measure(MeasureSpec.makeMeasureSpec(totalWidth / 2, MeasureSpec.EXACTLY), 0);
                mNameView.measure(MeasureSpec.makeMeasureSpec(totalWidth - mTimeView.getMeasuredWidth(), MeasureSpec.EXACTLY), 0);
            }
        }

        // The height is always itemHeight, whatever the parent offers.
        setMeasuredDimension(width, itemHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The avatar sits 12dp from the left with its bottom 4dp above the row's bottom. Name, dot
        // and time follow with gaps of 8dp, 4dp and 4dp, each centred vertically on the avatar.
        ViewUtils.layoutView(mAvatar, ViewUtils.dpToPx(12), getMeasuredHeight() - ViewUtils.dpToPx(4) - mAvatar.getMeasuredHeight());
        ViewUtils.layoutView(mNameView, mAvatar.getRight() + ViewUtils.dpToPx(8), mAvatar.getTop() + (mAvatar.getMeasuredHeight() - mNameView.getMeasuredHeight()) / 2);
        ViewUtils.layoutView(mSeperator, mNameView.getRight() + ViewUtils.dpToPx(4), mAvatar.getTop() + (mAvatar.getMeasuredHeight() - mSeperator.getMeasuredHeight()) / 2);
        ViewUtils.layoutView(mTimeView, mSeperator.getRight() + ViewUtils.dpToPx(4), mAvatar.getTop() + (mAvatar.getMeasuredHeight() - mTimeView.getMeasuredHeight()) / 2);
    }
}
