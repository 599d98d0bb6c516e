// Stand-in for Glide 4's RequestBuilder under the app's name (outside image library): one load's
// model, options and listeners, started by into or submit. Its obfuscated forms (a, b, d, f) are
// the same methods under the names the code also calls.
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class ImageRequestBuilder<TranscodeType> implements RequestBuilder<TranscodeType>, Cloneable {
    /** What a File request adds: the file itself is wanted, not a decoded copy in memory. */
    protected static final RequestOptions downloadOnlyOptions = new RequestOptions().d(true);

    private final ImageLoader imageLoader;
    private final ImageRequestManager requestManager;
    private final Class<TranscodeType> transcodeClass;
    private final Context context;
    private RequestOptions requestOptions;
    private Object model;
    private ArrayList<ImageRequestListener<TranscodeType>> listeners;

    protected ImageRequestBuilder(ImageLoader glide, ImageRequestManager requestManager,
                                  Class<TranscodeType> transcodeClass, Context context) {
        this.imageLoader = glide;
        this.requestManager = requestManager;
        this.transcodeClass = transcodeClass;
        this.context = context;
        this.requestOptions = requestManager.getDefaultRequestOptions().r();
    }

    /** The model and options of other, for a different resource type; listeners stay behind. */
    protected ImageRequestBuilder(Class<TranscodeType> transcodeClass, ImageRequestBuilder<?> other) {
        this.imageLoader = other.imageLoader;
        this.requestManager = other.requestManager;
        this.transcodeClass = transcodeClass;
        this.context = other.context;
        this.requestOptions = other.requestOptions.r();
        this.model = other.model;
    }

    /** Options set on options replace this request's; later changes to options don't reach it. */
    public ImageRequestBuilder<TranscodeType> withOptions(RequestOptions options) {
        requestOptions.b(options);
        return this;
    }

    @Override
    public ImageRequestBuilder<TranscodeType> apply(RequestOptions options) {
        return withOptions(options);
    }

    public ImageRequestBuilder<TranscodeType> options(RequestOptions options) {
        return withOptions(options);
    }

    public ImageRequestBuilder<TranscodeType> setOptions(RequestOptions options) {
        return withOptions(options);
    }

    /** apply */
    public ImageRequestBuilder<TranscodeType> b(RequestOptions options) {
        return withOptions(options);
    }

    /** The only listener from now on. */
    public ImageRequestBuilder<TranscodeType> listener(ImageRequestListener<TranscodeType> listener) {
        listeners = new ArrayList<>();
        if (listener != null) {
            listeners.add(listener);
        }
        return this;
    }

    /** listener */
    public ImageRequestBuilder<TranscodeType> d(ImageRequestListener<TranscodeType> listener) {
        return listener(listener);
    }

    public ImageRequestBuilder<TranscodeType> addRequestListener(ImageRequestListener<TranscodeType> listener) {
        if (listener != null) {
            if (listeners == null) {
                listeners = new ArrayList<>();
            }
            listeners.add(listener);
        }
        return this;
    }

    public ImageRequestBuilder<TranscodeType> loadModel(Object model) {
        this.model = model;
        return this;
    }

    public ImageRequestBuilder<TranscodeType> loadModel(String string) {
        this.model = string;
        return this;
    }

    public ImageRequestBuilder<TranscodeType> loadModel(Uri uri) {
        this.model = uri;
        return this;
    }

    public ImageRequestBuilder<TranscodeType> loadModel(File file) {
        this.model = file;
        return this;
    }

    public ImageRequestBuilder<TranscodeType> loadModel(Integer resourceId) {
        this.model = resourceId;
        return this;
    }

    public ImageRequestBuilder<TranscodeType> load(Object model) {
        return loadModel(model);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(String string) {
        return loadModel(string);
    }

    public ImageRequestBuilder<TranscodeType> load(Uri uri) {
        return loadModel(uri);
    }

    public ImageRequestBuilder<TranscodeType> load(File file) {
        return loadModel(file);
    }

    public ImageRequestBuilder<TranscodeType> load(Integer resourceId) {
        return loadModel(resourceId);
    }

    /** A copy whose options and listeners change apart from this one's. */
    @SuppressWarnings("unchecked")
    public ImageRequestBuilder copyBuilder() {
        try {
            ImageRequestBuilder<TranscodeType> copy = (ImageRequestBuilder<TranscodeType>) super.clone();
            copy.requestOptions = requestOptions.r();
            if (listeners != null) {
                copy.listeners = new ArrayList<>(listeners);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** The same load for the fetched file itself. */
    protected ImageRequestBuilder downloadOnlyRequest() {
        return new ImageRequestBuilder<>(File.class, this).withOptions(downloadOnlyOptions);
    }

    /** Shows the result in view: its placeholder now, then the image or the error drawable. */
    @Override
    public void into(ImageView view) {
        new ImageRequest<>(imageLoader, context, model, transcodeClass, requestOptions.r(), listeners, view, null).begin();
    }

    /** into(ImageView) */
    public void a(ImageView view) {
        into(view);
    }

    /**
     * Delivers the result to target as the type target declares (a File target gets the fetched
     * file through downloadOnlyRequest).
     */
    @SuppressWarnings("unchecked")
    public void into(Target<?> target) {
        Class<?> type = declaredType(target);
        if (type == File.class && transcodeClass != File.class) {
            downloadOnlyRequest().into(target);
            return;
        }
        new ImageRequest<>(imageLoader, context, model, (Class<Object>) type, requestOptions.r(),
                type == transcodeClass ? (ArrayList) listeners : null, null, (Target<Object>) target).begin();
    }

    /** into(Target) */
    public void b(Target<?> target) {
        into(target);
    }

    /** Loads without a target; only the listeners hear of the result. */
    public void submit() {
        new ImageRequest<>(imageLoader, context, model, transcodeClass, requestOptions.r(), listeners, null, null).begin();
    }

    /** submit */
    public void f() {
        submit();
    }

    /** The resource type in the target's class declaration, e.g. File for new ImageTarget<File>() {}. */
    private Class<?> declaredType(Target<?> target) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (argument instanceof Class) {
                    return (Class<?>) argument;
                }
            }
        }
        return transcodeClass;
    }
}
