package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

/**
 * The payload of a group notification: the line that says what happened, and the text of the
 * post or request it is about.
 */
public interface NotificationData {

    String getSummary();

    String getListItemSummary();
}
