/*
 * A bottom action bar for a recommend card: a tappable comment box on the left, then like,
 * favorite and share buttons in fixed 48 dp cells. Every tap first checks login through
 * UserManager; when logged out it shows login and stops, so no state changes. Otherwise like and
 * favorite flip their own selected state, and each tap reports an action type (1 comment, 2 like,
 * 3 favorite, 4 share) with that state to the one ActionClickListener. setModel pushes counts and
 * selected flags from the card's state back into the buttons. onMeasure and onLayout place the
 * children by hand instead of using FrameLayout stacking.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

public class CommentActionBar extends FrameLayout {

    /**
     * Fixed bar height. onMeasure ignores the height spec and always uses this, and the comment
     * box gets this minus two paddings (48 − 16 = 32 dp).
     */
    private int actionHeight = ViewUtils.dp(48);
    /**
     * Gap around the comment box. onMeasure subtracts it three times from the width and onLayout
     * puts it on both sides of the box.
     */
    private int padding = ViewUtils.dp(8);
    private TextView commentView;
    private ActionButton likeButton;
    private ActionButton favoriteButton;
    private ActionButton shareButton;
    /**
     * Set later through setActionClickListener. Each click handler checks it for null, so taps
     * before it is set only change the buttons' own state.
     */
    private ActionClickListener actionListener;

    public CommentActionBar(@NonNull Context context) {
        super(context);

        this.commentView = new TextView(context);
        this.commentView.setBackgroundResource(R.drawable.bg_white_round_border);
        this.commentView.setText("写评论...");
        this.commentView.setTextColor(0xFFA6A6A6);
        this.commentView.setTextSize(15);
        this.commentView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        this.commentView.setPadding(ViewUtils.dp(16), 0, ViewUtils.dp(16), 0);
        // The comment box never carries a selection, so it always reports type 1 with false. The
        // receiver treats that as a request to open real input.
        this.commentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserManager.getInstance().isLogined() == false) {
                    UserManager.getInstance().showLogin();
                    return;
                }
                if (actionListener != null) {
                    actionListener.onSelectChanged(1, false);
                }
            }
        });
        this.addView(this.commentView);

        this.likeButton = new ActionButton(context, "点赞");
        // Swaps the icon whenever the selected state is set. It must be attached before
        // setSelected(false) below so the normal icon is drawn from the start.
        this.likeButton.setSelectListener(new SelectStateListener() {
            @Override
            public void onStateChanged(boolean selected) {
                if (selected) {
                    likeButton.setIconRes(R.drawable.icon_recommend_selected);
                } else {
                    likeButton.setIconRes(R.drawable.icon_recommend_normal);
                }
            }
        });
        // Toggles before notifying, so the listener gets the new state: an unliked button reports
        // (2, true). When logged out, the return comes first and the state stays as it was.
        this.likeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserManager.getInstance().isLogined() == false) {
                    UserManager.getInstance().showLogin();
                    return;
                }
                likeButton.toggle();
                if (actionListener != null) {
                    actionListener.onSelectChanged(2, likeButton.isChecked());
                }
            }
        });
        this.likeButton.setSelected(false);
        this.addView(this.likeButton);

        this.favoriteButton = new ActionButton(context, "收藏");
        // Same icon swap as the like button; it is also attached before the initial
        // setSelected(false).
        this.favoriteButton.setSelectListener(new SelectStateListener() {
            @Override
            public void onStateChanged(boolean selected) {
                if (selected) {
                    favoriteButton.setIconRes(R.drawable.icon_collect_selected);
                } else {
                    favoriteButton.setIconRes(R.drawable.icon_collect_normal);
                }
            }
        });
        // Mirrors the like button but reports type 3.
        this.favoriteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserManager.getInstance().isLogined() == false) {
                    UserManager.getInstance().showLogin();
                    return;
                }
                favoriteButton.toggle();
                if (actionListener != null) {
                    actionListener.onSelectChanged(3, favoriteButton.isChecked());
                }
            }
        });

        this.favoriteButton.setSelected(false);
        this.addView(this.favoriteButton);

        // Share keeps no selection and has no select listener, so its icon is set once directly
        // and every tap reports (4, false).
        this.shareButton = new ActionButton(context, "分享");
        this.shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserManager.getInstance().isLogined() == false) {
                    UserManager.getInstance().showLogin();
                    return;
                }
                if (actionListener != null) {
                    actionListener.onSelectChanged(4, false);
                }
            }
        });
        this.shareButton.setIconRes(R.drawable.icon_share_topic);
        this.addView(this.shareButton);
    }

    /**
     * Refreshes counts and selected flags from the card's state. If that state is null, nothing is
     * touched. setSelected also fires the select listener, so icons follow the model.
     */
    public void setModel(RecommendCard recommendModel) {
        if (recommendModel.cardState == null) {
            return;
        }
        this.likeButton.setCount(recommendModel.cardState.getLikeNum());
        this.likeButton.setSelected(recommendModel.cardState.isLiked());
        this.favoriteButton.setCount(recommendModel.cardState.getFavoriteNum());
        this.favoriteButton.setSelected(recommendModel.cardState.isFavorite());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored; the bar is always actionHeight tall.
        this.setMeasuredDimension(width, this.actionHeight);

        // A 0 spec is MeasureSpec.UNSPECIFIED. ActionButton.onMeasure ignores its specs anyway and
        // reports 48 × 48 dp, so each button's width is fixed.
        this.likeButton.measure(0, 0);
        this.favoriteButton.measure(0, 0);
        this.shareButton.measure(0, 0);

        // The comment box takes whatever width the three buttons and three paddings leave. With a
        // width of 1080 px, dp(48) = 144 px and dp(8) = 24 px, this gives 1080 − 432 − 72 = 576
        // px. A width narrower than those fixed parts makes this negative.
        int commentWidth = width - this.likeButton.getMeasuredWidth() - this.favoriteButton.getMeasuredWidth() - this.shareButton.getMeasuredWidth() - this.padding * 3;
        this.commentView.measure(MeasureSpec.makeMeasureSpec(commentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(this.actionHeight - this.padding * 2, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Places the children left to right: padding, comment box, padding, then the three buttons
        // flush against each other at the top. The share button ends one padding short of the
        // right edge (p + box + p + 3 cells = width − p).
        int x = this.padding;
        ViewUtils.layout(this.commentView, x, this.padding);
        x += this.commentView.getMeasuredWidth() + this.padding;
        ViewUtils.layout(this.likeButton, x, 0);
        x += this.likeButton.getMeasuredWidth();
        ViewUtils.layout(this.favoriteButton, x, 0);
        x += this.favoriteButton.getMeasuredWidth();
        ViewUtils.layout(this.shareButton, x, 0);
    }

    public void setActionClickListener(ActionClickListener listener) {
        this.actionListener = listener;
    }

    /**
     * Lets ActionButton report selection changes back to the bar so the bar can pick the matching
     * icon.
     */
    interface SelectStateListener {
        void onStateChanged(boolean selected);
    }

    /**
     * A square cell with an icon above a small label. It keeps its own selected flag and reports
     * changes to one SelectStateListener.
     */
    class ActionButton extends FrameLayout {

        private int size;
        private int iconSize;
        private int iconPadding;
        private int iconTop;
        private int labelGap;
        /**
         * The base label text. setCount always rebuilds the shown text from this, so counts never
         * stack.
         */
        private String label;

        private IconButton icon;
        private TextView labelView;
        private boolean selected = false;
        private SelectStateListener selectListener;

        public ActionButton(@NonNull Context context, String label) {
            super(context);

            this.setClickable(true);
            this.label = label;
            this.size = ViewUtils.dp(48);
            this.iconSize = ViewUtils.dp(20);
            this.iconPadding = ViewUtils.dp(8);
            this.iconTop = ViewUtils.dp(14);
            // The label's top sits labelGap below the icon's bottom: 8 + 20 + 2 = 30 dp from the
            // cell top.
            this.labelGap = ViewUtils.dp(2);

            this.icon = new IconButton(context);
            this.addView(this.icon);

            this.labelView = new TextView(context);
            this.labelView.setTextColor(0xFF808080);
            this.labelView.setGravity(Gravity.CENTER);
            this.labelView.setTextSize(9);
            this.labelView.setText(label);
            this.addView(this.labelView);
        }

        /**
         * A count of 0 shows the bare label, counts above 99 show "label 99+", and anything else
         * is appended after a space, e.g. 42 becomes "label 42". A negative count falls into the
         * last branch and shows as is.
         */
        public void setCount(long count) {
            if (count == 0) {
                labelView.setText(this.label);
            } else if (count > 99) {
                labelView.setText(this.label + " 99+");
            } else {
                labelView.setText(this.label + " " + count);
            }
        }

        /**
         * Goes through setSelected, so toggling also fires the select listener and updates the
         * icon.
         */
        public void toggle() {
            this.setSelected(this.selected == false);
        }

        public boolean isChecked() {
            return this.selected;
        }

        /**
         * Does not call super, so the framework's View selected flag is left unchanged. Only this
         * field and the listener track the state, and isChecked reads the field.
         */
        @Override
        public void setSelected(boolean selected) {
            this.selected = selected;
            if (this.selectListener != null) {
                this.selectListener.onStateChanged(this.selected);
            }
        }

        public void setSelectListener(SelectStateListener listener) {
            this.selectListener = listener;
        }

        public void setIconRes(int resId) {
            this.icon.setImageResource(resId);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // The icon receives every touch event as well as this cell's normal dispatch. The
            // icon's return value is ignored, so the cell's own handling decides whether the event
            // is consumed.
            this.icon.dispatchTouchEvent(ev);
            return super.dispatchTouchEvent(ev);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Both specs are ignored; the cell is always size × size.
            this.setMeasuredDimension(this.size, this.size);

            ViewUtils.measure(this.icon, this.iconSize, this.iconSize);
            // The label is exactly as wide as the cell so its centred text lines up under the
            // icon. A 0 height spec is UNSPECIFIED, so the text picks its own height.
            this.labelView.measure(MeasureSpec.makeMeasureSpec(this.size, MeasureSpec.EXACTLY), 0);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // As elsewhere in this file, the second argument is the left edge and the third the
            // top. The 14 dp value therefore sets the horizontal position, centring the 20 dp icon
            // in the 48 dp cell: (48 − 20) / 2 = 14. The icon sits 8 dp from the top.
            ViewUtils.layout(this.icon, this.iconTop, this.iconPadding);
            ViewUtils.layout(this.labelView, 0, this.icon.getBottom() + this.labelGap);
        }
    }

    /**
     * Types are 1 comment box, 2 like, 3 favorite, 4 share. selected carries the new state only
     * for 2 and 3; the others always send false.
     */
    public interface ActionClickListener {
        void onSelectChanged(int type, boolean selected);
    }
}
