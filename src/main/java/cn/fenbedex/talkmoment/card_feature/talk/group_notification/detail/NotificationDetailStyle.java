/*
 * Sets up a notification-detail row on top of the fans-detail base view. It sets the title and
 * subtitle text sizes after the base constructor runs, and it supplies its own avatar size and
 * margins, all converted from dp.
 */
package cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.fenbedex.talkmoment.home.user.fans.detail.FansDetailBaseView;

import unnamed.ViewUtils;

public class NotificationDetailStyle extends FansDetailBaseView {

    public NotificationDetailStyle(@NonNull Context context) {
        super(context, true);
        // These sizes are set after super() returns, so they replace any text size the base
        // constructor gave titleView and subtitleView.
        titleView.setTextSize(15.0F);
        subtitleView.setTextSize(14.0F);
    }

    @Override
    protected void initDimensions() {
        // Every dimension goes through ViewUtils.dp, so a 50 dp avatar scales with screen density
        // instead of being a fixed pixel count.
        avatarSize = ViewUtils.dp(50);
        topMargin = ViewUtils.dp(10);
        leftMargin = ViewUtils.dp(10);
        bottomMargin = ViewUtils.dp(10);
        smallMargin = ViewUtils.dp(8);
        rightMargin = ViewUtils.dp(10);
        tinyMargin = ViewUtils.dp(6);
    }
}
