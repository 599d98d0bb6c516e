// Stand-in for Glide 4's RequestOptions under another of the app's names (outside image library); the same
// thing as RequestOptions, whose chains here return ImageLoadOptions.
package unnamed;

public class ImageLoadOptions extends RequestOptions<ImageLoadOptions> {
}
