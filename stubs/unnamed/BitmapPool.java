// Stand-in for Glide 4's BitmapPool (outside image library): bitmaps that transformations hand back
// are kept and handed out again for the same size and config.
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;

public class BitmapPool {
    private static final int MAX_SIZE = 8;

    private final ArrayList<Bitmap> bitmaps = new ArrayList<>();

    /** A cleared bitmap of the given size: a pooled one when one fits, else a new one. */
    public synchronized Bitmap get(int width, int height, Bitmap.Config config) {
        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap bitmap = bitmaps.get(i);
            if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
                bitmaps.remove(i);
                bitmap.eraseColor(Color.TRANSPARENT);
                return bitmap;
            }
        }
        return Bitmap.createBitmap(width, height, config);
    }

    /** Keeps a bitmap its caller no longer uses; the oldest is dropped when the pool is full. */
    public synchronized void put(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable() || bitmaps.contains(bitmap)) {
            return;
        }
        if (bitmaps.size() == MAX_SIZE) {
            bitmaps.remove(0);
        }
        bitmaps.add(bitmap);
    }

    synchronized void clear() {
        bitmaps.clear();
    }
}
