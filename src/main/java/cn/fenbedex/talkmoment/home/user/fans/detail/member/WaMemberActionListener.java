/*
 * Callback that receives a numeric action code and a payload from member views.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

public abstract class WaMemberActionListener {
    public abstract void onAction(int type, Object data);
}
