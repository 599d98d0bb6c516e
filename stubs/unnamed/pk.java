// Stand-in for Glide 4's GlideException under its obfuscated name (outside image library); the same
// thing as GlideException.
package unnamed;

public class pk extends LoadError {

    public pk(String message, Throwable cause) {
        super(message, cause);
    }
}
