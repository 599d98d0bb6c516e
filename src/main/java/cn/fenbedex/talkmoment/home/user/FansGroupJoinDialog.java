/*
 * Builds the dialog's content column (avatar, name, info, hidden hint) and fills it from the
 * group. Without a group it shows a network error and sets no confirm handler. With a group,
 * confirming first requires login, then hands the join to FansGroupManager. On success the group
 * is marked joined and the callback from setJoinedCallback is told; a failure only shows its
 * message as a toast.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

import unnamed.DialogBuilder;
import unnamed.LayoutUtil;
import unnamed.StringUtils;
import unnamed.UserManager;

/**
 * Dialog inviting the user into a group: its avatar, name, member count and intro, an optional
 * hint, and "加入圈子", which joins (asking for the secret code of a private group). The joined
 * callback hears a successful join.
 */
public class FansGroupJoinDialog extends DialogBuilder {

    private final TextView hintView;
    /**
     * Read when the join succeeds, not when the dialog is built, so it may be set after
     * construction; null means nobody is told.
     */
    private ErrorCallback joinedCallback;

    public FansGroupJoinDialog(final Context context, final FansGroupModel group) {
        super(context);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = LayoutUtil.dp(16);
        content.setPadding(padding, padding, padding, 0);

        int avatarSize = LayoutUtil.dp(64);
        ImageView avatarView = new ImageView(context);
        content.addView(avatarView, new LinearLayout.LayoutParams(avatarSize, avatarSize));

        TextView nameView = new TextView(context);
        nameView.setTextSize(17);
        nameView.setTextColor(0xff424242);
        nameView.setGravity(Gravity.CENTER);
        content.addView(nameView);

        TextView infoView = new TextView(context);
        infoView.setTextSize(13);
        infoView.setTextColor(0xffa6a6a6);
        infoView.setGravity(Gravity.CENTER);
        infoView.setMaxLines(3);
        infoView.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(infoView);

        hintView = new TextView(context);
        hintView.setTextSize(14);
        hintView.setTextColor(0xff117bfd);
        hintView.setGravity(Gravity.CENTER);
        hintView.setVisibility(GONE);
        content.addView(hintView);

        setContentView(content);
        setShowCancel(true);

        // With a null group the avatar, info and confirm action stay unset, and the button only
        // reads 知道了.
        if (group == null) {
            nameView.setText("网络错误，请稍后重试");
            setActionText("知道了");
            return;
        }
        // A corner radius of half the size makes the 64dp avatar a circle.
        LayoutUtil.loadRoundImage(avatarView, group.avatarUrl, avatarSize, avatarSize, avatarSize / 2);
        nameView.setText(group.name);
        // Example: 12 members and an intro give two lines, 成员 12 then the intro; an empty or null
        // intro leaves only the count.
        infoView.setText("成员 " + group.memberCount + (TextUtils.isEmpty(group.intro) ? "" : "\n" + group.intro));
        setActionText("加入圈子");
        setOnConfirm(new ErrorCallback() {
            @Override
            public void onComplete(Exception e) {
                // Not logged in: only the login prompt is shown and no join is tried.
                if (!UserManager.getInstance().isLogined()) {
                    UserManager.getInstance().showLogin();
                    return;
                }
                FansGroupManager.getInstance().showJoinDialog(context, group, new ResultCallback2<String>() {
                    @Override
                    public void onResult(String error) {
                        if (error != null) {
                            StringUtils.showToast(context, error);
                            return;
                        }
                        // Success is a null error: the group model records the join before the
                        // callback hears it, with a null exception.
                        group.onJoined();
                        if (joinedCallback != null) {
                            joinedCallback.onResult(null);
                        }
                    }
                });
            }
        });
    }

    public void setJoinedCallback(ErrorCallback callback) {
        this.joinedCallback = callback;
    }

    /** A line under the group's info, such as what joining unlocks. */
    public void setHint(String hint) {
        hintView.setText(hint);
        // A null or empty hint hides the line again, so passing one clears an earlier hint.
        hintView.setVisibility(TextUtils.isEmpty(hint) ? GONE : VISIBLE);
    }
}
