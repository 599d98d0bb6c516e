package unnamed;

import java.io.File;

/**
 * Follows one image compression of {@link ImageCompressBuilder}; called on the main thread.
 */
public interface CompressCallback {
    void onStart();

    /** The compressed file and its size in pixels. */
    void onSuccess(File file, int width, int height);

    void onError(Throwable e);
}
