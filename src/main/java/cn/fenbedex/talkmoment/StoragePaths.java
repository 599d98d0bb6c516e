/*
 * Resolves the app's files and cache directories once in initPaths, creating images and data
 * folders under the files directory. The getters build paths from the cached files path.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;

import java.io.File;

public class StoragePaths {
	private static String cachePath;
	private static String filesPath;

	public static void initPaths(Context context) {
		File fileDir = context.getFilesDir();
		File cacheDir = context.getCacheDir();

		if (fileDir != null) {
			filesPath = fileDir.getAbsolutePath();

			File imageDir = new File(filesPath + "/images");
			// mkdir creates one level only, and its result is ignored; an existing folder is left
			// as is.
			imageDir.mkdir();

			File dataDir = new File(filesPath + "/data");
			dataDir.mkdir();
		}

		if (cacheDir != null) {
			cachePath = cacheDir.getAbsolutePath();
		}
	}

	public static String getFilesPath() {
		return filesPath;
	}

	public static String getDataPath() {
		return getFilesPath() + "/data";
	}

	public static String getLocFilePath() {
		return getDataPath() + "/loc.dat";
	}

}
