// Stand-in for Glide 4's DiskCacheStrategy under its obfuscated name (outside image library); c_3 is
// the strategy the app uses, the same thing as ImageOptions.DEFAULT.
package unnamed;

public final class pd extends ImageOptions {
    public static final pd c_3 = new pd();

    private pd() {
        super(KEEP_CACHING);
    }
}
