// Stand-in for Glide 4's com.bumptech.glide.load.Transformation (outside image library): turns a
// decoded resource into the one that is shown.
package com.bumptech.glide.load;

import android.content.Context;

public interface Transformation<T> {

    /**
     * Returns the transformed resource, or the given one when nothing changes. outWidth and
     * outHeight are the target's size, or the resource's own size when the target has none.
     */
    T transform(Context context, T resource, int outWidth, int outHeight);

    /** Identifies the transformation and its settings in the loader's memory-cache key. */
    String getKey();
}
