/*
 * Collects the source path, the output folder and the callback through chained setters, then
 * start() runs compress() on a new thread and posts onSuccess or onError to the main looper.
 * onStart, by contrast, runs at once on the thread that calls start(). The int[2] handed to
 * compress() carries the written image's width and height back to onSuccess.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compresses a picked image before it is uploaded: the longer side is brought down to
 * {@link #MAX_SIDE} pixels at most and the result written as a JPEG into the target folder.
 * A GIF is copied unchanged, so it keeps its animation. The work runs off the main thread; the
 * callback hears of it on the main thread.
 */
public class ImageCompressBuilder {

    /**
     * The limit on the longer side: a 4000x3000 photo comes out as 1280x960, and an 800x600 one
     * keeps its size.
     */
    static final int MAX_SIDE = 1280;
    private static final int QUALITY = 80;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context context;
    private String source;
    private String targetDir;
    private CompressCallback callback;

    private ImageCompressBuilder(Context context) {
        this.context = context;
    }

    public static ImageCompressBuilder with(Context context) {
        return new ImageCompressBuilder(context);
    }

    public ImageCompressBuilder load(String path) {
        source = path;
        return this;
    }

    /** The folder the result is written to; the app's cache folder when none is given. */
    public ImageCompressBuilder targetDir(String dir) {
        targetDir = dir;
        return this;
    }

    public ImageCompressBuilder setTargetDir(String dir) {
        return targetDir(dir);
    }

    public ImageCompressBuilder setOutputDir(String dir) {
        return targetDir(dir);
    }

    public ImageCompressBuilder callback(CompressCallback compressCallback) {
        callback = compressCallback;
        return this;
    }

    public ImageCompressBuilder setCallback(CompressCallback compressCallback) {
        return callback(compressCallback);
    }

    public ImageCompressBuilder setCompressListener(CompressCallback compressCallback) {
        return callback(compressCallback);
    }

    public void start() {
        // Called before the worker thread exists, so it always comes before onSuccess or onError.
        if (callback != null) {
            callback.onStart();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A final array lets the posted runnable read the dimensions that compress()
                    // writes into it.
                    final int[] size = new int[2];
                    final File result = compress(size);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onSuccess(result, size[0], size[1]);
                            }
                        }
                    });
                } catch (final Exception e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(e);
                            }
                        }
                    });
                }
            }
        }, "image-compress").start();
    }

    public void launch() {
        start();
    }

    private static void post(Runnable task) {
        mainHandler.post(task);
    }

    /** Writes the compressed image and puts its width and height into size. */
    File compress(int[] size) throws IOException {
        if (source == null) {
            throw new IOException("No image given");
        }
        File input = new File(source);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the size and MIME type, without allocating pixels; a file the decoder cannot
        // read leaves outWidth and outHeight at 0 or below, which the next check turns into an
        // IOException.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image: " + source);
        }
        File dir = new File(targetDir != null ? targetDir : context.getCacheDir().getAbsolutePath());
        dir.mkdirs();

        if ("image/gif".equals(bounds.outMimeType)) {
            // createTempFile adds its own unique part, so two compressions started in the same
            // millisecond still get separate files.
            File output = File.createTempFile("img_" + System.currentTimeMillis() + "_", ".gif", dir);
            try (InputStream in = new FileInputStream(input); OutputStream out = new FileOutputStream(output)) {
                out.write(FileUtils.readAll(in));
            }
            size[0] = bounds.outWidth;
            size[1] = bounds.outHeight;
            return output;
        }

        int sample = 1;
        // Doubles the sample only while the decoded longer side would stay at least MAX_SIDE. For
        // 4000 wide: 4000/2 = 2000 ≥ 1280 gives 2, then 4000/4 = 1000 stops, so the decode is
        // about 2000 wide.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(source, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + source);
        }
        // Subsampling alone leaves the image between MAX_SIDE and twice it, so an exact scale
        // finishes the job: 2000x1500 times 0.64 gives 1280x960.
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > MAX_SIDE) {
            float scale = MAX_SIDE / (float) longer;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap can hand back the same bitmap, which must not be recycled before
            // it is written.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        File output = File.createTempFile("img_" + System.currentTimeMillis() + "_", ".jpg", dir);
        try (OutputStream out = new FileOutputStream(output)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        }
        // The size is read before recycle(), which frees the pixels.
        size[0] = bitmap.getWidth();
        size[1] = bitmap.getHeight();
        bitmap.recycle();
        return output;
    }
}
