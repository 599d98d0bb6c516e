package unnamed;

import android.content.Context;

/**
 * The page the login prompt opens ("注册/登录"): the login page, whose links lead on to
 * registering and resetting the password; see {@link LoginView}.
 */
public class UnlockView extends LoginView {

    public UnlockView(Context context) {
        super(context);
    }
}
