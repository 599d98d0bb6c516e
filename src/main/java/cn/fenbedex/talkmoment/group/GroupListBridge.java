/*
 * Shared state and callback channel for a group card list. Subclasses implement dispatchAction to
 * receive a numeric action code with a payload. Cards read the public flags, and a per-card
 * StreamModelListener can be registered and then notified for a given CardData.
 */
package cn.fenbedex.talkmoment.group;

import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

import java.util.HashMap;
import java.util.Map;

public abstract class GroupListBridge {
    public abstract void dispatchAction(int action, Object obj);

    public boolean isExpired;
    public boolean showAdminAction = false;
    public boolean isReadOnly = false;
    public boolean isLocked;
    public boolean isPinned;
    public boolean isMuted;
    public boolean isHidden;
    public boolean isFolded;
    public boolean canEdit;
    public boolean canDelete;

    public FansGroupModel fansGroup;

    public boolean isSelected = false;

    public boolean isRefreshing = false;

    /**
     * Keyed by CardData equality. Registering again for an equal key replaces the earlier
     * listener.
     */
    public Map<CardData, StreamModelListener> streamListeners = new HashMap<>();

    public void registerListener(CardData cardData, StreamModelListener listener) {
        streamListeners.put(cardData, listener);
    }

    /**
     * If no listener is registered for the card, nothing happens.
     */
    public void notifyListener(CardData cardData) {
        StreamModelListener listener = streamListeners.get(cardData);
        if (listener == null) return;

        listener.onStreamModelChanged(cardData);
    }
}
