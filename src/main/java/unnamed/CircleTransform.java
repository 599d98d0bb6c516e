package unnamed;

import android.content.Context;

/**
 * Crops an avatar to a square of the given side and rounds it to a circle, or to the given
 * corner radius; see {@link RoundCornerTransform}.
 */
public class CircleTransform extends RoundCornerTransform {

    public CircleTransform(Context context, int size) {
        this(context, size, size / 2);
    }

    public CircleTransform(Context context, int size, int radius) {
        super(context, square(size, radius));
    }

    private static Config square(int size, int radius) {
        Config config = new Config();
        config.width = size;
        config.height = size;
        config.cornerRadius = radius;
        return config;
    }
}
