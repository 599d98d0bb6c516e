package cn.fenbedex.talkmoment.framework.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;

import unnamed.Logger2;

/**
 * Plays one medium at a time through android.media.MediaPlayer, onto a surface for a video or
 * without one for sound. Preparing a new medium stops the one before and tells its listener.
 */
public class MediaEngine {

    /** Hears how the medium a caller prepared fares. */
    public interface Listener {
        void onPrepared();

        void onCompletion();

        /** Playback ended early: stopped, replaced by another medium, or failed. */
        void onStopped();
    }

    private MediaPlayer player;
    private Listener listener;
    private Object owner;
    private boolean prepared;

    /** Prepares the source (a url or file path) for the owner and starts it once ready. */
    public void prepare(String source, Surface surface, Object owner, Listener listener) {
        stop();
        this.owner = owner;
        this.listener = listener;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.start();
                if (MediaEngine.this.listener != null) {
                    MediaEngine.this.listener.onPrepared();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Listener done = MediaEngine.this.listener;
                releasePlayer();
                if (done != null) {
                    done.onCompletion();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger2.log("media error " + what + "/" + extra);
                stop();
                return true;
            }
        });
        try {
            if (surface != null) {
                player.setSurface(surface);
            }
            player.setDataSource(source);
            player.prepareAsync();
        } catch (Exception e) {
            Logger2.log("media source failed: " + e);
            stop();
        }
    }

    /** Moves the video onto another surface, as when its view goes full screen. */
    public void setSurface(Surface surface) {
        if (player != null) {
            player.setSurface(surface);
        }
    }

    public boolean isOwnedBy(Object object) {
        return player != null && owner == object;
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public void seekTo(int position) {
        if (player != null && prepared) {
            player.seekTo(position);
        }
    }

    /** Stops what plays and tells its listener. */
    public void stop() {
        Listener stopped = listener;
        boolean playing = player != null;
        releasePlayer();
        if (playing && stopped != null) {
            stopped.onStopped();
        }
    }

    public void release() {
        stop();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
        }
        player = null;
        prepared = false;
        listener = null;
        owner = null;
    }
}
