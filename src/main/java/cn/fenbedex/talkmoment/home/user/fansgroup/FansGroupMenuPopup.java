/*
 * A dialog for one group with a two-row action bar: toggle special follow, and quit the group.
 * Both rows call FansGroupManager and dismiss the dialog when the callback arrives, whatever it
 * carries. A non-null result then shows a toast, passes true to refreshListener and notifies
 * stickAlertListener. Only the follow row first asks stickAlertListener.shouldProceed, which can
 * stop it before any request is made.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import unnamed.DialogBuilder;
import unnamed.JsonUtil;
import unnamed.ViewUtils;

public class FansGroupMenuPopup extends DialogBuilder {

    /**
     * shouldProceed can veto the follow toggle before the request; onFollowed and onQuit fire only
     * after a non-null result.
     */
    interface StickAlertListener {
        boolean shouldProceed(FansGroupModel group);

        void onFollowed(FansGroupModel group);

        void onQuit(FansGroupModel group);
    }

    /**
     * An inner class: its constructor reads the outer group, and onMeasure reads the outer
     * itemHeight. The outer constructor therefore sets both before creating it.
     */
    class FollowActionBar extends ViewGroup {
        private TextView followButton;
        private View divider;
        private TextView quitButton;
        private int sidePadding, topPadding;

        public FollowActionBar(Context context) {
            super(context);

            setBackgroundResource(R.drawable.corner_menu_bg);

            sidePadding = ViewUtils.dp(16);
            topPadding = ViewUtils.dp(8);

            // The title is picked once, at construction, from the flag's value at that time.
            String followTitle = group.specialFollow ? "取消特别关注" : "特别关注";

            followButton = new TextView(context);
            followButton.setTextColor(0xFF424242);
            followButton.setTextSize(15);
            followButton.setGravity(Gravity.CENTER);
            followButton.setText(followTitle);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (stickAlertListener != null && !stickAlertListener.shouldProceed(group)) {
                        return;
                    }
                    FansGroupManager.getInstance().setUserTop(
                            group.specialFollow, group.groupId, new ResultCallback2() {
                        @Override
                        public void onResult(Object result) {
                            // Dismisses on every result; a null result then stops with no toast
                            // and no listener calls.
                            FansGroupMenuPopup.this.dismiss();

                            if (result == null) {
                                return;
                            }
                            // The toast text comes from group.specialFollow as it reads when the
                            // callback runs.
                            String msg = group.specialFollow ? "取消特别关注成功" : "特别关注成功";
                            JsonUtil.showToast(getContext(), msg);

                            if (refreshListener != null) {
                                refreshListener.onResult(true);
                            }
                            if (stickAlertListener != null) {
                                stickAlertListener.onFollowed(group);
                            }
                        }
                    });
                }
            });
            addView(followButton);

            divider = new View(context);
            divider.setBackgroundColor(0xFFE5E5E5);
            addView(divider);

            quitButton = new TextView(context);
            quitButton.setTextColor(0xFF424242);
            quitButton.setTextSize(15);
            quitButton.setGravity(Gravity.CENTER);
            quitButton.setText("退出圈子");
            quitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    FansGroupManager.getInstance().leaveGroup(group.groupId, new ResultCallback2() {
                        @Override
                        public void onResult(Object result) {
                            FansGroupMenuPopup.this.dismiss();

                            if (result == null) {
                                return;
                            }

                            AppController.getInstance().showToast("退出成功");

                            if (refreshListener != null) {
                                refreshListener.onResult(true);
                            }
                            if (stickAlertListener != null) {
                                stickAlertListener.onQuit(group);
                            }
                        }
                    });
                }
            });
            addView(quitButton);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width is fixed at 296 dp no matter what the spec says. The height is two rows
            // plus a 1 px divider; at 3x density that is 150 × 2 + 1 = 301 px.
            int width = ViewUtils.dp(296);

            ViewUtils.measureExactly(followButton, width, itemHeight);
            // The divider is narrower by sidePadding on each side, and laying it out at x =
            // sidePadding centres it.
            ViewUtils.measureExactly(divider, width - sidePadding * 2, 1);
            ViewUtils.measureExactly(quitButton, width, itemHeight);

            int height = itemHeight * 2 + 1;

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Rows are stacked top to bottom, each placed at the running sum of the heights above
            // it.
            int top = 0;
            ViewUtils.layoutAt(followButton, 0, top);
            top += followButton.getMeasuredHeight();

            ViewUtils.layoutAt(divider, sidePadding, top);
            top += divider.getMeasuredHeight();

            ViewUtils.layoutAt(quitButton, 0, top);
        }
    }

    private StickAlertListener stickAlertListener;

    /**
     * Both listeners are optional; every call site checks them for null.
     */
    private ResultCallback2 refreshListener;

    private final FollowActionBar actionBar;
    private final int itemHeight;
    private FansGroupModel group;

    public FansGroupMenuPopup(Context context, FansGroupModel group) {
        super(context);
        this.group = group;
        this.itemHeight = ViewUtils.dp(50);

        actionBar = new FollowActionBar(context);
        setContentView(actionBar);
        setCancelable(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        // The bar ignores the size it is given and sets its own fixed size, which the dialog then
        // takes as its own.
        ViewUtils.measureExactly(actionBar, w, h);

        setMeasuredDimension(actionBar.getMeasuredWidth(), actionBar.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ViewUtils.layoutAt(actionBar, 0, 0);
    }

    public void setOnRefreashListaner(ResultCallback2 refreashListaner) {
        this.refreshListener = refreashListaner;
    }

    public void setOnShowStickAlertViewListener(StickAlertListener listener) {
        this.stickAlertListener = listener;
    }
}
