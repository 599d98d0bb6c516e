/*
 * Shows a reply card: a quote icon, a small avatar and a name on one row, then the quoted summary,
 * a divider and the answer text. setModel reads name, text, answer and avatar from the card's JSON
 * data into fields. It loads the avatar as a circle, shortens long summaries and sets the text
 * views. RespondContentLayout reads mSummary and mComment while measuring to pick a wide or narrow
 * card. It then stacks the rows top to bottom, with a background sized to the total height. Long
 * presses on the content are consumed and do nothing else.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.CircleTransform;
import unnamed.IconButton;
import unnamed.LayoutUtil;
import unnamed.StringUtils;
import unnamed.RequestOptions;

public class WaRespondCard extends WaChatBasicCard  implements View.OnLongClickListener{

    private RespondContentLayout mCardContent;
    private TextView mEggNameView;
    private ImageView mAvatarView;

    /**
     * mSummary and mComment are also read by RespondContentLayout.onMeasure, so they must hold the
     * current binding before the next measure pass.
     */
    private String mName = "";
    private String mSummary = "";
    private String mComment = "";
    private IconButton mQuote;
    private String mAvatar;
    private TextView mSummaryView;
    private TextView mCommentText;
    private int mRightPadding;

    public WaRespondCard(Context context) {
        super(context, "response");
        mCardContent = new RespondContentLayout(context);
        mCardContent.setOnLongClickListener(this);
    }

    @Override
    public ViewGroup getContent() {
        return mCardContent;
    }

    class RespondContentLayout extends FrameLayout {
        private View dividerView;
        private View backgroundView;
        private int margin;
        private int contentWidth;

        public RespondContentLayout(@NonNull Context context) {
            super(context);

            // Both width choices below have these 48dp taken off the dimension resources.
            mRightPadding = LayoutUtil.dp(48);

            margin = LayoutUtil.dp(16);
            contentWidth = getSize(R.dimen.card_respond_avatar_width) - mRightPadding;
            // Used when both the summary and the answer are shorter than 5 characters.
            shortContentWidth = getSize(R.dimen.card_respond_avatar_short_width) - mRightPadding;
            dividerHeight = getSize(R.dimen.card_respond_avatar_divider_height);

            backgroundView = new View(context);
            backgroundView.setBackgroundResource(R.drawable.bg_response);
            addView(backgroundView);

            mQuote = new IconButton(context);
            mQuote.setImageResource(R.drawable.ic_quote);
            addView(mQuote);

            mAvatarView = new ImageView(context);
            addView(mAvatarView);

            mEggNameView = new TextView(context);
            mEggNameView.setTextSize(10.0f);
            mEggNameView.setTextColor(getColor(R.color.color_5C5A63));
            mEggNameView.setEllipsize(TextUtils.TruncateAt.END);
            mEggNameView.setPadding(LayoutUtil.dp(4), 0, 0, 0);
            addView(mEggNameView);

            mSummaryView = new TextView(context);
            mSummaryView.setTextColor(getColor(R.color.color_5C5A63));
            mSummaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSize(R.dimen.text_size_small));
            mSummaryView.setPadding(mPaddingX + mPadding, mPaddingY / 2, mPaddingX + mPadding, mPaddingY);
            addView(mSummaryView);

            dividerView = new View(context);
            dividerView.setBackgroundColor(getColor(R.color.color_DDDADF));
            addView(dividerView);

            mCommentText = new TextView(context);
            mCommentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSize(R.dimen.text_size_lager));
            mCommentText.setTextColor(getColor(R.color.color_5C5A63));
            mCommentText.setPadding(mPaddingX, mPaddingY, mPaddingX, mPaddingY);
            addView(mCommentText);
        }

        private int shortContentWidth;
        private int dividerHeight;

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // For example, summary "ok" and answer "yes" are both under 5 characters, so the card
            // uses shortContentWidth. If either is 5 characters or more, it uses contentWidth.
            int width = contentWidth;
            // Short summary and comment use the narrower card
            if (mSummary.length() < 5 && mComment.length() < 5) {
                width = shortContentWidth;
            }

            // Both text blocks get exactly the chosen width, so they can wrap, and their height is
            // left unconstrained.
            mSummaryView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            mCommentText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);

            // The divider is inset by mPaddingX on each side, so it is the card width minus twice
            // that padding.
            int w = width - mPaddingX * 2;
            LayoutUtil.measure(dividerView, w,dividerHeight);
            // The quote icon and the avatar are each a square as large as margin (16dp).
            LayoutUtil.measure(mQuote, margin, margin);
            LayoutUtil.measure(mAvatarView, margin, margin);
            // The name fills what is left of the inset row after the 16dp icon and twice mPadding
            // are taken away.
            w = w - (margin + mPadding * 2);
            mEggNameView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);

            w = width;
            // The card height is the top padding plus the name, summary, answer and divider
            // heights. The icons share the name row and add nothing, and the background gets the
            // same height.
            int h = mPaddingY + mEggNameView.getMeasuredHeight() + mSummaryView.getMeasuredHeight()
                    + mCommentText.getMeasuredHeight() + dividerView.getMeasuredHeight();
            LayoutUtil.measure(backgroundView, w, h);

            setMeasuredDimension(width, (h + 0));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

            int x = mPaddingX;
            int y = mPaddingY;

            // The 16dp icons are centred vertically on the name row.
            int my = y + (mEggNameView.getMeasuredHeight() - mQuote.getMeasuredHeight()) / 2;
            LayoutUtil.layout(mQuote, x, my);
            x += mQuote.getMeasuredWidth();
            LayoutUtil.layout(mAvatarView, x, my);
            x += mAvatarView.getMeasuredWidth();
            LayoutUtil.layout(mEggNameView, x, y);

            y += mEggNameView.getMeasuredHeight();
            // The summary and the answer start at x = 0 and take the full card width. Their own
            // horizontal padding gives the visible indent.
            LayoutUtil.layout(mSummaryView, 0, y);
            y += mSummaryView.getMeasuredHeight();

            // The divider starts at mPaddingX, matching the inset width it was measured with.
            LayoutUtil.layout(dividerView, mPaddingX, y);
            y += dividerView.getMeasuredHeight();

            LayoutUtil.layout(mCommentText, 0, y);
            LayoutUtil.layout(backgroundView, 0, 0);
        }
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);

        // Keys are read in order: name, text, answer, avatar. A missing key yields an empty
        // string, so no field keeps a value from the previous binding.
        try {
            // When the data does not parse as JSON, the exception is ignored and the fields keep
            // whatever values they already had.
            JSONObject dataJson = new JSONObject(model.getData());
            mName = dataJson.optString("name");
            mSummary = dataJson.optString("text");
            mComment = dataJson.optString("answer");
            mAvatar = dataJson.optString("avatar");
        } catch (JSONException ignored) {

        }

        // The avatar URL comes from the data itself and is drawn as a circle of mAvatarSize in the
        // small avatar slot.
        ImageLoader
                .with(getContext())
                .load(mAvatar)
                .apply(new RequestOptions()
                        .options(ImageOptions.DEFAULT)
                        .transform(new CircleTransform(WaApplication.appContext, mAvatarSize)))
                .into(mAvatarView);

        // Summaries longer than 140 characters are cut to their first 140 characters plus "...",
        // 143 characters in all.
        if(mSummary != null && mSummary.length() > 140){
            mSummary = mSummary.substring(0,140) + "...";
        }
        mSummaryView.setText(mSummary);

        // An answer that is itself a JSON message is shown as a fixed image placeholder label
        // instead of its raw JSON.
        if (StringUtils.isJsonMessage(mComment)) {
            mCommentText.setText("[图片]");
        } else {
            mCommentText.setText(mComment);
        }

        if (!StringUtils.isEmpty(mName)) {
            mEggNameView.setText(mName);
        } else {
            mEggNameView.setText("");
        }

    }

    @Override
    public void release() {
        // Clears any image request still bound to the avatar view, so a recycled card does not
        // show a late image.
        ImageRequestManager.clear(mAvatarView);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true, so long presses on the content are consumed here and go no further.
        return true;
    }
}
