/*
 * Shows a suggestion card with a bold title above a centered row of round topic tags. setModel
 * takes a RecommendCard from the model's extra data and binds its topic tips to the tags in order.
 * Tapping a tag reports a click event and hands that tag's topic to RecommendManager. The card has
 * a fixed height and places its content mOffSetY from the top. The tag row holds as many tags as
 * fit the screen width, up to four, and this is decided once at construction.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendManager;
import cn.fenbedex.talkmoment.chat.bar.WaTopicTipModel;

import java.util.ArrayList;

import unnamed.EventTracker;
import unnamed.JsonUtil;
import unnamed.ViewUtils;

public class WaChatListChangeTopicView extends WaChatBasicCard {
    private ContentView mContentView;
    private int mOffSetX = ViewUtils.dp2px(16);
    private int mOffSetY = ViewUtils.dp2px(8);
    /**
     * The card height is fixed, and onMeasure ignores the height spec.
     */
    private int mHeight = ViewUtils.dp2px(136);

    private int mTitleWidth = ViewUtils.dp2px(80);
    private int mTitleHeight = ViewUtils.dp2px(44);
    private int mContentViewHeight = ViewUtils.dp2px(144);

    public WaChatListChangeTopicView(Context context) {
        super(context, "topic_change");

        mContentView = new ContentView(context);
        this.addView(mContentView);
    }

    @Override
    public ViewGroup getContent() {
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int contentViewTop = mOffSetY;
        // The content sits at x 0. Horizontal centering happens inside it, where the tag row is
        // placed.
        ViewUtils.layoutView(mContentView, 0, contentViewTop);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = mHeight;
        ViewUtils.measureView(mContentView, measuredWidth, 0);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public void setModel(CardModel dataModel) {
        // The extra data must be a RecommendCard.
        RecommendCard recommendCard = (RecommendCard) dataModel.getExtraData();
        mContentView.mTagRow.bindTopics(recommendCard);
    }

    class ContentView extends ViewGroup {
        private TextView mTitleView;
        private TagRow mTagRow;

        public ContentView(Context context) {
            super(context);

            mTitleView = new TextView(context);
            mTitleView.setText("换换口味?");
            mTitleView.setTextSize(14);
            mTitleView.getPaint().setFakeBoldText(true);
            mTitleView.setGravity(Gravity.CENTER);
            mTitleView.setTextColor(0xff424242);
            this.addView(mTitleView);

            mTagRow = new TagRow(context);
            this.addView(mTagRow);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            // The content height is the fixed mContentViewHeight, whatever its children measure.
            int measuredHeight = mContentViewHeight;

            // The title spans the full width in a fixed-height band, so its CENTER gravity centers
            // the text across the card.
            ViewUtils.measureView(mTitleView, measuredWidth, mTitleHeight);
            ViewUtils.measureView(mTagRow, 0, 0);

            setMeasuredDimension(measuredWidth, measuredHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int titleViewX = 0;
            int titleViewY = 0;
            ViewUtils.layoutView(mTitleView, titleViewX, titleViewY);

            // The tag row is centered horizontally and starts right below the mTitleHeight band.
            int tagRowX = (getMeasuredWidth() - mTagRow.getMeasuredWidth()) / 2;
            int tagRowY = titleViewY + mTitleHeight;
            ViewUtils.layoutView(mTagRow, tagRowX, tagRowY);
        }

        class TagRow extends ViewGroup {
            private int mTagSize = ViewUtils.dp2px(64);
            private int mTagSpacing = ViewUtils.dp2px(12);

            public TagRow(Context context) {
                super(context);

                // add up to 4 tags, as many as fit into the screen width
                for (int i = 0; i < 4; i++) {
                    // Example: with 64 dp tags and 12 dp gaps, i from 0 to 3 gives widths of 64,
                    // 140, 216 and 292 dp. A 250 dp wide screen therefore stops after three tags.
                    int viewWidth = (mTagSpacing + mTagSize) * (i + 1) - mTagSpacing;
                    int maxWidth = ViewUtils.getScreenWidth();

                    // Widths only grow with i, so once one count does not fit, no larger count
                    // can.
                    if (viewWidth > maxWidth)
                        break;
                    this.addView(new TagView(this.getContext()));

                }
            }

            /**
             * Topics beyond the number of tags are dropped because getChildAt returns null. Tags
             * with no matching topic (left from a card bound before) are hidden.
             */
            public void bindTopics(RecommendCard recommendCard) {
                ArrayList<WaTopicTipModel> bindCards = recommendCard.topicTips;

                for (int i = 0; i < bindCards.size(); i++) {
                    TagView tagView = (TagView) this.getChildAt(i);
                    WaTopicTipModel topicTipModel = bindCards.get(i);

                    if (tagView != null) {
                        tagView.setVisibility(VISIBLE);
                        tagView.bindTopic(topicTipModel);
                    }
                }
                for (int i = bindCards.size(); i < this.getChildCount(); i++) {
                    this.getChildAt(i).setVisibility(GONE);
                }
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int childSize = mTagSize;

                for (int i = 0; i < this.getChildCount(); i++) {
                    TagView childView = (TagView) this.getChildAt(i);

                    // Only tags that have text are measured, so a tag never bound keeps zero size.
                    if (childView.getText() != null && childView.getText().length() > 0) {
                        ViewUtils.measureView(childView, childSize, childSize);
                    }
                }

                // The width counts every child tag, bound or not. Four tags give 4 * (12 + 64) -
                // 12 = 292 dp. The height is one tag.
                setMeasuredDimension(this.getChildCount() * (mTagSpacing + mTagSize) - mTagSpacing, childSize);
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                int offsetX = 0;
                int offsetY = 0;

                for (int i = 0; i < this.getChildCount(); i++) {
                    TagView tagView = (TagView) this.getChildAt(i);
                    // Tags with text are placed side by side from the left, one step of mTagSize +
                    // mTagSpacing each. Tags without text take no slot.
                    if (tagView.getText() != null && tagView.getText().length() > 0) {
                        ViewUtils.layoutView(tagView, offsetX, offsetY);
                        offsetX += mTagSize + mTagSpacing;
                    }
                }
            }

            class TagView extends TextView {
                private WaTopicTipModel mModel;
                private final GradientDrawable mBackgroundDrawable = new GradientDrawable();

                public TagView(final Context context) {
                    super(context);

                    // Starts with a faint 1 px ring, and bindTopic recolors it.
                    mBackgroundDrawable.setStroke(1, 0x0C000000);
                    // A radius of half the tag size turns the square tag into a circle.
                    mBackgroundDrawable.setCornerRadius(mTagSize / 2);

                    setBackground(mBackgroundDrawable);

                    setTextSize(12);
                    setGravity(Gravity.CENTER);
                    setSingleLine();
                    setEllipsize(TextUtils.TruncateAt.END);


                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Rapid repeat taps, as judged by JsonUtil.isFastClick, are ignored.
                            if (JsonUtil.isFastClick())
                                return;
                            EventTracker.getInstance().report(context, "home_suggesttopic_click");
                            RecommendManager.getInstance().setTopicTip(mModel);
                        }
                    });
                }

                public void bindTopic(WaTopicTipModel tipModel) {
                    mModel = tipModel;
                    setText(mModel.getText());

                    // The root topic picks one accent color, which is used for both the ring and
                    // the text.
                    int topicColor = CardCategoryColors.getInstance().getAccentColor(tipModel.getRootTopic());
                    mBackgroundDrawable.setStroke(1, topicColor);
                    setTextColor(topicColor);
                }
            }
        }

    }
}
