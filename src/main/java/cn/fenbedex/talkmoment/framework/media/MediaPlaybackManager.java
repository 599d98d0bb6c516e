package cn.fenbedex.talkmoment.framework.media;

/**
 * Remembers the video that was playing when the app went to the background, and where, so that
 * coming back plays it on from there.
 */
public class MediaPlaybackManager {

    private static MediaPlaybackManager instance;

    private VideoPlayerView interruptedView;
    private int interruptedPosition;

    public static synchronized MediaPlaybackManager getInstance() {
        if (instance == null) {
            instance = new MediaPlaybackManager();
        }
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    void onInterrupted(VideoPlayerView view, int position) {
        interruptedView = view;
        interruptedPosition = position;
    }

    /** Plays the interrupted video on, when its view still shows. */
    public void resume() {
        VideoPlayerView view = interruptedView;
        interruptedView = null;
        if (view != null && view.isAttachedToWindow()) {
            view.startPlayback(interruptedPosition);
        }
    }
}
