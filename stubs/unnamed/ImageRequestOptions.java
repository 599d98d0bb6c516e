// Stand-in for Glide 4's RequestOptions under the app's name (outside image library); the same
// thing as RequestOptions, whose chains here return ImageRequestOptions.
package unnamed;

public class ImageRequestOptions extends RequestOptions<ImageRequestOptions> {
}
