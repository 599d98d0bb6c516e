// Stand-in for the gallery picker com.lzy.imagepicker (its ImagePicker singleton, which the app
// bundles as com.lzy.imagepicker.c): how a pick is set up, what is selected, and which folder of
// real image files the grid lists. That folder is the one the system property
// talkmoment.pictures names, else the app's pictures folder.
package com.lzy.imagepicker;

import android.content.Context;
import android.os.Environment;

import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class ImagePicker {
    /** Result code of the grid and the preview when images were chosen. */
    public static final int RESULT_CODE_ITEMS = 1004;
    /** Result code of the grid when the user asked to remove the current image. */
    public static final int RESULT_CODE_DELETE = 1006;
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
    public static final String EXTRA_SELECTED_IMAGE_POSITION = "selected_image_position";
    public static final String EXTRA_IMAGE_ITEMS = "extra_image_items";
    public static final String EXTRA_FROM_ITEMS = "extra_from_items";
    public static final String FOLDER_PROPERTY = "talkmoment.pictures";

    private static final ImagePicker sInstance = new ImagePicker();

    private boolean multiMode = true;
    private int selectLimit = 9;
    private boolean showCamera = true;
    private boolean deletable;
    private String takeImagePath;
    private final ArrayList<ImageItem> selectedImages = new ArrayList<>();

    public static ImagePicker getInstance() {
        return sInstance;
    }

    /** false: one tap picks one image and closes the grid. */
    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    /** Whether the grid offers to take a photo. */
    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    /** Whether the grid offers to remove the current image (answered with RESULT_CODE_DELETE). */
    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public boolean isDeletable() {
        return deletable;
    }

    /** The photo taken in the last grid session, or null. */
    public String getTakeImagePath() {
        return takeImagePath;
    }

    public void setTakeImagePath(String takeImagePath) {
        this.takeImagePath = takeImagePath;
    }

    /** The images selected in the grid; the list itself, which the preview changes too. */
    public ArrayList<ImageItem> getSelectedImages() {
        return selectedImages;
    }

    public File getImageFolder(Context context) {
        String folder = System.getProperty(FOLDER_PROPERTY);
        File dir = folder == null || folder.isEmpty()
                ? context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) : new File(folder);
        if (dir != null) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The image files of the folder, newest first. */
    public ArrayList<ImageItem> listImages(Context context) {
        ArrayList<ImageItem> items = new ArrayList<>();
        File dir = getImageFolder(context);
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return items;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                int byTime = Long.compare(f2.lastModified(), f1.lastModified());
                return byTime != 0 ? byTime : f1.getName().compareTo(f2.getName());
            }
        });
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isFile() && name.matches(".*\\.(jpe?g|png|gif|webp|bmp)")) {
                items.add(new ImageItem(file));
            }
        }
        return items;
    }
}
