package unnamed;

import cn.fenbedex.talkmoment.framework.media.MediaManager;

/**
 * Stops the audio that is playing when the voice recorder closes; the playing itself is the
 * app's media player ({@link MediaManager}).
 */
public class AudioPlayer {

    private static final AudioPlayer instance = new AudioPlayer();

    public static AudioPlayer getInstance() {
        return instance;
    }

    public void stop() {
        MediaManager.getInstance().stopAll();
    }
}
