package unnamed;

import android.graphics.Bitmap;

/**
 * Bitmap decoding under the name WaShareUserCard uses; see {@link FileUtils#decodeBitmap}.
 */
public class BitmapUtils {

    public static Bitmap decodeFile(String path) {
        return FileUtils.decodeBitmap(path);
    }
}
