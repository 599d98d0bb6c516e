// Stand-in for Glide 4's com.bumptech.glide.load.DataSource (outside image library): where a
// delivered resource came from, as reported to request listeners.
package com.bumptech.glide.load;

public enum DataSource {
    /** Read from a file, a content URI or a resource on the device. */
    LOCAL,
    /** Fetched over the network. */
    REMOTE,
    /** Read from the loader's disk cache of fetched data. */
    DATA_DISK_CACHE,
    /** Taken from the loader's memory cache. */
    MEMORY_CACHE
}
