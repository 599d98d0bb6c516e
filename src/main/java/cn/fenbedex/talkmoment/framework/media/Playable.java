package cn.fenbedex.talkmoment.framework.media;

/**
 * A card that plays media when the list lets it, and stops when it scrolls away.
 */
public interface Playable {
    void play();

    void stop();
}
