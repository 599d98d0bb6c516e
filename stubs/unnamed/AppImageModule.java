// Stand-in for Glide 4's AppGlideModule under the app's name (outside image library): the app's hook
// into the loader's set-up. ImageLoader finds the app's module through the generated
// com.bumptech.glide.GeneratedAppGlideModuleImpl, as Glide does.
package unnamed;

import android.content.Context;

public abstract class AppImageModule {

    public abstract void registerComponents(Context context, ImageLoader loader, ComponentRegistry registry);

    public abstract void applyOptions(Context context, ImageLoaderBuilder builder);

    /** The request manager ImageLoader.with hands out; the generated module gives the app's own. */
    protected ImageRequestManager createRequestManager(ImageLoader loader, RequestLifecycle lifecycle,
                                                       RequestManagerNode treeNode, Context context) {
        return new ImageRequestManager(loader, lifecycle, treeNode, context);
    }
}
