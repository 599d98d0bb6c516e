package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

/**
 * The user's own profile page as the app opens it after an account change: the profile editor,
 * titled as an invitation to complete the profile when firstVisit is set.
 */
public class UserInfoView extends ProfileEditView {

    public UserInfoView(Context context, boolean firstVisit) {
        super(context);
        if (firstVisit) {
            titleBar.setTitle("完善个人资料");
        }
    }
}
