// Stand-in for Glide 4's GlideException (outside image library): why a load failed. The loader
// always reports a pk, which is also each of the app's other names for this exception.
package unnamed;

public class GlideException extends Exception {

    public GlideException(String message, Throwable cause) {
        super(message, cause);
    }
}
