// Stand-in for Glide 4's com.bumptech.glide.load.Option (outside image library): a named decoding
// option whose value a request may set. The app sets none itself; values only take part in the
// memory-cache key.
package com.bumptech.glide.load;

public final class Option<T> {
}
