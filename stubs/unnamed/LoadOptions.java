// Stand-in for Glide 4's RequestOptions under another of the app's names (outside image library); the same
// thing as RequestOptions, whose chains here return LoadOptions.
package unnamed;

public class LoadOptions extends RequestOptions<LoadOptions> {
}
