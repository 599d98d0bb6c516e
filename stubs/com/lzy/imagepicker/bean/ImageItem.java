// Stand-in for the gallery picker com.lzy.imagepicker, as the app bundles it: one image file.
// The app reads the fields under their bundled names, a (the file name) and b (its path).
package com.lzy.imagepicker.bean;

import java.io.File;
import java.io.Serializable;

public class ImageItem implements Serializable {
    /** The file name. */
    public String a;
    /** The absolute path. */
    public String b;

    public ImageItem() {
    }

    public ImageItem(File file) {
        a = file.getName();
        b = file.getAbsolutePath();
    }

    /** Two items are the same image when their paths are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ImageItem && b != null && b.equals(((ImageItem) o).b);
    }

    @Override
    public int hashCode() {
        return b == null ? 0 : b.hashCode();
    }
}
