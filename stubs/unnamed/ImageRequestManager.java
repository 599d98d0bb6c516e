// Stand-in for Glide 4's RequestManager under the app's name (outside image library): starts
// request builders for one context, and the static helpers the app calls on it (cancel or clear a
// view's load, look up the disk cache, sniff an image's type).
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import cn.fenbedex.corelib.core.PairCallback;
import cn.fenbedex.corelib.core.ResultCallback2;

public class ImageRequestManager {
    private static final RequestOptions DECODE_BITMAP = new RequestOptions().b(Bitmap.class);

    protected final ImageLoader imageLoader;
    protected final Context context;
    private RequestOptions requestOptions;

    /** lifecycle and treeNode are taken for the generated manager's sake; this loader needs neither. */
    public ImageRequestManager(ImageLoader glide, RequestLifecycle lifecycle, RequestManagerNode treeNode, Context context) {
        this.imageLoader = glide;
        this.context = context;
        setRequestOptions(new RequestOptions());
    }

    /** The options every builder of this manager starts from. */
    protected void setRequestOptions(RequestOptions toSet) {
        requestOptions = toSet.r();
    }

    RequestOptions getDefaultRequestOptions() {
        return requestOptions;
    }

    public <ResourceType> ImageRequestBuilder<ResourceType> asResourceType(Class<ResourceType> resourceClass) {
        return new ImageRequestBuilder<>(imageLoader, this, resourceClass, context);
    }

    public ImageRequestBuilder<Drawable> drawableRequest() {
        return asResourceType(Drawable.class);
    }

    public ImageRequestBuilder<Bitmap> bitmapRequest() {
        return asResourceType(Bitmap.class).withOptions(DECODE_BITMAP);
    }

    public ImageRequestBuilder<Drawable> loadRequest(Object model) {
        return drawableRequest().loadModel(model);
    }

    public ImageRequestBuilder<Drawable> loadRequest(String string) {
        return drawableRequest().loadModel(string);
    }

    public ImageRequestBuilder<Drawable> loadRequest(Uri uri) {
        return drawableRequest().loadModel(uri);
    }

    public ImageRequestBuilder<Drawable> loadRequest(File file) {
        return drawableRequest().loadModel(file);
    }

    public ImageRequestBuilder<Drawable> loadRequest(Integer resourceId) {
        return drawableRequest().loadModel(resourceId);
    }

    public ImageRequestBuilder<Drawable> load(Object model) {
        return loadRequest(model);
    }

    public ImageRequestBuilder<Drawable> load(String string) {
        return loadRequest(string);
    }

    public ImageRequestBuilder<Drawable> load(Uri uri) {
        return loadRequest(uri);
    }

    public ImageRequestBuilder<Drawable> load(File file) {
        return loadRequest(file);
    }

    public ImageRequestBuilder<Drawable> load(Integer resourceId) {
        return loadRequest(resourceId);
    }

    public ImageRequestBuilder<Drawable> loadUrl(String url) {
        return loadRequest(url);
    }

    public ImageRequestBuilder<Drawable> loadResource(int resourceId) {
        return loadRequest(Integer.valueOf(resourceId));
    }

    /** load */
    public ImageRequestBuilder<Drawable> b(Object model) {
        return loadRequest(model);
    }

    /** clear(View) */
    public void a(View view) {
        clear(view);
    }

    /** Cancels every unfinished load made through this manager's context. */
    public void clear() {
        imageLoader.cancelAll(context);
    }

    /** Stops the view's load, if it has one, and leaves the view as it is. */
    public static void cancel(View view) {
        ImageRequest<?> request = ImageLoader.get(view.getContext()).untrack(view);
        if (request != null) {
            request.cancel();
        }
    }

    /** Stops the view's load and puts the load's placeholder (or nothing) back in place of its image. */
    public static void clear(View view) {
        ImageRequest<?> request = ImageLoader.get(view.getContext()).untrack(view);
        if (request != null) {
            request.cancel();
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(request.placeholder);
            }
        }
    }

    public static void loadImage(ImageView view, String url) {
        ImageLoader.with(view.getContext()).load(url).into(view);
    }

    /** Answers at once whether the URL's data is in the disk cache (never for no URL). */
    public static void isCached(Context context, String url, ResultCallback2<Boolean> callback) {
        callback.onResult(url != null && ImageLoader.cacheFile(context, url).exists());
    }

    public static void checkImageExists(Context context, String url, ResultCallback2<Boolean> callback) {
        isCached(context, url, callback);
    }

    /** Answers at once with the URL and the path of its cached data, or null when it has none. */
    public static void getCachedPath(Context context, String url, PairCallback<String, String> callback) {
        File file = ImageLoader.cacheFile(context, url);
        callback.onResult(url, file.exists() ? file.getAbsolutePath() : null);
    }

    /** Answers at once with the file's image suffix (".gif", ".png", ".jpg", ".webp", ".bmp"), or "". */
    public static void getFileSuffix(String path, ResultCallback2<String> callback) {
        byte[] head = new byte[12];
        int read = 0;
        try (InputStream in = new FileInputStream(path)) {
            int n;
            while (read < head.length && (n = in.read(head, read, head.length - read)) > 0) {
                read += n;
            }
        } catch (IOException e) {
            read = 0;
        }
        String suffix = "";
        if (read >= 3 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F') {
            suffix = ".gif";
        } else if (read >= 4 && (head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            suffix = ".png";
        } else if (read >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8) {
            suffix = ".jpg";
        } else if (read >= 12 && new String(head, 0, 4).equals("RIFF") && new String(head, 8, 4).equals("WEBP")) {
            suffix = ".webp";
        } else if (read >= 2 && head[0] == 'B' && head[1] == 'M') {
            suffix = ".bmp";
        }
        callback.onResult(suffix);
    }

    /** Whether the stream starts with a GIF header; reads three bytes of it. */
    public static boolean isGif(InputStream is) throws IOException {
        byte[] head = new byte[3];
        int read = 0;
        int n;
        while (read < 3 && (n = is.read(head, read, 3 - read)) > 0) {
            read += n;
        }
        return ImageRequest.isGif(head, read);
    }
}
