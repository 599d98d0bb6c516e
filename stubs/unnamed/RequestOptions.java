// Stand-in for Glide 4's RequestOptions (outside image library), which the app calls both under its
// obfuscated method names (b, c, d, j … r, as WaRequestOptions overrides them) and under named
// forms. The obfuscated methods hold the logic and each named form hands on to one of them. T is the
// type a chain returns, so chains on ImageRequestOptions, LoadOptions and ImageLoadOptions keep
// their own type; plain `new RequestOptions()` chains return RequestOptions.
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.g;

import java.util.HashMap;

public class RequestOptions<T extends RequestOptions<T>> implements Cloneable {
    private static final int PLACEHOLDER = 1;
    private static final int ERROR = 1 << 1;
    private static final int TRANSFORM = 1 << 2;
    private static final int PRESET_TRANSFORM = 1 << 3;
    private static final int PRESET_PLACEHOLDER = 1 << 4;
    private static final int OVERRIDE = 1 << 5;
    private static final int MULTIPLIER = 1 << 6;
    private static final int SKIP_MEMORY = 1 << 7;
    private static final int DONT_ANIMATE = 1 << 8;
    private static final int FORMAT = 1 << 9;
    private static final int RESOURCE_CLASS = 1 << 10;
    private static final int SIGNATURE = 1 << 11;
    private static final int PLACEHOLDER_GREY = 0xFFE0E0E0;

    /** The options set on this object, so that merging copies only those. */
    private int fields;
    private int placeholderId;
    private int errorId;
    private Transformation<Bitmap> transformation;
    private Transformation<Bitmap> presetTransformation;
    private boolean presetPlaceholder;
    int overrideWidth;
    int overrideHeight;
    float sizeMultiplier = 1f;
    boolean skipMemoryCache;
    boolean dontAnimate;
    ImageDecodeFormat decodeFormat = ImageDecodeFormat.PREFER_ARGB_8888;
    Class<?> resourceClass;
    private g signature;
    private HashMap<Option<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    private T set(int field) {
        fields |= field;
        return (T) this;
    }

    /** sizeMultiplier: the share of the target's size to load, from 0 to 1. */
    public T b(float sizeMultiplier) {
        if (sizeMultiplier < 0f || sizeMultiplier > 1f) {
            throw new IllegalArgumentException("sizeMultiplier must be between 0 and 1");
        }
        this.sizeMultiplier = sizeMultiplier;
        return set(MULTIPLIER);
    }

    /** override: load at this size instead of the target's. */
    public T b(int width, int height) {
        overrideWidth = width;
        overrideHeight = height;
        return set(OVERRIDE);
    }

    /** signature */
    public T b(g key) {
        signature = key;
        return set(SIGNATURE);
    }

    public T b(ImageSignature signature) {
        return b((g) signature);
    }

    /** set(Option, value) */
    public <V> T b(Option<V> option, V value) {
        values.put(option, value);
        return set(0);
    }

    /** transform: replaces any earlier transformation, as in Glide 4. */
    public T b(Transformation<Bitmap> transformation) {
        this.transformation = transformation;
        return set(TRANSFORM);
    }

    /** decode: the class to decode to; Bitmap.class keeps GIFs still. */
    public T b(Class<?> resourceClass) {
        this.resourceClass = resourceClass;
        return set(RESOURCE_CLASS);
    }

    /** format */
    public T b(ImageDecodeFormat decodeFormat) {
        this.decodeFormat = decodeFormat;
        return set(FORMAT);
    }

    /** Every ImageOptions form the callers use ends here; see ImageOptions. */
    public T b(ImageOptions preset) {
        if (preset.kind == ImageOptions.CROP_CENTER || preset.kind == ImageOptions.CROP_CIRCLE) {
            presetTransformation = new Builtin(preset.kind == ImageOptions.CROP_CENTER ? Builtin.CENTER_CROP : Builtin.CIRCLE_CROP);
            return set(PRESET_TRANSFORM);
        }
        if (preset.kind == ImageOptions.GREY_PLACEHOLDER) {
            presetPlaceholder = true;
            return set(PRESET_PLACEHOLDER);
        }
        return set(0);
    }

