// Stand-in for the class Glide's annotation processor generates from the app's AppGlideModule
// (glide/OkHttpAppGlideModule) and its generated request manager (glide/WaRequestManager).
// ImageLoader looks it up by this name, as Glide does.
package com.bumptech.glide;

import android.content.Context;

import cn.fenbedex.talkmoment.glide.OkHttpAppGlideModule;
import cn.fenbedex.talkmoment.glide.WaRequestManager;
import unnamed.AppImageModule;
import unnamed.ComponentRegistry;
import unnamed.ImageLoader;
import unnamed.ImageLoaderBuilder;
import unnamed.ImageRequestManager;
import unnamed.RequestLifecycle;
import unnamed.RequestManagerNode;

public final class GeneratedAppGlideModuleImpl extends AppImageModule {
    private final OkHttpAppGlideModule appModule = new OkHttpAppGlideModule();

    @Override
    public void registerComponents(Context context, ImageLoader loader, ComponentRegistry registry) {
        appModule.registerComponents(context, loader, registry);
    }

    @Override
    public void applyOptions(Context context, ImageLoaderBuilder builder) {
        appModule.applyOptions(context, builder);
    }

    @Override
    protected ImageRequestManager createRequestManager(ImageLoader loader, RequestLifecycle lifecycle,
                                                       RequestManagerNode treeNode, Context context) {
        return new WaRequestManager(loader, lifecycle, treeNode, context);
    }
}
