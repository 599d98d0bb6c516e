// Stand-in for Glide 4's Glide class under the app's name (outside image library): the loader's
// caches, threads and registry, and the entry points with/from/get. It fetches http(s) URLs through
// OkHttp (via the registered OkHttpUrlLoader) into a disk cache, reads files, content URIs and
// resources, decodes with BitmapFactory and keeps transformed bitmaps in a memory cache.
package unnamed;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;

import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.OkHttpClient;

public class ImageLoader {
    private static final String DISK_CACHE_NAME = "image_manager_disk_cache";
    private static volatile ImageLoader instance;

    final ComponentRegistry registry = new ComponentRegistry();
    final BitmapPool bitmapPool = new BitmapPool();
    final LruCache<String, Bitmap> memoryCache;
    final ExecutorService executor;
    /** The request each view last started, kept after it ends so that clear can reset the view. */
    private final Map<View, ImageRequest<?>> viewRequests = new WeakHashMap<>();
    private final HashSet<ImageRequest<?>> running = new HashSet<>();
    private final AppImageModule module;
    private final Context appContext;

    ImageLoader(Context context, AppImageModule module) {
        this.appContext = context;
        this.module = module;
        memoryCache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getAllocationByteCount();
            }
        };
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "image-loader");
                thread.setDaemon(true);
                return thread;
            }
        });
        registry.register(ImageUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(new OkHttpClient()));
        if (module != null) {
            module.applyOptions(context, new ImageLoaderBuilder());
            module.registerComponents(context, this, registry);
        }
    }

    /** The loader, made on first use with the app's module (if the app has one). */
    public static ImageLoader get(Context context) {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    Context app = context.getApplicationContext();
                    instance = new ImageLoader(app != null ? app : context, findModule());
                }
            }
        }
        return instance;
    }

    private static AppImageModule findModule() {
        try {
            return (AppImageModule) Class.forName("com.bumptech.glide.GeneratedAppGlideModuleImpl")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** A request manager for loads made on behalf of context. */
    public static ImageRequestManager with(Context context) {
        ImageLoader loader = get(context);
        RequestLifecycle lifecycle = new RequestLifecycle();
        RequestManagerNode treeNode = new RequestManagerNode();
        return loader.module != null
                ? loader.module.createRequestManager(loader, lifecycle, treeNode, context)
                : new ImageRequestManager(loader, lifecycle, treeNode, context);
    }

    public static ImageRequestManager from(Context context) {
        return with(context);
    }

    public void clearMemory() {
        memoryCache.evictAll();
        bitmapPool.clear();
    }

    public void onTrimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            clearMemory();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            memoryCache.trimToSize(memoryCache.maxSize() / 2);
        }
    }

    /** Deletes every fetched file; runs on the calling thread. */
    public void clearDiskCache() {
        File[] files = new File(appContext.getCacheDir(), DISK_CACHE_NAME).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Where the data fetched for key (a URL or content URI) is kept. */
    static File cacheFile(Context context, String key) {
        File dir = new File(context.getApplicationContext().getCacheDir(), DISK_CACHE_NAME);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            return new File(dir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Makes request the view's current one and cancels the one it replaces. */
    void track(View view, ImageRequest<?> request) {
        ImageRequest<?> previous;
        synchronized (viewRequests) {
            previous = viewRequests.put(view, request);
        }
        if (previous != null && previous != request) {
            previous.cancel();
        }
    }

    ImageRequest<?> untrack(View view) {
        synchronized (viewRequests) {
            return viewRequests.remove(view);
        }
    }

    synchronized void started(ImageRequest<?> request) {
        running.add(request);
    }

    synchronized void ended(ImageRequest<?> request) {
        running.remove(request);
    }

    /** Cancels every unfinished request made on behalf of context. */
    void cancelAll(Context context) {
        ArrayList<ImageRequest<?>> owned = new ArrayList<>();
        synchronized (this) {
            for (ImageRequest<?> request : running) {
                if (request.isFor(context)) {
                    owned.add(request);
                }
            }
        }
        for (ImageRequest<?> request : owned) {
            request.cancel();
        }
    }
}
