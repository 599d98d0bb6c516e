package unnamed;

import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;

/**
 * Previews an image in the full-screen viewer; see {@link FireworksManager}.
 */
public class ImagePreviewManager {

    private static final ImagePreviewManager instance = new ImagePreviewManager();

    public static ImagePreviewManager getInstance() {
        return instance;
    }

    public void preview(FireworksImageModel model) {
        FireworksManager.getInstance().openImage(model);
    }
}
