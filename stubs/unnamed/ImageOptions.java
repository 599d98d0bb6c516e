// Stand-in for the option values of the app's image library under the app's name (outside image
// library; Glide 4's DiskCacheStrategy, Priority and DecodeFormat and the crop presets all appear
// under this one name). Each constant is one of three kinds: keep the default caching (fetched data
// always goes to the disk cache), a crop preset, or the default placeholder. A preset applies only
// where the request sets no transformation or placeholder resource of its own, whatever the order.
package unnamed;

public class ImageOptions {
    static final int KEEP_CACHING = 0;
    static final int CROP_CENTER = 1;
    static final int CROP_CIRCLE = 2;
    static final int GREY_PLACEHOLDER = 3;

    public static final ImageOptions DEFAULT = new ImageOptions(KEEP_CACHING);
    public static final ImageOptions DEFAULT_CACHE = DEFAULT;
    public static final ImageOptions CACHED = DEFAULT;
    public static final ImageOptions CACHE_MODE = DEFAULT;
    public static final ImageOptions DISK_CACHE = DEFAULT;
    public static final ImageOptions STANDARD = DEFAULT;
    public static final ImageOptions defaultOptions = DEFAULT;

    public static final ImageOptions CENTER_CROP = new ImageOptions(CROP_CENTER);
    public static final ImageOptions centerCrop = CENTER_CROP;
    public static final ImageOptions OptCenterCropConfig = CENTER_CROP;

    public static final ImageOptions CIRCLE_CROP = new ImageOptions(CROP_CIRCLE);
    public static final ImageOptions CIRCLE = CIRCLE_CROP;
    public static final ImageOptions AVATAR = CIRCLE_CROP;

    public static final ImageOptions PLACEHOLDER = new ImageOptions(GREY_PLACEHOLDER);
    public static final ImageOptions DEFAULT_PLACEHOLDER = PLACEHOLDER;

    final int kind;

    ImageOptions(int kind) {
        this.kind = kind;
    }
}
