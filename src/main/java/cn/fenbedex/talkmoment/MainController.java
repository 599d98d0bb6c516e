package cn.fenbedex.talkmoment;

/**
 * The page router under the name the post action bar uses; it is AppController.
 */
public final class MainController {

    private MainController() {
    }

    public static AppController getInstance() {
        return AppController.getInstance();
    }
}
