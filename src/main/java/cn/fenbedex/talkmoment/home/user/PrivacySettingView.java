/*
 * Settings page with a title bar and one switch for friend-list visibility. The constructor asks
 * the server for the current setting, and switch changes are sent back only after that reply has
 * arrived. Layout stacks the switch under the title bar with a 12dp gap.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.home.SwitchItemView;
import cn.fenbedex.talkmoment.home.user.profile.FriendApi;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.LayoutUtil;

/**
 * Page "隐私设置": whether others may see the user's friend list, read from and saved to the
 * server.
 */
public class PrivacySettingView extends ViewGroup {

    private final TitleBar2 titleBar;
    private final SwitchItemView friendsItem;
    /**
     * Stays false until the visibility reply arrives; the switch listener checks it, so setting
     * the switch from the reply is not sent back to the server as a user change.
     */
    private boolean loaded;

    public PrivacySettingView(Context context) {
        super(context);
        setBackgroundColor(0xfff1f3f5);

        titleBar = new TitleBar2(context);
        titleBar.setTitle("隐私设置");
        addView(titleBar);

        friendsItem = new SwitchItemView(context, "允许他人查看我的好友");
        friendsItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (loaded) {
                    FriendApi.setFriendVisibility(isChecked);
                }
            }
        });
        addView(friendsItem);

        FriendApi.fetchFriendVisibility(context, new ResultCallback2<Boolean>() {
            @Override
            public void onResult(Boolean isPublic) {
                // A null reply leaves the switch as it is, yet still marks the page loaded, so
                // later taps are saved.
                if (isPublic != null) {
                    friendsItem.setChecked(isPublic);
                }
                loaded = true;
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        LayoutUtil.measure(titleBar, width, 0);
        LayoutUtil.measure(friendsItem, width, 0);
        setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(titleBar, 0, 0);
        LayoutUtil.layout(friendsItem, 0, titleBar.getBottom() + LayoutUtil.dp(12));
    }
}
