// Stand-in for Glide 4's Glide class under its obfuscated name (outside image library); the same
// thing as ImageLoader, whose with is called b here.
package unnamed;

import android.content.Context;

public final class nl {

    private nl() {
    }

    public static ImageRequestManager b(Context context) {
        return ImageLoader.with(context);
    }
}
