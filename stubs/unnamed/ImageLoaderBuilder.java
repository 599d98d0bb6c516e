// Stand-in for Glide 4's GlideBuilder under the app's name (outside image library): handed to
// AppImageModule.applyOptions. The app's module sets nothing on it, so it has no members.
package unnamed;

public final class ImageLoaderBuilder {
}
