/*
 * Request manager that hands out WaRequestBuilder instances and keeps its stored options as
 * WaRequestOptions. Overrides of base entry points forward to the typed methods here, which call
 * super and cast, so callers chaining from this manager get WaRequestBuilder back. asType builds
 * builders directly from this manager's loader and context.
 */
package cn.fenbedex.talkmoment.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import java.io.File;

import unnamed.ImageLoader;
import unnamed.ImageRequestBuilder;
import unnamed.ImageRequestManager;
import unnamed.RequestLifecycle;
import unnamed.RequestManagerNode;
import unnamed.RequestOptions;

public class WaRequestManager extends ImageRequestManager {

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder loadRequest(@Nullable Uri uri) {
        // Forwards to load(Uri), whose super.loadRequest call keeps this override from recursing.
        return load(uri);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder loadRequest(@Nullable File file) {
        return load(file);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder asResourceType(@NonNull Class transcodeClass) {
        // asResourceType is the base entry point; asType below is the method that actually
        // constructs the builder.
        return asType(transcodeClass);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder loadRequest(@DrawableRes @Nullable @RawRes Integer resourceId) {
        return load(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder loadRequest(@Nullable Object model) {
        return load(model);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder loadRequest(@Nullable String string) {
        return load(string);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder drawableRequest() {
        return asDrawable();
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder bitmapRequest() {
        return asBitmap();
    }

    public WaRequestManager(@NonNull ImageLoader glide, @NonNull RequestLifecycle lifecycle,
                            @NonNull RequestManagerNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        // Options that already have the subclass type are stored as given.
        if (toSet instanceof WaRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            // Any other options are copied into a fresh WaRequestOptions via applyOptions, so the
            // stored object has the subclass type and the caller's object itself is not stored.
            super.setRequestOptions(new WaRequestOptions().applyOptions(toSet));
        }
    }

    @NonNull
    @CheckResult
    public <ResourceType> WaRequestBuilder<ResourceType> asType(@NonNull Class<ResourceType> transcodeClass) {
        // imageLoader and context are inherited fields; each call returns a new builder bound to
        // this manager.
        return new WaRequestBuilder<>(this.imageLoader, this, transcodeClass, this.context);
    }

    @NonNull
    @CheckResult
    public WaRequestBuilder<Bitmap> asBitmap() {
        // The cast holds only if the base bitmapRequest yields a WaRequestBuilder; otherwise it
        // throws ClassCastException at this line.
        return (WaRequestBuilder)super.bitmapRequest();
    }

    @NonNull
    @CheckResult
    public WaRequestBuilder<Drawable> asDrawable() {
        return (WaRequestBuilder)super.drawableRequest();
    }

    @NonNull
    @CheckResult
    public WaRequestBuilder<Drawable> load(@Nullable String string)
    {
        // The load overloads are typed Drawable; the raw cast means the generic type is not
        // checked at runtime.
        return (WaRequestBuilder)super.loadRequest(string);
    }

    @NonNull
    @CheckResult
    public WaRequestBuilder<Drawable> load(@Nullable Uri uri)
    {
        return (WaRequestBuilder)super.loadRequest(uri);
    }

    @NonNull
    @CheckResult
    public WaRequestBuilder<Drawable> load(@Nullable File file)
    {
        return (WaRequestBuilder)super.loadRequest(file);
    }

    @NonNull
    @CheckResult
    public WaRequestBuilder<Drawable> load(@DrawableRes @Nullable @RawRes Integer resourceId)
    {
        return (WaRequestBuilder)super.loadRequest(resourceId);
    }

    @NonNull
    @CheckResult
    public WaRequestBuilder<Drawable> load(@Nullable Object model)
    {
        return (WaRequestBuilder)super.loadRequest(model);
    }
}
