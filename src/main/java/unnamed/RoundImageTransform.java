package unnamed;

import android.content.Context;

/**
 * The banner's rounded-corner crop; see {@link RoundCornerTransform}.
 */
public class RoundImageTransform extends RoundCornerTransform {

    /** The banner's name for the corner settings. */
    public static class Options extends RoundCornerTransform.Config {
    }

    public RoundImageTransform(Context context, Options options) {
        super(context, options);
    }
}
