// Stand-in for Glide 4's GlideUrl under the app's name (outside image library): an http(s) image
// URL. It is fetched where HttpClient.mapUrl points it (the local stand-in server when the setting
// talkmoment.server names one).
package unnamed;

public class ImageUrl {
    private final String url;

    public ImageUrl(String url) {
        this.url = url;
    }

    /** The address to fetch. */
    public String toStringUrl() {
        return HttpClient.mapUrl(url);
    }

    /** The URL as the app gave it; the disk cache is keyed by it. */
    @Override
    public String toString() {
        return url;
    }
}
