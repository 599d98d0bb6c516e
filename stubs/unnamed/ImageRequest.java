// Stand-in for Glide 4's request engine (outside image library): runs one load. Size and the
// memory cache are settled on the main thread, fetching and decoding on the loader's threads, and
// listeners and the target hear of the result on the main thread.
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Transformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Runs one load much as Glide's SingleRequest and Engine do, but with simpler caching, sizing and
 * target callbacks; the comments below mark where it departs from them.
 */
final class ImageRequest<R> implements Runnable {
    /** A target size meaning "the image's own size". */
    private static final int SIZE_ORIGINAL = -1;
    /** Larger images are decoded at a power-of-two fraction of their size, below this. */
    private static final int MAX_DECODE_SIZE = 4096;

    private final ImageLoader loader;
    private final Object model;
    private final Class<R> resultClass;
    private final RequestOptions options;
    private final WeakReference<ImageView> viewRef;
    private final Delivery delivery = new Delivery();
    final Drawable placeholder;
    // Released when the request ends, so that a finished request kept for ImageRequestManager.clear
    // holds no activity.
    private Context context;
    private List<ImageRequestListener<R>> listeners;
    private Target<R> target;
    private Transformation<Bitmap> transformation;
    private View.OnLayoutChangeListener sizeWaiter;
    private volatile boolean cancelled;
    private int width;
    private int height;
    private String key;
    private DataSource dataSource;

    ImageRequest(ImageLoader loader, Context context, Object model, Class<R> resultClass, RequestOptions options,
                 List<ImageRequestListener<R>> listeners, ImageView view, Target<R> target) {
        this.loader = loader;
        this.context = context;
        this.model = model;
        this.resultClass = resultClass;
        this.options = options;
        this.listeners = listeners;
        this.viewRef = new WeakReference<>(view);
        this.target = target;
        this.placeholder = options.placeholderDrawable(context);
        this.transformation = options.transformationFor(view);
    }

    boolean isFor(Context owner) {
        return context == owner;
    }

