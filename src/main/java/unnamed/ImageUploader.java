package unnamed;

/**
 * QiniuUploader under the name ChatView uses: getInstance() and UploadProgressCallback are
 * QiniuUploader's.
 */
public class ImageUploader extends QiniuUploader {

    private ImageUploader() {
    }
}
