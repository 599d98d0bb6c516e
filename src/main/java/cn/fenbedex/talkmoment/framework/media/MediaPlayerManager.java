package cn.fenbedex.talkmoment.framework.media;

/**
 * Plays sound that has no view, such as a recorded voice message, one at a time.
 */
public class MediaPlayerManager {

    private static MediaPlayerManager instance;

    private final MediaEngine engine = new MediaEngine();

    public static synchronized MediaPlayerManager getInstance() {
        if (instance == null) {
            instance = new MediaPlayerManager();
        }
        return instance;
    }

    public void play(String source) {
        engine.prepare(source, null, this, null);
    }

    public void stop() {
        engine.stop();
    }
}
