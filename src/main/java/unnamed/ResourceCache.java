package unnamed;

/**
 * The resources kept for the app's run (ResourcesHolder's); released when the main activity
 * finishes.
 */
public class ResourceCache {

    public static void release() {
        ResourcesHolder.getInstance().setResources(null);
    }
}
