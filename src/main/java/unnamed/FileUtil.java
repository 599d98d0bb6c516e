package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * The same file helpers as {@link FileUtils}, with the share and image folders.
 */
public class FileUtil extends FileUtils {

    /** The folder of files handed to share targets. */
    public static String getShareDir() {
        File dir = new File(getCacheRoot(), "share");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** The folder of images the user saves. */
    public static String getImageDir() {
        return getImageSaveDir();
    }

    /** Makes an empty file at path for an image about to be written, replacing an older one. */
    public static boolean prepareImageFile(Context context, File file, String path) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }
}