    /** apply: copies the options set on other over this one's. */
    public T b(RequestOptions<?> other) {
        int f = other.fields;
        if ((f & PLACEHOLDER) != 0) placeholderId = other.placeholderId;
        if ((f & ERROR) != 0) errorId = other.errorId;
        if ((f & TRANSFORM) != 0) transformation = other.transformation;
        if ((f & PRESET_TRANSFORM) != 0) presetTransformation = other.presetTransformation;
        if ((f & PRESET_PLACEHOLDER) != 0) presetPlaceholder = other.presetPlaceholder;
        if ((f & OVERRIDE) != 0) {
            overrideWidth = other.overrideWidth;
            overrideHeight = other.overrideHeight;
        }
        if ((f & MULTIPLIER) != 0) sizeMultiplier = other.sizeMultiplier;
        if ((f & SKIP_MEMORY) != 0) skipMemoryCache = other.skipMemoryCache;
        if ((f & DONT_ANIMATE) != 0) dontAnimate = other.dontAnimate;
        if ((f & FORMAT) != 0) decodeFormat = other.decodeFormat;
        if ((f & RESOURCE_CLASS) != 0) resourceClass = other.resourceClass;
        if ((f & SIGNATURE) != 0) signature = other.signature;
        values.putAll(other.values);
        return set(f);
    }

    /** placeholder */
    public T c(int resId) {
        placeholderId = resId;
        return set(PLACEHOLDER);
    }

    /** dontAnimate: GIFs stay on their first frame. */
    public T c(boolean dontAnimate) {
        this.dontAnimate = dontAnimate;
        return set(DONT_ANIMATE);
    }

    /** error: shown when the load fails (the placeholder is shown when none is set). */
    public T d(int resId) {
        errorId = resId;
        return set(ERROR);
    }

    /** skipMemoryCache */
    public T d(boolean skip) {
        skipMemoryCache = skip;
        return set(SKIP_MEMORY);
    }

    /** centerCrop */
    public T j() {
        return b(new Builtin(Builtin.CENTER_CROP));
    }

    /** centerInside */
    public T k() {
        return b(new Builtin(Builtin.CENTER_INSIDE));
    }

    /** fitCenter */
    public T l() {
        return b(new Builtin(Builtin.FIT_CENTER));
    }

    /** optionalCenterCrop: the same as centerCrop here, as only bitmaps are transformed. */
    public T m() {
        return j();
    }

    /** optionalCenterInside */
    public T n() {
        return k();
    }

    /** optionalFitCenter */
    public T o() {
        return l();
    }

    /** circleCrop */
    public T p() {
        return b(new Builtin(Builtin.CIRCLE_CROP));
    }

    /** dontTransform: no transformation at all, not even the one the view's scale type implies. */
    public T q() {
        transformation = null;
        presetTransformation = null;
        return set(TRANSFORM);
    }

