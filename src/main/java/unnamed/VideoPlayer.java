package unnamed;

import cn.fenbedex.talkmoment.framework.media.MediaEngine;
import cn.fenbedex.talkmoment.framework.media.MediaManager;

/**
 * The video players' shared state: the media engine they play through, set once by the main
 * activity, and the back and pause handling that covers every player.
 */
public class VideoPlayer {

    private static MediaEngine mediaInterface;

    public static void setMediaInterface(MediaEngine engine) {
        mediaInterface = engine;
    }

    public static MediaEngine getMediaInterface() {
        return mediaInterface;
    }

    /** True while a player is full screen: back then leaves full screen instead of the page. */
    public static boolean backPress() {
        return VideoPlayerManager.getCurrentPlayer() != null;
    }

    /** Stops and releases every player, as when the activity pauses. */
    public static void releaseAll() {
        MediaManager.getInstance().releaseAll();
    }
}
