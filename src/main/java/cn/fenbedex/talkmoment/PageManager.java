package cn.fenbedex.talkmoment;

/**
 * The page router under the name the account pages use; it is AppController.
 */
public final class PageManager {

    private PageManager() {
    }

    public static AppController getInstance() {
        return AppController.getInstance();
    }
}
