package unnamed;

/**
 * Hears the result of a short video: the emotion and the topic found for it; done is true when
 * the result is final.
 */
public interface ThumbnailListener {
    void onThumbnail(String emotion, String topic, boolean done);
}
