package unnamed;

import cn.fenbedex.talkmoment.chat.data.AudioDataModel;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;

/**
 * Plays what a group card holds: a recording through the app's media player
 * ({@link cn.fenbedex.talkmoment.framework.media.MediaManager}), images in the full-screen viewer
 * ({@link FireworksManager}).
 */
public class MediaManager {

    private static final MediaManager instance = new MediaManager();

    public static MediaManager getInstance() {
        return instance;
    }

    public void play(AudioDataModel model) {
        cn.fenbedex.talkmoment.framework.media.MediaManager.getInstance().play(model.path, null, true, 0L);
    }

    public void play(FireworksImageModel model) {
        FireworksManager.getInstance().openImage(model);
    }

    public void play(FireworksImageModel model, int position) {
        FireworksManager.getInstance().openImage(model, position);
    }
}
