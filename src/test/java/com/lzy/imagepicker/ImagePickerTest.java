/*
 * Robolectric test that points ImagePicker at a temporary folder through a system property and
 * opens ImageGridActivity in single-select mode. The folder holds one PNG and one text file, and
 * the grid must list only the PNG. Tapping that cell must finish the activity with result code
 * 1004 and the file's absolute path among the returned items. tearDown clears the property so
 * later tests do not read this folder.
 */
package com.lzy.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    /**
     * JUnit creates the folder before each test and deletes it, with its files, afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty(ImagePicker.FOLDER_PROPERTY);
    }

    /** A tap in single mode hands back the file's path where WaPictureSelectActivity reads it. */
    @Test
    @SuppressWarnings("unchecked")
    public void gridReturnsTheTappedFilesPath() throws Exception {
        File image = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Writes a real encoded PNG so the file counts as an image; notes.txt beside it must
            // be left out of the grid.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        folder.newFile("notes.txt");
        System.setProperty(ImagePicker.FOLDER_PROPERTY, folder.getRoot().getPath());
        // getInstance returns the shared picker, so this setting is held in shared state and
        // applies to the activity built next.
        ImagePicker.getInstance().setMultiMode(false);

        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
        GridView gridView = findGrid(grid.getWindow().getDecorView());
        assertEquals(1, gridView.getAdapter().getCount());
        // Position 0 is the only cell, the PNG; the view argument is null and the id is 0.
        gridView.performItemClick(null, 0, 0);

        ShadowActivity shadow = shadowOf(grid);
        assertEquals(1004, shadow.getResultCode());
        ArrayList<ImageItem> items = (ArrayList<ImageItem>) shadow.getResultIntent()
                .getSerializableExtra("extra_result_items");
        assertEquals(image.getAbsolutePath(), items.get(0).b);
        assertTrue(grid.isFinishing());
    }

    /**
     * Depth-first search of the view tree that returns the first GridView it finds, or null when
     * there is none.
     */
    private static GridView findGrid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = findGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
