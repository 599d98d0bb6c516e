package unnamed;

/**
 * What a {@link LoadingView} shows in its empty state. Callers set the text as {@code text},
 * {@code tip} or one of the setters, and the picture as {@code iconResId} or {@code imageRes};
 * {@code offset} moves the block down from the centre; with {@code retryEnabled} a tap on the
 * empty state retries too, as a tap on the error state always does.
 */
public class EmptyConfig {

    public String text;
    public String tip;
    public int iconResId;
    public int imageRes;
    public int offset;
    public boolean retryEnabled;

    public EmptyConfig setText(String text) {
        this.text = text;
        return this;
    }

    public EmptyConfig setEmptyText(String text) { return setText(text); }

    public EmptyConfig setMessage(String text) { return setText(text); }

    /** The text to show, whichever name it was set under. */
    public String getText() {
        return text != null ? text : tip;
    }

    /** The picture to show, whichever name it was set under; 0 for none. */
    public int getIcon() {
        return iconResId != 0 ? iconResId : imageRes;
    }
}