    /** clone: a copy of the same class. */
    @SuppressWarnings("unchecked")
    public T r() {
        try {
            RequestOptions<?> copy = (RequestOptions<?>) super.clone();
            copy.values = new HashMap<>(values);
            return (T) copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public T placeholder(int resId) {
        return c(resId);
    }

    public T placeholder(ImageOptions preset) {
        return b(preset);
    }

    public T placeholderRes(int resId) {
        return c(resId);
    }

    public T setPlaceholder(int resId) {
        return c(resId);
    }

    public T setError(int resId) {
        return d(resId);
    }

    public T centerCrop() {
        return j();
    }

    public T dontAnimate() {
        return c(true);
    }

    public T transform(Transformation<Bitmap> transformation) {
        return b(transformation);
    }

    public T setTransform(Transformation<Bitmap> transformation) {
        return b(transformation);
    }

    public T applyTransform(Transformation<Bitmap> transformation) {
        return b(transformation);
    }

    public T apply(ImageOptions options) {
        return b(options);
    }

    public T applyOptions(ImageOptions options) {
        return b(options);
    }

    public T options(ImageOptions options) {
        return b(options);
    }

    public T setOptions(ImageOptions options) {
        return b(options);
    }

    public T setOption(ImageOptions options) {
        return b(options);
    }

    public T withOption(ImageOptions options) {
        return b(options);
    }

    public T setImageOptions(ImageOptions options) {
        return b(options);
    }

    public T strategy(ImageOptions options) {
        return b(options);
    }

    public T scale(ImageOptions options) {
        return b(options);
    }

    public T cache(ImageOptions options) {
        return b(options);
    }

    public T withCache(ImageOptions options) {
        return b(options);
    }

    public T cacheStrategy(ImageOptions options) {
        return b(options);
    }

    public T diskCacheStrategy(ImageOptions options) {
        return b(options);
    }

    public T build() {
        return set(0);
    }

    Drawable placeholderDrawable(Context context) {
        if (placeholderId != 0) {
            return context.getResources().getDrawable(placeholderId);
        }
        return presetPlaceholder ? new ColorDrawable(PLACEHOLDER_GREY) : null;
    }

    Drawable errorDrawable(Context context) {
        return errorId != 0 ? context.getResources().getDrawable(errorId) : placeholderDrawable(context);
    }

    /**
     * The transformation a load applies: the one set, else a preset's, else (for an ImageView with
     * nothing set) the one its scale type implies, as Glide does.
     */
    Transformation<Bitmap> transformationFor(ImageView view) {
        if ((fields & TRANSFORM) != 0) {
            return transformation;
        }
        if (presetTransformation != null || view == null) {
            return presetTransformation;
        }
        switch (view.getScaleType()) {
            case CENTER_CROP:
                return new Builtin(Builtin.CENTER_CROP);
            case CENTER_INSIDE:
                return new Builtin(Builtin.CENTER_INSIDE);
            case FIT_CENTER:
            case FIT_START:
            case FIT_END:
                return new Builtin(Builtin.FIT_CENTER);
            default:
                return null;
        }
    }

    /** The options that change decoded pixels, for the memory-cache key. */
    String decodeKey() {
        return decodeFormat + "|" + resourceClass + "|" + signature + "|" + values;
    }

    /** The library's own crops and fits. */
    static final class Builtin extends BaseBitmapTransformation {
        static final int CENTER_CROP = 0;
        static final int CIRCLE_CROP = 1;
        static final int FIT_CENTER = 2;
        static final int CENTER_INSIDE = 3;

        private final int kind;

        Builtin(int kind) {
            this.kind = kind;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            int width = toTransform.getWidth();
            int height = toTransform.getHeight();
            float scale;
            if (kind == FIT_CENTER || kind == CENTER_INSIDE) {
                scale = Math.min((float) outWidth / width, (float) outHeight / height);
                if (kind == CENTER_INSIDE) {
                    scale = Math.min(scale, 1f);
                }
                outWidth = Math.max(1, Math.round(width * scale));
                outHeight = Math.max(1, Math.round(height * scale));
            } else {
                if (kind == CIRCLE_CROP) {
                    outWidth = outHeight = Math.min(outWidth, outHeight);
                }
                scale = Math.max((float) outWidth / width, (float) outHeight / height);
            }
            if (kind != CIRCLE_CROP && outWidth == width && outHeight == height) {
                return toTransform;
            }
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((outWidth - width * scale) / 2f, (outHeight - height * scale) / 2f);
            Bitmap result = pool.get(outWidth, outHeight, getSafeConfig(toTransform));
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            if (kind == CIRCLE_CROP) {
                BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                shader.setLocalMatrix(matrix);
                paint.setShader(shader);
                canvas.drawCircle(outWidth / 2f, outHeight / 2f, outWidth / 2f, paint);
            } else {
                canvas.drawBitmap(toTransform, matrix, paint);
            }
            canvas.setBitmap(null);
            return result;
        }

        @Override
        public String getKey() {
            return "builtin" + kind;
        }
    }
}
