package unnamed;

import com.lzy.imagepicker.bean.ImageItem;

import java.util.ArrayList;

/**
 * A picked image, or for a limited multiple pick the picked items, posted by
 * WaPictureSelectActivity.
 */
public class ImageEvent extends MessageEvent {
    public ArrayList<ImageItem> items;
}
