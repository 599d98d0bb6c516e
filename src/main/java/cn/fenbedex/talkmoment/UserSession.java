package cn.fenbedex.talkmoment;

import unnamed.UserManager;

/**
 * The signed-in user as the card lists read it; UserManager holds the account.
 */
public final class UserSession {

    private UserSession() {
    }

    public static int getUid() {
        return UserManager.getInstance().getUserId();
    }

    public static boolean isLoggedIn() {
        return UserManager.getInstance().isLogined();
    }
}
