package unnamed;

/**
 * Hears QiniuUploader.pickImages: whether the picked picture is compressed before it is
 * uploaded, and the uploaded picture's URL.
 */
public interface UploadCallback {
    boolean needsCompression();

    void onUploaded(String url);
}
