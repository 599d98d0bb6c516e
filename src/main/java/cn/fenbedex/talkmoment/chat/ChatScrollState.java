/*
 * Decides from a set of flags (input shown, at bottom, focus, touch, card loading, activity
 * resumed) whether tips should run, pause or hide, and reports this to a ChatScrollCallback. Each
 * setter stores its flag and re-evaluates through updateState. shouldShowTip consumes the one-shot
 * pushed flag and refreshes hiddenByCard from the ChatRoomController loading count on every call.
 * The callback also relays tips, card events and scroll completion.
 */
package cn.fenbedex.talkmoment.chat;

import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomController;
import cn.fenbedex.talkmoment.chat.list.ChatEvent;

public class ChatScrollState {
    boolean inputShown;
    boolean focused = true;
    boolean atBottom = true;
    boolean forceVisible = false;
    boolean tipShown;
    boolean pushed = false;
    boolean intercepted = false;
    private boolean hiddenByCard = false;
    private boolean activityResumed = true;
    private boolean autoMode = true;
    private boolean pausedByButton = false;
    private boolean touching;

    ChatScrollCallback callback;

    public interface ChatScrollCallback {
        public void onHidden();
        public void onVisible();
        public void onPaused();
        public void onScrollDone();
        public void onTip(ChatMessage msg);
        public void onCardEvent(ChatEvent event);
    }

    public void setInputShown(boolean visible) {
        this.inputShown = visible;
        updateState();
    }

    public void setAtBottom(boolean bottom) {
        this.atBottom = bottom;
        updateState();
    }

    public void notifyTip(ChatMessage tip) {
       if (callback != null) {
           callback.onTip(tip);
       }
    }

    public void notifyCard(ChatEvent event) {
        if (callback != null) {
            callback.onCardEvent(event);
        }
    }

    public void notifyScrollDone(){
        callback.onScrollDone();
    }

    /**
     * Losing focus also ends any touch in progress; immediate=false only stores the flag, so the
     * callback learns it at the next update or refresh.
     */
    public void setFocus(boolean f, boolean immediate) {
        this.focused = f;
        if (!f) {
            touching = false;
        }
        if (immediate) {
            updateState();
        }
    }

    /**
     * Checks run in priority order: forced visibility or non-auto mode return true, a pending push
     * (consumed here) returns atBottom alone, then touch or interception return false. Otherwise
     * visible needs every normal condition; forPause returns that, while forPause=false also
     * requires that no tip is shown yet.
     */
    public boolean shouldShowTip(boolean forPause) {
        // Overwrites any value given to setHiddenByCard each time the state is evaluated.
        hiddenByCard = ChatRoomController.getInstance().getLoadingCount() > 0 ;
        if (forceVisible) {
            return true;
        }
        if (!autoMode) {
            return true;
        }
        if (pushed) {
            pushed = false;
            return atBottom;
        }
        if (touching) {
            return false;
        }
        if (intercepted) {
            return false;
        }

        boolean visible = (atBottom && !inputShown && focused && !hiddenByCard && activityResumed && !pausedByButton);
        if (forPause) {
            return visible;
        }
        return !visible || tipShown ? false : true;
    }

    /**
     * Visible with no tip shown gives onVisible, visible with a tip shown gives onPaused, else
     * onHidden. Example: at bottom, focused, tipShown true: first check false, second true, so
     * onPaused. A pushed flag is consumed by the first check.
     */
    private void updateState() {
        if (callback == null) {
            return;
        }
        if (shouldShowTip(false)) {
            callback.onVisible();
        } else if (shouldShowTip(true)) {
            callback.onPaused();
        } else {
            callback.onHidden();
        }
    }

    /** Tells the callback the state again, as the flags now give it. */
    public void refresh() {
        updateState();
    }

    public void setHiddenByCard(boolean hidden) {
        this.hiddenByCard = hidden;
        updateState();
    }

    public void setTouching(boolean touch) {
        this.touching = touch;
        updateState();
    }

    public void setActivityResumed(boolean activityResumed) {
        this.activityResumed = activityResumed;
        updateState();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // shouldShowTip clears pushed and rewrites hiddenByCard, so both are saved and restored to
        // keep logging free of side effects.
        boolean savedPushed = this.pushed;
        boolean savedHiddenByCard = this.hiddenByCard;
        boolean paused = !shouldShowTip(true);
        this.pushed = savedPushed;
        this.hiddenByCard = savedHiddenByCard;
        sb.append("isPaused ").append(paused).append("\n")
                .append(" detail: \n")
                .append(" mDidInputShow + ").append(this.inputShown).append("\n")
                .append(" mDidTipShow ").append(this.tipShown).append("\n")
                .append(" mIsBottom ").append(this.atBottom).append("\n")
                .append(" mIsFocus ").append(this.focused).append("\n")
                .append(" mIsHidenByCard ").append(this.hiddenByCard).append("\n")
                .append(" mIsPushed ").append(this.pushed).append("\n")
                .append(" mIsActivityResume ").append(this.activityResumed).append(" \n")
                .append(" touch ").append(this.touching).append("\n")
                .append(" mIsIntercept ").append(this.intercepted).append(" \n")
                .append(" mIsAuto").append(autoMode).append(" \n")
                .append(" mIsPauseByBtn ").append(pausedByButton);
        return sb.toString();
    }

    public boolean isAutoEnabled() {
        return true;
    }
}
