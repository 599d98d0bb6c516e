/*
 * Binds a group model into fixed child views in onModelChanged and recomputes the action button in
 * updateAction, which reads the list's action parameters when set and otherwise the model's joined
 * flag. Taps on the row go to the list's item listener when one was set, else open the group; taps
 * on the button go to the list's action handler when one was set, else start a join. A join runs
 * through the join dialog and, on success, marks the model joined and redraws the button only if
 * the row still shows that model.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import cn.fenbedex.corelib.core.BiCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;
import unnamed.StringUtils;
import unnamed.UserManager;

/**
 * Row of a group list: round avatar, name, member count and intro, an optional line with the
 * group's latest post, and an action button on the right. The button joins the group unless a
 * list sets its own action; in the user's own lists (mine) a joined row shows no button and a star
 * marks special follows. A tap opens the group, unless the list handles taps itself.
 */
public class WaSelfFansGroupViewItem extends WaBaseRecycleItem<FansGroupModel> {

    /** Decides per row whether the list's own action can still be taken. */
    public interface ActionAvailableChecker {
        /**
         * Returning false shows the done label and disables the button for that row.
         */
        boolean isActionAvailable(FansGroupModel model);
    }

    private final int avatarSize = LayoutUtil.dp(48);
    private final int padding = LayoutUtil.dp(12);

    private final boolean mine;
    private final ImageView avatarView;
    private final TextView nameView;
    private final TextView infoView;
    private final TextView overviewView;
    private final TextView starView;
    private final TextView actionView;

    /**
     * Read only in onModelChanged, so a change takes effect at the next bind.
     */
    private boolean hasOverView = true;
    private boolean showBeansUpdate;
    private String actionText;
    private String doneText;
    private ActionAvailableChecker checker;
    private View.OnClickListener actionListener;
    /**
     * Mirrors whether setOnItemClickListener got a non-null listener, since onClick chooses
     * between it and opening the group.
     */
    private boolean hasItemListener;

    public WaSelfFansGroupViewItem(Context context) {
        this(context, false);
    }

