/*
 * Typed request builder for the image loader. Each base-class method it overrides forwards to a
 * same-purpose method here, which calls the base implementation through super and casts the result
 * back to WaRequestBuilder, so chained calls keep this type and its TranscodeType. The casts hold
 * only while the base returns a WaRequestBuilder; otherwise they throw ClassCastException.
 * Builders come from WaRequestManager.asType or from asFile, which derives one from an existing
 * builder.
 */
package cn.fenbedex.talkmoment.glide;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import java.io.File;

import unnamed.ImageLoader;
import unnamed.ImageRequestBuilder;
import unnamed.ImageRequestListener;
import unnamed.ImageRequestManager;
import unnamed.RequestOptions;

public class WaRequestBuilder<TranscodeType> extends ImageRequestBuilder<TranscodeType> implements Cloneable {
    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder loadModel(@Nullable Uri uri) {
        // Goes to load(Uri), which calls super.loadModel(uri); going through super there keeps
        // this override from calling itself.
        return load(uri);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder loadModel(@Nullable File file) {
        return load(file);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder loadModel(@DrawableRes @Nullable @RawRes Integer resourceId) {
        return load(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder loadModel(@Nullable Object model) {
        return load(model);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder loadModel(@Nullable String string) {
        return load(string);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder withOptions(@NonNull RequestOptions options) {
        return applyOptions(options);
    }

    @Override
    @CheckResult
    @NonNull
    protected ImageRequestBuilder downloadOnlyRequest() {
        return asFile();
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder listener(@Nullable ImageRequestListener listener) {
        return setListener(listener);
    }

    @Override
    @CheckResult
    public Object clone() throws CloneNotSupportedException {
        // Exposes cloning through cloneBuilder, which copies via super.copyBuilder;
        // CloneNotSupportedException is declared but cannot be thrown on this path.
        return cloneBuilder();
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder addRequestListener(@Nullable ImageRequestListener listener) {
        return addListener(listener);
    }

    /**
     * Used by asFile to derive a builder for a different transcode class from an existing one.
     */
    WaRequestBuilder(@NonNull Class<TranscodeType> transcodeClass, @NonNull ImageRequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    /**
     * Used by WaRequestManager.asType; being package-private, builders are constructed only from
     * within this package.
     */
    WaRequestBuilder(@NonNull ImageLoader glide, @NonNull ImageRequestManager requestManager,
                     @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @CheckResult
    @NonNull
    protected WaRequestBuilder<File> asFile() {
        // Switches the result type to File and applies downloadOnlyOptions; downloadOnlyRequest
        // routes here.
        return new WaRequestBuilder<>(File.class, this).applyOptions(downloadOnlyOptions);
    }

    @NonNull
    @CheckResult
    public WaRequestBuilder<TranscodeType> applyOptions(@NonNull RequestOptions options) {
        return (WaRequestBuilder)super.withOptions(options);
    }

    @NonNull
    @CheckResult
    public WaRequestBuilder<TranscodeType> addListener(@Nullable ImageRequestListener<TranscodeType> listener) {
        return (WaRequestBuilder)super.addRequestListener(listener);
    }

    @NonNull
    @CheckResult
    public WaRequestBuilder<TranscodeType> setListener(@Nullable ImageRequestListener<TranscodeType> listener) {
        return (WaRequestBuilder)super.listener(listener);
    }

    @CheckResult
    public WaRequestBuilder<TranscodeType> cloneBuilder() {
        return (WaRequestBuilder)super.copyBuilder();
    }

    /**
     * copyBuilder and cloneBuilder reach each other only through super, so there is no loop: a
     * base call to copyBuilder ends in super.copyBuilder.
     */
    @Override
    @CheckResult
    public ImageRequestBuilder copyBuilder() {
        return this.cloneBuilder();
    }

    @NonNull
    @CheckResult
    public WaRequestBuilder<TranscodeType> load(@Nullable Object model) {
        // The Object overload is picked only when no narrower overload (String, Uri, File,
        // Integer) matches the argument's static type.
        return (WaRequestBuilder)super.loadModel(model);
    }

    @NonNull
    @CheckResult
    public WaRequestBuilder<TranscodeType> load(@Nullable String string) {
        return (WaRequestBuilder)super.loadModel(string);
    }

    @NonNull
    @CheckResult
    public WaRequestBuilder<TranscodeType> load(@Nullable Uri uri) {
        return (WaRequestBuilder)super.loadModel(uri);
    }

    @NonNull
    @CheckResult
    public WaRequestBuilder<TranscodeType> load(@Nullable File file) {
        return (WaRequestBuilder)super.loadModel(file);
    }

    @NonNull
    @CheckResult
    public WaRequestBuilder<TranscodeType> load(@DrawableRes @Nullable @RawRes Integer resourceId) {
        return (WaRequestBuilder)super.loadModel(resourceId);
    }
}
