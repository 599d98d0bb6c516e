package unnamed;

import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;

/**
 * A long press on a sticker or picture cell previews it in the full-screen viewer; see
 * {@link FireworksManager}.
 */
public class ImageActionManager {

    private static final ImageActionManager instance = new ImageActionManager();

    public static ImageActionManager getInstance() {
        return instance;
    }

    public void onImageLongClick(FireworksImageModel model) {
        FireworksManager.getInstance().openImage(model);
    }
}
