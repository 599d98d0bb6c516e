package unnamed;

import android.content.Context;

/**
 * Rounds all four corners of a chat image by 6dp, at the target's size; see
 * {@link RoundCornerTransform}.
 */
public class RoundTransform extends RoundCornerTransform {

    public RoundTransform(Context context) {
        super(context, radius(LayoutUtil.dp(6)));
    }

    private static Config radius(int radius) {
        Config config = new Config();
        config.cornerRadius = radius;
        return config;
    }
}
