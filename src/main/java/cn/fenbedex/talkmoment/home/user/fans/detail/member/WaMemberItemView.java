/*
 * Member grid cell that adds nothing to WaMemberItemShellBaseView beyond passing it the context
 * and action listener.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

import android.content.Context;
import android.support.annotation.NonNull;

public class WaMemberItemView extends WaMemberItemShellBaseView {
    public WaMemberItemView(@NonNull Context context, WaMemberActionListener actionListener) {
        super(context, actionListener);
    }
}
