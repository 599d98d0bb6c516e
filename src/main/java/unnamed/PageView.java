package unnamed;

/**
 * A full-screen page that can turn the status bar's icons dark, for a page with a light top, or
 * light again. The home view (AppController.Host) is one.
 */
public interface PageView {

    /** Dark status bar icons when true, light ones when false. */
    void setIphoneStatusBarDark(boolean dark);
}
