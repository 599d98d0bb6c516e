package cn.fenbedex.talkmoment.chat.list;

/**
 * A view that drops what it loaded (pending requests, images) when its page closes.
 */
public interface ReleasableView {
    void reset();
}