    /** Shows the placeholder and starts the load once the size is known. Main thread. */
    void begin() {
        loader.started(this);
        ImageView view = viewRef.get();
        if (view != null) {
            loader.track(view, this);
            // Only an ImageView is shown the placeholder here; Glide also hands it to a custom
            // target through onLoadStarted, which this request never calls.
            view.setImageDrawable(placeholder);
        }
        if (options.overrideWidth != 0 && options.overrideHeight != 0) {
            start(options.overrideWidth, options.overrideHeight);
        } else if (view == null) {
            start(SIZE_ORIGINAL, SIZE_ORIGINAL);
        } else if (!startIfSized(view)) {
            // Not laid out yet: wait for the first layout that gives the view a size, as Glide does.
            sizeWaiter = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    if (startIfSized(v)) {
                        v.removeOnLayoutChangeListener(this);
                        sizeWaiter = null;
                    }
                }
            };
            view.addOnLayoutChangeListener(sizeWaiter);
        }
    }

    private boolean startIfSized(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int w = dimension(view.getWidth(), params == null ? 0 : params.width, view.getPaddingLeft() + view.getPaddingRight());
        int h = dimension(view.getHeight(), params == null ? 0 : params.height, view.getPaddingTop() + view.getPaddingBottom());
        if (w == 0 || h == 0) {
            return false;
        }
        start(w, h);
        return true;
    }

    /** The usable size, SIZE_ORIGINAL for wrap_content, or 0 while unknown. */
    private static int dimension(int laidOut, int param, int padding) {
        if (laidOut - padding > 0) {
            return laidOut - padding;
        }
        if (param == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return SIZE_ORIGINAL;
        }
        return param - padding > 0 ? param - padding : 0;
    }

    private void start(int w, int h) {
        if (cancelled) {
            return;
        }
        width = w > 0 ? Math.max(1, Math.round(w * options.sizeMultiplier)) : w;
        height = h > 0 ? Math.max(1, Math.round(h * options.sizeMultiplier)) : h;
        key = model + "|" + width + "x" + height + "|" + (transformation == null ? "" : transformation.getKey())
                + "|" + options.decodeKey();
        if (resultClass != File.class && !options.skipMemoryCache) {
            Bitmap cached = loader.memoryCache.get(key);
            if (cached != null) {
                dataSource = DataSource.MEMORY_CACHE;
                succeed(cached);
                return;
            }
        }
        loader.executor.execute(this);
    }

    /** Fetches and decodes on a loader thread, then reports on the main thread. */
    @Override
    public void run() {
        Context ctx = context;
        if (cancelled || ctx == null) {
            return;
        }
        Object produced = null;
        Exception failure = null;
        try {
            produced = produce(ctx);
        } catch (Exception e) {
            failure = e;
        }
        final Object result = produced;
        final Exception error = failure;
        ImageLoader.postToMain(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    fail(error);
                } else {
                    succeed(result);
                }
            }
        });
    }

    private Object produce(Context ctx) throws IOException {
        Object source = source(model);
        if (resultClass == File.class) {
            return file(ctx, source);
        }
        byte[] data = null;
        Bitmap bitmap;
        if (source instanceof Integer) {
            dataSource = DataSource.LOCAL;
            bitmap = resourceBitmap(ctx, (Integer) source);
        } else if (source instanceof Uri) {
            dataSource = DataSource.LOCAL;
            data = read(open(ctx, (Uri) source));
            bitmap = decode(data);
        } else {
            data = read(new FileInputStream(file(ctx, source)));
            bitmap = decode(data);
        }
        int outWidth = width > 0 ? width : bitmap.getWidth();
        int outHeight = height > 0 ? height : bitmap.getHeight();
        Bitmap shown = transformation == null ? bitmap : transformation.transform(ctx, bitmap, outWidth, outHeight);
        if (data != null && isGif(data, data.length) && resultClass != Bitmap.class
                && options.resourceClass != Bitmap.class && !options.dontAnimate) {
            // A GIF result skips the memory cache here, while Glide also keeps GIF drawables in
            // its memory cache.
            return GifDrawable.decode(ctx, data, shown, transformation, outWidth, outHeight);
        }
        if (!options.skipMemoryCache) {
            loader.memoryCache.put(key, shown);
        }
        return shown;
    }

    /** What the model names: an ImageUrl, a File, a content or resource Uri, or a resource id. */
    private static Object source(Object model) {
        if (model instanceof String) {
            String path = (String) model;
            if (path.startsWith("/")) {
                return new File(path);
            }
            model = Uri.parse(path);
        }
        if (model instanceof Uri) {
            Uri uri = (Uri) model;
            String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                return new ImageUrl(uri.toString());
            }
            return scheme == null || "file".equals(scheme) ? new File(uri.getPath()) : uri;
        }
        if (model instanceof File || model instanceof Integer || model instanceof ImageUrl) {
            return model;
        }
        // A null model also ends up here and so fails with the error drawable, where Glide first
        // shows the request's fallback drawable.
        throw new IllegalArgumentException("Cannot load model: " + model);
    }

    /** The source as a file: fetched URLs and content URIs are kept in the disk cache. */
    private File file(Context ctx, Object source) throws IOException {
        if (source instanceof File) {
            dataSource = DataSource.LOCAL;
            if (!((File) source).isFile()) {
                throw new FileNotFoundException(source.toString());
            }
            return (File) source;
        }
        if (!(source instanceof ImageUrl) && !(source instanceof Uri)) {
            throw new IllegalArgumentException("No file for model: " + model);
        }
        // Content URIs are copied into the disk cache just like fetched URLs, and only source data
        // is stored; Glide's default AUTOMATIC strategy keeps remote source data but caches local
        // sources only as transformed resources.
        File file = ImageLoader.cacheFile(ctx, source.toString());
        if (file.isFile()) {
            dataSource = DataSource.DATA_DISK_CACHE;
            return file;
        }
        dataSource = source instanceof ImageUrl ? DataSource.REMOTE : DataSource.LOCAL;
        InputStream in = source instanceof ImageUrl ? loader.registry.urlLoader().open((ImageUrl) source) : open(ctx, (Uri) source);
        file.getParentFile().mkdirs();
        File part = new File(file.getPath() + "." + Thread.currentThread().getId());
        try (OutputStream out = new FileOutputStream(part)) {
            copy(in, out);
        } finally {
            in.close();
        }
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("Cannot write " + file);
        }
        return file;
    }

    private static InputStream open(Context ctx, Uri uri) throws FileNotFoundException {
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return in;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /** A drawable resource as a bitmap, drawn at its own size (or the target's where it has none). */
    private Bitmap resourceBitmap(Context ctx, int id) {
        Drawable drawable = ctx.getResources().getDrawable(id);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(width, 1);
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(height, 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Decodes at the largest power-of-two reduction that still covers the target size. */
    private Bitmap decode(byte[] data) throws IOException {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        int w = decodeOptions.outWidth;
        int h = decodeOptions.outHeight;
        if (w <= 0 || h <= 0) {
            throw new IOException("Not an image: " + model);
        }
        int sample = 1;
        if (width > 0 && height > 0) {
            while (w / (sample * 2) >= width && h / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        while (Math.max(w, h) / sample > MAX_DECODE_SIZE) {
            sample *= 2;
        }
        decodeOptions.inJustDecodeBounds = false;
        decodeOptions.inSampleSize = sample;
        decodeOptions.inPreferredConfig = options.decodeFormat == ImageDecodeFormat.PREFER_RGB_565
                ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        if (bitmap == null) {
            throw new IOException("Cannot decode: " + model);
        }
        return bitmap;
    }

    static boolean isGif(byte[] head, int length) {
        return length >= 3 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F';
    }

    private void succeed(Object produced) {
        if (cancelled) {
            return;
        }
        Context ctx = context;
        Object resource = produced instanceof Bitmap && Drawable.class.isAssignableFrom(resultClass)
                ? new BitmapDrawable(ctx.getResources(), (Bitmap) produced) : produced;
        R result = resultClass.cast(resource);
        boolean handled = false;
        if (listeners != null) {
            for (ImageRequestListener<R> listener : listeners) {
                ImageTarget<R> handle = delivery;
                handled |= listener.onResourceReady(result, model, handle, dataSource, true);
            }
        }
        if (!handled) {
            // The transition passed here is null; Glide passes one built from the request's
            // transition options, which is NoTransition by default.
            delivery.onResourceReady(result, null);
        }
        end();
    }

    private void fail(Exception cause) {
        if (cancelled) {
            return;
        }
        LoadError error = new pk("Failed to load resource: " + model, cause);
        boolean handled = false;
        if (listeners != null) {
            for (ImageRequestListener<R> listener : listeners) {
                ImageTarget<R> handle = delivery;
                handled |= listener.onLoadFailed(error, model, handle, true);
            }
        }
        if (!handled) {
            delivery.onLoadFailed(options.errorDrawable(context));
        }
        end();
    }

    /** Stops the load; nothing more reaches its listeners, target or view. Main thread. */
    void cancel() {
        // Cancelling tells neither the target nor the view anything; Glide's clear calls the
        // target's onLoadCleared, which for an ImageView target sets the placeholder.
        cancelled = true;
        ImageView view = viewRef.get();
        if (view != null && sizeWaiter != null) {
            view.removeOnLayoutChangeListener(sizeWaiter);
        }
        end();
    }

    private void end() {
        loader.ended(this);
        sizeWaiter = null;
        listeners = null;
        target = null;
        context = null;
    }

    /** What listeners receive as the target: it passes results on to the caller's target or view. */
    private final class Delivery extends vp<R> {

        @Override
        public void onResourceReady(R resource, Transition<? super R> transition) {
            ImageView view = viewRef.get();
            if (target != null) {
                target.onResourceReady(resource, transition);
            } else if (view != null && resource instanceof Bitmap) {
                view.setImageBitmap((Bitmap) resource);
            } else if (view != null && resource instanceof Drawable) {
                view.setImageDrawable((Drawable) resource);
                if (resource instanceof Animatable) {
                    ((Animatable) resource).start();
                }
            }
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            ImageView view = viewRef.get();
            if (target != null) {
                target.onLoadFailed(errorDrawable);
            } else if (view != null) {
                view.setImageDrawable(errorDrawable);
            }
        }
    }
}
