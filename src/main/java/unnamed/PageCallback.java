package unnamed;

/**
 * Page callbacks under the name GroupPostActionBar uses; see {@link ActivityRouter}.
 */
public class PageCallback {

    public static class Listener extends ActivityRouter.Listener {
    }
}
