/*
 * Image loading module that routes ImageUrl loads through OkHttp, yielding an InputStream per
 * request, and leaves the builder options at their defaults.
 */
package cn.fenbedex.talkmoment.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;

import java.io.InputStream;

import unnamed.AppImageModule;
import unnamed.ComponentRegistry;
import unnamed.ImageLoader;
import unnamed.ImageLoaderBuilder;
import unnamed.ImageUrl;

public class OkHttpAppGlideModule extends AppImageModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull ImageLoader glide, @NonNull ComponentRegistry registry) {
        // Each registration builds a new client from OkHttpClientFactory, so its timeouts and TLS
        // setup apply to these image fetches.
        registry.register(ImageUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(OkHttpClientFactory.createClient()));
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull ImageLoaderBuilder builder) {
    }
}
