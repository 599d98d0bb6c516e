package cn.fenbedex.talkmoment.framework.media;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's media player: it gives videos to their card's player view, plays sound that has no
 * view, and preloads media into the device cache. With useCache, a stored file stands in for its
 * url.
 */
public class MediaManager {

    private static MediaManager instance;

    /** Player views that were handed a medium and may be playing. */
    private final List<VideoPlayerView> players = new ArrayList<>();

    public static synchronized MediaManager getInstance() {
        if (instance == null) {
            instance = new MediaManager();
        }
        return instance;
    }

    private String sourceOf(String url, boolean useCache) {
        String path = useCache ? MediaCacheManager.getInstance().getCachedPath(url) : null;
        return path != null ? path : url;
    }

    /** Gives the url to the view, ready to play on a tap; the returned cover config is the view's. */
    public MediaCoverConfig load(String url, VideoPlayerView view, boolean useCache, long legoId) {
        MediaCoverConfig config = new MediaCoverConfig(url);
        if (view != null) {
            view.setDataSource(sourceOf(url, useCache));
            view.setCoverConfig(url, config);
            if (!players.contains(view)) {
                players.add(view);
            }
        }
        return config;
    }

    public MediaCoverConfig attachPlayer(String url, VideoPlayerView view, boolean useCache, long legoId) {
        return load(url, view, useCache, legoId);
    }

    /** Plays the url in the view, or as sound when there is no view. */
    public void play(String url, VideoPlayerView view, boolean useCache, long legoId) {
        if (url == null) {
            return;
        }
        if (view == null) {
            MediaPlayerManager.getInstance().play(sourceOf(url, useCache));
            return;
        }
        load(url, view, useCache, legoId);
        view.startPlayback();
    }

    /** Stores the url on the device ahead of its playing. */
    public void preload(String url, VideoPlayerView view, boolean useCache, long legoId) {
        if (useCache) {
            MediaCacheManager.getInstance().cache(url, legoId);
        }
        if (view != null) {
            load(url, view, useCache, legoId);
        }
    }

    public void stopAll() {
        for (VideoPlayerView view : new ArrayList<>(players)) {
            view.stopPlayback();
        }
        MediaPlayerManager.getInstance().stop();
    }

    /** Stops every player and lets go of them; one that was playing is remembered for resume. */
    public void releaseAll() {
        for (VideoPlayerView view : new ArrayList<>(players)) {
            view.releasePlayer();
        }
        players.clear();
        MediaPlayerManager.getInstance().stop();
    }

    public void release() {
        releaseAll();
        synchronized (MediaManager.class) {
            instance = null;
        }
    }
}