    public WaSelfFansGroupViewItem(Context context, boolean mine) {
        super(context);
        this.mine = mine;
        setBackgroundColor(0xffffffff);

        avatarView = new ImageView(context);
        addView(avatarView);

        nameView = new TextView(context);
        nameView.setTextSize(16);
        nameView.setTextColor(0xff424242);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        addView(nameView);

        infoView = new TextView(context);
        infoView.setTextSize(12);
        infoView.setTextColor(0xffa6a6a6);
        infoView.setSingleLine();
        infoView.setEllipsize(TextUtils.TruncateAt.END);
        addView(infoView);

        overviewView = new TextView(context);
        overviewView.setTextSize(13);
        overviewView.setTextColor(0xff757575);
        overviewView.setMaxLines(2);
        overviewView.setEllipsize(TextUtils.TruncateAt.END);
        addView(overviewView);

        starView = new TextView(context);
        starView.setTextSize(14);
        starView.setTextColor(0xffffb300);
        starView.setText("★");
        addView(starView);

        actionView = new TextView(context);
        actionView.setTextSize(13);
        actionView.setGravity(Gravity.CENTER);
        actionView.setPadding(padding, LayoutUtil.dp(4), padding, LayoutUtil.dp(4));
        actionView.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Ignores taps before a model is bound and on a disabled button, such as a joined
                // row or an action no longer available.
                if (mModel == null || !actionView.isEnabled()) {
                    return;
                }
                if (actionListener != null) {
                    actionListener.onClick(v);
                } else {
                    join();
                }
            }
        });
        addView(actionView);
    }

    @Override
    public void setOnItemClickListener(WaRecycleView.OnItemClickListener listener) {
        super.setOnItemClickListener(listener);
        hasItemListener = listener != null;
    }

    /** A tap goes to the list's item listener when it has one, else it opens the group. */
    @Override
    public void onClick(View view) {
        if (hasItemListener) {
            super.onClick(view);
        } else if (mModel != null && !StringUtils.shouldIgnoreClick()) {
            FansGroupManager.getInstance().enterGroupById(getContext(), mModel.groupId);
        }
    }

    /** The list's own action: its label, the label once it is no longer available, and its handler. */
    public void setActionParams(String actionText, String doneText, ActionAvailableChecker checker,
                                View.OnClickListener listener) {
        this.actionText = actionText;
        this.doneText = doneText;
        this.checker = checker;
        this.actionListener = listener;
        // Applies at once only if a model is bound; otherwise the next onModelChanged calls
        // updateAction.
        if (mModel != null) {
            updateAction();
        }
    }

    public void setHasOverView(boolean hasOverView) {
        this.hasOverView = hasOverView;
    }

    /** Shows the beans a join earns. */
    public void setShowBeansUpdate(boolean showBeansUpdate) {
        this.showBeansUpdate = showBeansUpdate;
    }

    private void join() {
        // Without a login, opens the login prompt and does nothing else.
        if (!UserManager.getInstance().isLogined()) {
            UserManager.getInstance().showLogin();
            return;
        }
        // Captures the model now, since the row may be rebound to another group before the dialog
        // returns.
        final FansGroupModel group = mModel;
        final BiCallback<Integer, Integer> beansListener = new BiCallback<Integer, Integer>() {
            @Override
            public void onCallback(Integer delta, Integer total) {
                // Unregisters itself on the first callback, so a reward is shown at most once per
                // join.
                AppController.getInstance().removeBeanListener(this);
                AppController.getInstance().showBeanReward("加入圈子", delta);
            }
        };
        // Registered only when the list asked for bean updates, and before the join dialog opens.
        if (showBeansUpdate) {
            AppController.getInstance().addBeanListener(beansListener);
        }
        FansGroupManager.getInstance().showJoinDialog(getContext(), group, new ResultCallback2<String>() {
            @Override
            public void onResult(String error) {
                // Removed on every result, success or error, so a listener that never fired does
                // not outlive the join.
                AppController.getInstance().removeBeanListener(beansListener);
                if (error != null) {
                    StringUtils.showToast(getContext(), error);
                    return;
                }
                StringUtils.showToast(getContext(), "加入成功~");
                group.onJoined();
                // The model is updated either way, but the button is only redrawn if this row
                // still shows that group.
                if (group == mModel) {
                    updateAction();
                }
            }
        });
    }

    private void updateAction() {
        // Resets enabled first because the join branch never sets it, so a recycled row that last
        // showed a disabled state would otherwise stay disabled.
        actionView.setEnabled(true);
        if (actionText != null) {
            // Without a checker the list's action always counts as available.
            boolean available = checker == null || checker.isActionAvailable(mModel);
            actionView.setText(available ? actionText : doneText);
            actionView.setEnabled(available);
            // Hidden when the chosen label is empty, e.g. a null done label once the action is
            // taken.
            actionView.setVisibility(TextUtils.isEmpty(actionView.getText()) ? GONE : VISIBLE);
        } else if (mModel.joined) {
            actionView.setText("已加入");
            actionView.setEnabled(false);
            // A joined group in the user's own list shows no button; other lists show a disabled
            // one.
            actionView.setVisibility(mine ? GONE : VISIBLE);
        } else {
            actionView.setText("加入");
            actionView.setVisibility(VISIBLE);
        }
        // Colours follow the enabled state: blue text on a light blue pill when enabled, grey on
        // pale grey otherwise.
        int color = actionView.isEnabled() ? 0xff117bfd : 0xffbababa;
        actionView.setTextColor(color);
        LayoutUtil.setRoundBackground(actionView, actionView.isEnabled() ? 0x1a117bfd : 0xfff1f3f5, LayoutUtil.dp(14));
    }

    @Override
    protected void onModelChanged(FansGroupModel model) {
        nameView.setText(model.name);
        String info = "成员 " + model.memberCount;
        if (!TextUtils.isEmpty(model.intro)) {
            info += "  " + model.intro;
        }
        infoView.setText(info);

        String overview = null;
        if (hasOverView && model.overviews != null && model.overviews.length() > 0) {
            JSONObject first = model.overviews.optJSONObject(0);
            // An object entry gives its summary, falling back to its text; a plain string entry is
            // used as it is.
            overview = first != null ? first.optString("summary", first.optString("text")) : model.overviews.optString(0);
        }
        overviewView.setText(overview);
        overviewView.setVisibility(TextUtils.isEmpty(overview) ? GONE : VISIBLE);

        // The star appears only in the user's own lists, for specially followed groups.
        starView.setVisibility(mine && model.specialFollow ? VISIBLE : GONE);
        LayoutUtil.loadRoundImage(avatarView, model.avatarUrl, avatarSize, avatarSize, avatarSize / 2);
        updateAction();
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        LayoutUtil.measureExactly(avatarView, avatarSize);
        actionView.measure(0, 0);
        starView.measure(0, 0);
        // Reserves the button's width plus a gap only while it is visible.
        int right = actionView.getVisibility() == VISIBLE ? actionView.getMeasuredWidth() + padding : 0;
        // Text column width, e.g. with width 1080, a 144 px avatar, 36 px padding and a 200 px
        // button: 1080 - 144 - 108 - 236 = 592.
        int textWidth = Math.max(0, width - avatarSize - 3 * padding - right);
        // The name yields the star's width only when the star shows, so the star fits right after
        // it.
        int nameWidth = textWidth - (starView.getVisibility() == VISIBLE ? starView.getMeasuredWidth() : 0);
        nameView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, nameWidth), MeasureSpec.AT_MOST), 0);
        infoView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), 0);
        int height = avatarSize + 2 * padding;
        if (overviewView.getVisibility() == VISIBLE) {
            // The overview sits under the avatar line, so it is measured exactly to the text
            // column's width without the button's share.
            overviewView.measure(MeasureSpec.makeMeasureSpec(width - avatarSize - 3 * padding, MeasureSpec.EXACTLY), 0);
            height += overviewView.getMeasuredHeight() + LayoutUtil.dp(4);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = padding + avatarSize + padding;
        LayoutUtil.layout(avatarView, padding, padding);
        // Centres the name and info lines together beside the avatar.
        int textTop = padding + (avatarSize - nameView.getMeasuredHeight() - infoView.getMeasuredHeight()) / 2;
        LayoutUtil.layout(nameView, x, textTop);
        // The name is measured at most to its text width, so the star sits just after the name's
        // text.
        LayoutUtil.layout(starView, nameView.getRight(), textTop);
        LayoutUtil.layout(infoView, x, nameView.getBottom());
        LayoutUtil.layout(overviewView, x, padding + avatarSize + LayoutUtil.dp(4));
        // Right-aligned with one padding and centred on the avatar's height.
        LayoutUtil.layout(actionView, getMeasuredWidth() - padding - actionView.getMeasuredWidth(),
                padding + (avatarSize - actionView.getMeasuredHeight()) / 2);
    }
}
