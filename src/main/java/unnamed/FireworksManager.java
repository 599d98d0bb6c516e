package unnamed;

import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;

/**
 * Opens the full-screen image viewer ({@link ImageDetailView}) on the images of a message or a
 * single image, at the tapped one.
 */
public class FireworksManager {

    private static final FireworksManager instance = new FireworksManager();

    public static FireworksManager getInstance() {
        return instance;
    }

    public void openImage(FireworksImageModel model) {
        openImage(model, 0);
    }

    public void openImage(FireworksImageModel model, int position) {
        if (model == null) {
            return;
        }
        ImageDetailView view = new ImageDetailView(AppController.getInstance().getContext());
        view.setData(model, position);
        AppController.getInstance().showFullView(view, (ActivityRouter.Callback) null);
    }

    /** A tap on an image of an upload card opens it like any other. */
    public void uploadImage(FireworksImageModel model) {
        openImage(model);
    }
}
