/*
 * Shows a card's video on a TextureView, with the cover, title, play button and full-screen toggle
 * stacked above it. It drives playback through one MediaEngine that getEngine keeps in VideoPlayer
 * for every instance. A start asked for before the texture's surface exists is held in
 * startWhenSurfaceReady and startPosition, and onSurfaceTextureAvailable carries it out later.
 * Once the engine is prepared, the listener seeks and hides the cover; completion or a stop brings
 * back the idle look. releasePlayer hands a playing video's position to MediaPlaybackManager for
 * resume, and full screen moves the view into the activity's content and back.
 */
package cn.fenbedex.talkmoment.framework.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.ImageLoader;
import unnamed.LayoutUtil;
import unnamed.VideoPlayer;
import unnamed.VideoPlayerManager;

/**
 * A card's video player: the cover with a play button until tapped, then the video through the
 * shared media engine. It can go full screen over the activity and back.
 */
public class VideoPlayerView extends FrameLayout implements TextureView.SurfaceTextureListener {

    private final TextureView textureView;
    private final ImageView coverView;
    private final TextView titleView;
    private final TextView playButton;
    private final TextView fullscreenButton;

    /**
     * Null means no video: the play button is hidden and startPlayback does nothing.
     */
    private String dataSource;
    private MediaEventListener eventListener;
    /**
     * The texture's surface, or null while none is available; the engine cannot be prepared
     * without it.
     */
    private Surface surface;
    /**
     * Set when a start comes before the surface exists; stopPlayback clears it, so a stop also
     * cancels a start that is still waiting.
     */
    private boolean startWhenSurfaceReady;
    /**
     * Position in ms to seek to once prepared; onPrepared clears it after use.
     */
    private int startPosition;

    /**
     * Non-null only while in full screen, holding where the view came from; the full-screen button
     * reads it to choose between entering and leaving.
     */
    private ViewGroup normalParent;
    private int normalIndex;
    private ViewGroup.LayoutParams normalParams;

    private final MediaEngine.Listener engineListener = new MediaEngine.Listener() {
        @Override
        public void onPrepared() {
            // Seeks only for a position above 0, e.g. a resume at 12000 ms seeks there and then
            // sets it back to 0.
            if (startPosition > 0) {
                getEngine().seekTo(startPosition);
                startPosition = 0;
            }
            coverView.setVisibility(GONE);
        }

        // Completion and stop end playback the same way: the cover and play button come back and
        // EVENT_END is sent.
        @Override
        public void onCompletion() {
            showIdle();
        }

        @Override
        public void onStopped() {
            showIdle();
        }
    };

