// Stand-in for Glide 4's GifDrawable (outside image library): an animated GIF. It plays through
// android.graphics.Movie, each frame passed through the request's transformation; where Movie cannot
// read the data it shows the first frame.
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;

import com.bumptech.glide.load.Transformation;

/**
 * An animated GIF played through android.graphics.Movie; Glide's GifDrawable is not a
 * BitmapDrawable and decodes its frames with its own GIF decoder.
 */
public class GifDrawable extends BitmapDrawable implements Animatable {
    private static final long FRAME_DELAY_MS = 40;

    private final Context context;
    private final Movie movie;
    private final Transformation<Bitmap> transformation;
    private final int outWidth;
    private final int outHeight;
    private Bitmap frame;
    private Canvas frameCanvas;
    private long startTime;
    private boolean running;
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };

    private GifDrawable(Context context, Bitmap firstFrame, Movie movie, Transformation<Bitmap> transformation,
                        int outWidth, int outHeight) {
        super(context.getResources(), firstFrame);
        this.context = context.getApplicationContext();
        this.movie = movie;
        this.transformation = transformation;
        this.outWidth = outWidth;
        this.outHeight = outHeight;
    }

    /** firstFrame is the first frame as the request transformed it; it gives the drawable its size. */
    static GifDrawable decode(Context context, byte[] data, Bitmap firstFrame, Transformation<Bitmap> transformation,
                              int outWidth, int outHeight) {
        Movie movie;
        try {
            movie = Movie.decodeByteArray(data, 0, data.length);
        } catch (RuntimeException | LinkageError e) {
            movie = null;
        }
        if (movie != null && (movie.duration() <= 0 || movie.width() <= 0 || movie.height() <= 0)) {
            movie = null;
        }
        return new GifDrawable(context, firstFrame, movie, transformation, outWidth, outHeight);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!running) {
            super.draw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        if (frame == null) {
            frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
            frameCanvas = new Canvas(frame);
        }
        frame.eraseColor(Color.TRANSPARENT);
        movie.setTime((int) ((now - startTime) % movie.duration()));
        movie.draw(frameCanvas, 0, 0);
        Bitmap shown = transformation == null ? frame : transformation.transform(context, frame, outWidth, outHeight);
        canvas.drawBitmap(shown, null, getBounds(), getPaint());
        if (shown != frame) {
            ImageLoader.get(context).bitmapPool.put(shown);
        }
        // Redraws always come 40 ms apart, whereas Glide waits for each frame's own delay as read
        // from the GIF.
        scheduleSelf(nextFrame, now + FRAME_DELAY_MS);
    }

    @Override
    public void start() {
        if (movie != null && !running) {
            running = true;
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(nextFrame);
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
