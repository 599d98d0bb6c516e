/*
 * Typed option set for image requests. The base class exposes short-named methods; each one is
 * overridden here to forward to a readable final method, and that method calls the base version
 * through super and casts the result to WaRequestOptions. Chained option calls therefore keep this
 * type whichever name a caller uses, and calling through super is what stops each pair from
 * recursing. The class is final, so no further subclass can break the pairing. WaRequestManager
 * stores its options as this type.
 */
package cn.fenbedex.talkmoment.glide;

import android.graphics.Bitmap;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.g;

import unnamed.ImageDecodeFormat;
import unnamed.ImageOptions;
import unnamed.ImageSignature;
import unnamed.RequestOptions;

public final class WaRequestOptions extends RequestOptions implements Cloneable {

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        // Calls sizeMultiplier, which invokes super.b with the same float; without super the two
        // methods would call each other forever.
        return sizeMultiplier(sizeMultiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(int width, int height) {
        // Width and height pass through unchanged to super.b(int, int) by way of overrideSize.
        return overrideSize(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@NonNull g option) {
        // The raw g parameter matches the base signature; the typed path is setLoadOption.
        return setLoadOption(option);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@NonNull Option option, @NonNull Object value) {
        // This override takes a raw Option and an Object, while setOptionValue ties the value to
        // Option<T>; the raw call here skips that compile-time check.
        return setOptionValue(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@NonNull Transformation transformation) {
        // A raw Transformation is accepted here, while setBitmapTransform expects
        // Transformation<Bitmap>; the unchecked call means a mismatched transformation is not
        // caught at compile time.
        return setBitmapTransform(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@NonNull Class resourceClass) {
        return setResourceClass(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@NonNull ImageDecodeFormat decodeFormat) {
        return setDecodeFormat(decodeFormat);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@NonNull ImageOptions priority) {
        return setPriority(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@NonNull ImageSignature newSignature) {
        return setSignature(newSignature);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@NonNull RequestOptions options) {
        // Routes merging another option set through applyOptions, the same method
        // WaRequestManager.setRequestOptions uses to wrap plain options.
        return applyOptions(options);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions c(@DrawableRes int resId) {
        return placeholder(resId);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions c(boolean dontAnimate) {
        // The boolean passes straight to super.c(boolean) through dontAnimate; c(int) is a
        // separate overload that goes to placeholder.
        return dontAnimate(dontAnimate);
    }

    @Override
    @CheckResult
    public Object clone() throws CloneNotSupportedException {
        // clone and r both end in copy, which calls super.r, so cloning never throws
        // CloneNotSupportedException here despite the declaration.
        return copy();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions d(@DrawableRes int resId) {
        return errorImage(resId);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions d(boolean skip) {
        return skipMemoryCache(skip);
    }

    @Override
    @NonNull
    public RequestOptions j() {
        // j and k carry no @CheckResult, and neither do centerCrop or centerInside, so lint will
        // not flag a caller that ignores their result.
        return centerCrop();
    }

    @Override
    @NonNull
    public RequestOptions k() {
        return centerInside();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions l() {
        return fitCenter();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions m() {
        return optionalCenterCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions n() {
        return optionalCenterInside();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions o() {
        return optionalFitCenter();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions p() {
        return circleCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions q() {
        return dontTransform();
    }

    @Override
    @CheckResult
    public RequestOptions r() {
        return copy();
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        // The cast assumes super.b returns a WaRequestOptions; if it returned another
        // RequestOptions subtype, this line would throw ClassCastException. The same holds for
        // every typed method below.
        return (WaRequestOptions) super.b(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions skipMemoryCache(boolean skip) {
        return (WaRequestOptions) super.d(skip);
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions setPriority(@NonNull ImageOptions priority) {
        return (WaRequestOptions) super.b(priority);
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions setDecodeFormat(@NonNull ImageDecodeFormat decodeFormat) {
        return (WaRequestOptions) super.b(decodeFormat);
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions errorImage(@DrawableRes int resId) {
        return (WaRequestOptions) super.d(resId);
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions placeholder(@DrawableRes int resId) {
        return (WaRequestOptions) super.c(resId);
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions dontAnimate(boolean dontAnimate) {
        return (WaRequestOptions) super.c(dontAnimate);
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions overrideSize(int width, int height) {
        return (WaRequestOptions) super.b(width, height);
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions setLoadOption(@NonNull g option) {
        return (WaRequestOptions) super.b(option);
    }

    @CheckResult
    @NonNull
    public final <T> WaRequestOptions setOptionValue(@NonNull Option<T> option, @NonNull T value) {
        // The generic T binds the value to the option at compile time; the raw override above
        // reaches this method without that check.
        return (WaRequestOptions) super.b(option, value);
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions setResourceClass(@NonNull Class<?> resourceClass) {
        return (WaRequestOptions) super.b(resourceClass);
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions setSignature(@NonNull ImageSignature newSignature) {
        return (WaRequestOptions) super.b(newSignature);
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions dontTransform() {
        return (WaRequestOptions) super.q();
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions circleCrop() {
        return (WaRequestOptions) super.p();
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions optionalFitCenter() {
        return (WaRequestOptions) super.o();
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions optionalCenterInside() {
        return (WaRequestOptions) super.n();
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions optionalCenterCrop() {
        return (WaRequestOptions) super.m();
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions setBitmapTransform(@NonNull Transformation<Bitmap> transformation) {
        return (WaRequestOptions) super.b(transformation);
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions fitCenter() {
        return (WaRequestOptions) super.l();
    }

    @CheckResult
    @NonNull
    public final WaRequestOptions applyOptions(@NonNull RequestOptions options) {
        // @CheckResult asks callers to use the returned object rather than assume that this one
        // was changed.
        return (WaRequestOptions) super.b(options);
    }

    @NonNull
    public final WaRequestOptions centerInside() {
        return (WaRequestOptions) super.k();
    }

    @NonNull
    public final WaRequestOptions centerCrop() {
        return (WaRequestOptions) super.j();
    }

    @CheckResult
    public final WaRequestOptions copy() {
        // Casting the result of super.r lets callers such as clone use the copy as a
        // WaRequestOptions without casting it again.
        return (WaRequestOptions) super.r();
    }

}
