// Stand-in for Glide 4's GlideException under another of the app's names (outside image library); the same
// thing as GlideException.
package unnamed;

public class LoadError extends LoadException {

    public LoadError(String message, Throwable cause) {
        super(message, cause);
    }
}
