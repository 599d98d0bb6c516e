package unnamed;

import android.app.Activity;

import com.lzy.imagepicker.ImagePicker;

import cn.fenbedex.talkmoment.WaPictureSelectActivity;

/**
 * How WaPictureSelectActivity sets up the gallery picker for one kind of pick: how many images,
 * whether the grid offers the camera, and whether it offers to remove the current image (a chat
 * background; the user's avatar, which goes back to the default one). {@link #launch} applies
 * the set-up to the picker before the activity opens its grid.
 */
public class ImagePickerRequest {

    private boolean multiMode = false;
    private int selectLimit = 1;
    private boolean showCamera = true;
    private boolean deletable = false;

    public ImagePickerRequest(Activity activity) {
        deletable = activity.getIntent().getIntExtra("type", WaPictureSelectActivity.REQUEST_AVATAR)
                == WaPictureSelectActivity.REQUEST_AVATAR;
    }

    /** One image. */
    public ImagePickerRequest single() {
        multiMode = false;
        selectLimit = 1;
        return this;
    }

    /** Up to nine images. */
    public ImagePickerRequest multiple() {
        return limit(9);
    }

    /** Up to count images. */
    public ImagePickerRequest limit(int count) {
        multiMode = true;
        selectLimit = count;
        return this;
    }

    /** One image that replaces the chat background, which the grid also offers to remove. */
    public ImagePickerRequest chatBackground() {
        single();
        deletable = true;
        return this;
    }

    /** One image from the files already on the device, without the camera. */
    public ImagePickerRequest localFile() {
        single();
        showCamera = false;
        return this;
    }

    /** One photo, taken with the camera. */
    public ImagePickerRequest takePhoto() {
        single();
        showCamera = true;
        return this;
    }

    /** One image, with the camera offered. */
    public ImagePickerRequest camera() {
        return takePhoto();
    }

    public ImagePickerRequest background() {
        return single();
    }

    public ImagePickerRequest groupAvatar() {
        return single();
    }

    public ImagePickerRequest share() {
        return single();
    }

    public ImagePickerRequest feed() {
        return single();
    }

    /**
     * Applies the set-up to the picker. query is the "query" extra the activity was started with;
     * the picker lists its whole folder, so it does not narrow the list.
     */
    public void launch(String query) {
        ImagePicker picker = ImagePicker.getInstance();
        picker.setMultiMode(multiMode);
        picker.setSelectLimit(selectLimit);
        picker.setShowCamera(showCamera);
        picker.setDeletable(deletable);
    }
}
