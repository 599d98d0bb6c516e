// Stand-in for Glide 4's GlideException under the app's name (outside image library); the same
// thing as GlideException.
package unnamed;

public class ImageLoadException extends GlideException {

    public ImageLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
