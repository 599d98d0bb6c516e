package cn.fenbedex.talkmoment.framework.yang.viewpager;

/**
 * Gets notified when a pager item gets attached to or detached from the window.
 */
public interface AttachListener<E> {
    /**
     * Gets called after attaching, with the data/model for the item to attach.
     */
    void onItemAttached(E item);

    /**
     * Gets called after detaching, with the data/model for the item to detach.
     */
    void onItemDetached(E item);
}