    public VideoPlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);

        // Children are added back to front, so the cover hides the texture until onPrepared hides
        // it, and the buttons stay on top.
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(14);
        titleView.setSingleLine(true);
        titleView.setPadding(LayoutUtil.dp(12), LayoutUtil.dp(8), LayoutUtil.dp(12), 0);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        playButton = new TextView(context);
        playButton.setText("▶");
        playButton.setTextColor(Color.WHITE);
        playButton.setTextSize(36);
        playButton.setGravity(Gravity.CENTER);
        addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        fullscreenButton = new TextView(context);
        fullscreenButton.setText("全屏");
        fullscreenButton.setTextColor(Color.WHITE);
        fullscreenButton.setTextSize(12);
        fullscreenButton.setPadding(LayoutUtil.dp(8), LayoutUtil.dp(8), LayoutUtil.dp(8), LayoutUtil.dp(8));
        addView(fullscreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
        // This button has its own click listener, so a tap on it toggles full screen and does not
        // reach the view's play and stop toggle.
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (normalParent == null) {
                    enterFullscreen();
                } else {
                    exitFullscreen();
                }
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    stopPlayback();
                } else {
                    startPlayback();
                }
            }
        });
    }

    /**
     * Static, so every player shares one engine; the first call creates it when VideoPlayer holds
     * none.
     */
    private static MediaEngine getEngine() {
        if (VideoPlayer.getMediaInterface() == null) {
            VideoPlayer.setMediaInterface(new MediaEngine());
        }
        return VideoPlayer.getMediaInterface();
    }

    public void setEventListener(MediaEventListener listener) {
        eventListener = listener;
    }

    private void dispatchEvent(int type) {
        if (eventListener != null) {
            eventListener.onEvent(type, dataSource);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /** The url or file to play; a new source stops the old one. */
    public void setDataSource(String source) {
        // The same non-null source again returns early, so binding a card to its url again keeps
        // its video playing; a null source always stops and hides the play button.
        if (source != null && source.equals(dataSource)) {
            return;
        }
        stopPlayback();
        dataSource = source;
        playButton.setVisibility(source == null ? GONE : VISIBLE);
    }

    /** Shows the config's cover while the video for this url is not playing. */
    public void setCoverConfig(String url, MediaCoverConfig config) {
        // A null config or an empty cover clears the image, so a cover from an earlier binding is
        // not left showing.
        String cover = config == null ? null : config.getCover();
        if (cover == null || cover.isEmpty()) {
            coverView.setImageDrawable(null);
            return;
        }
        ImageLoader.with(getContext()).load(cover).into(coverView);
    }

    public void setCover(String url, MediaCoverConfig config) {
        setCoverConfig(url, config);
    }

    /** No video to show: the player stays black with no play button. */
    public void showEmptyState() {
        reset();
    }

    /** Stops and forgets the source and cover, as for a card with no video. */
    public void reset() {
        stopPlayback();
        dataSource = null;
        coverView.setImageDrawable(null);
        titleView.setText("");
        playButton.setVisibility(GONE);
    }

    public boolean isPlaying() {
        // True only while the shared engine names this view as its owner, so another card's video
        // never counts as this one playing.
        return getEngine().isOwnedBy(this);
    }

    public void startPlayback() {
        startPlayback(0);
    }

    /** Plays from the position (ms) once the video surface is ready. */
    public void startPlayback(int position) {
        // Without a source nothing happens, and no start is kept waiting.
        if (dataSource == null) {
            return;
        }
        startPosition = position;
        // With no surface yet, the request waits, and onSurfaceTextureAvailable replays it with
        // the kept position.
        if (surface == null) {
            startWhenSurfaceReady = true;
            return;
        }
        startWhenSurfaceReady = false;
        // Any viewless sound from MediaPlayerManager is stopped before this video starts.
        MediaPlayerManager.getInstance().stop();
        getEngine().prepare(dataSource, surface, this, engineListener);
        playButton.setVisibility(GONE);
        // EVENT_START is sent as soon as prepare is asked, not when onPrepared arrives.
        dispatchEvent(MediaEventListener.EVENT_START);
    }

    public void start() {
        startPlayback();
    }

    public void stopPlayback() {
        startWhenSurfaceReady = false;
        // The engine is stopped only when this view owns it, so stopping one card leaves another
        // card's video running.
        if (isPlaying()) {
            getEngine().stop();
        }
    }

    public void stop() {
        stopPlayback();
    }

    /** Stops and lets go of the engine; a video that was playing is remembered for resume. */
    public void releasePlayer() {
        if (isPlaying()) {
            // The position is read before stopping, while the engine still plays this video; a
            // view that is not playing leaves the earlier remembered video in place.
            MediaPlaybackManager.getInstance().onInterrupted(this, getEngine().getCurrentPosition());
        }
        stopPlayback();
    }

    public void release() {
        releasePlayer();
    }

    private void showIdle() {
        coverView.setVisibility(VISIBLE);
        playButton.setVisibility(dataSource == null ? GONE : VISIBLE);
        dispatchEvent(MediaEventListener.EVENT_END);
    }

    /** Moves the player over the whole activity; back brings it home. */
    public void enterFullscreen() {
        // Does nothing when already in full screen, when the context is not an Activity, or when
        // the parent is not a ViewGroup.
        if (normalParent != null || !(getContext() instanceof Activity) || !(getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup content = ((Activity) getContext()).findViewById(android.R.id.content);
        normalParent = (ViewGroup) getParent();
        // Index and params are kept so that exitFullscreen puts the view back in the same slot
        // with its old size.
        normalIndex = normalParent.indexOfChild(this);
        normalParams = getLayoutParams();
        // Removing the view detaches its TextureView, whose surface is destroyed and made anew in
        // the content; onSurfaceTextureAvailable then moves a playing video onto it.
        normalParent.removeView(this);
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        VideoPlayerManager.setCurrentPlayer(this);
    }

    public void exitFullscreen() {
        if (normalParent == null) {
            return;
        }
        ((ViewGroup) getParent()).removeView(this);
        normalParent.addView(this, normalIndex, normalParams);
        // Clearing normalParent after the view is back ends full screen for the toggle button.
        normalParent = null;
        VideoPlayerManager.setCurrentPlayer(null);
    }

    // ---------------------------------------------------------------- surface

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (isPlaying()) {
            // Moved to or from full screen while playing: the video follows onto the new surface.
            getEngine().setSurface(surface);
        } else if (startWhenSurfaceReady) {
            startPlayback(startPosition);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The Surface made from the texture is released and forgotten, so a later start waits for
        // the next texture; returning true lets the TextureView release the SurfaceTexture itself.
        if (surface != null) {
            surface.release();
        }
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
