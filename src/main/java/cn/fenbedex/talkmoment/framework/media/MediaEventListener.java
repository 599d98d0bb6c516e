package cn.fenbedex.talkmoment.framework.media;

/**
 * Hears a player's events: {@link #EVENT_START} when playback starts and {@link #EVENT_END} when
 * it stops or completes.
 */
public interface MediaEventListener {
    int EVENT_START = 0;
    int EVENT_END = 1;

    void onEvent(int type, Object event);
}
