package unnamed;

import android.content.Context;

/**
 * The upload card's name for {@link SizeTransform}.
 */
public class SizeTransformation extends SizeTransform {

    public SizeTransformation(Context context, BitmapCalculator calculator) {
        super(context, calculator);
    }
}
