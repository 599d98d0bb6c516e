package unnamed;

import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;

/**
 * The unread badge; it is the unread count TalkManager keeps, so a refresh recounts that.
 */
public class BadgeManager {

    private static final BadgeManager instance = new BadgeManager();

    public static BadgeManager getInstance() {
        return instance;
    }

    public void refresh() {
        TalkManager.getInstance().refreshUnread();
    }
}
