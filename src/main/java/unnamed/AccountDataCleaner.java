package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Deletes what the signed-out account left on the device: the app's data and image folders and
 * its cache folder (the folders themselves stay).
 */
public class AccountDataCleaner {

    public static void clear(Context context) {
        File files = context.getFilesDir();
        if (files != null) {
            deleteContents(new File(files, "data"));
            deleteContents(new File(files, "images"));
        }
        deleteContents(context.getCacheDir());
    }

    static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }
}
