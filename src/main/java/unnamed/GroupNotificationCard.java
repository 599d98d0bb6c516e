package unnamed;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 圈子信息卡片
 */

public class GroupNotificationCard extends TimedListLoader {

    {
        lastReadStore = new PrefBoolean(WaApplication.appContext,
                "group_notification_card_last_read_time_" + model.mType, 2, 0l);
        lastUpdateStore = new PrefBoolean(WaApplication.appContext,
                "group_notification_card_last_update_time_" + model.mType, 2, 0l);
        unreadStore = new PrefBoolean(WaApplication.appContext,
                "group_notification_card_unread_num_" + model.mType, 1, 0);
    }

    private PrefBoolean lastReadStore;
    private PrefBoolean lastUpdateStore;
    private PrefBoolean unreadStore;
    private int baseUnread = 0;

    @Override
    protected UniqueItem parseItem(JSONObject obj) {
        return parseMessage(obj);
    }

    @Override
    protected void onEntryLoaded(UniqueItem item) {
        onMessage((NotificationItem) item);
    }


    public GroupNotificationCard(WaTalkModel model) {
        super(model);

        flushPending();

        TalkManager.getInstance().dispatch(model.mType, new NotificationListener() {
            @Override
            public void onNotifications(ArrayList<NotificationItem> its) {
                GroupNotificationCard.this.addItems(its);
                GroupNotificationCard.this.onDataChanged();
            }
        });
    }

    @Override
    protected void fetchLatest(ResultCallback2 callback) {
        callback.onResult(null);
    }

    @Override
    protected void onLoadFinished() {
        if (listener != null) listener.onItemsChanged(getSortedItems());
    }

    /** The user's notifications of this card's kinds, made up to time. */
    @Override
    protected void fetchBefore(long time, final ResultCallback2 callback) {
        String url = "https://api.service.example/note_center/user/notification/list?uid=" + AppPrefs.getUid()
                + "&card_type=" + model.mType + "&before=" + time;
        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                JSONObject object = StringUtils.parseObject(s);
                JSONArray list = e != null || object == null ? null : object.optJSONArray("result");
                ArrayList<NotificationItem> items = new ArrayList<>();
                for (int i = 0; list != null && i < list.length(); i++) {
                    NotificationItem item = parseMessage(list.optJSONObject(i));
                    if (item != null) items.add(item);
                }
                // The list holds the notifications that the stored unread count was made of.
                if (list != null) baseUnread = 0;
                callback.onResult(items);
            }
        });
    }

    private void flushPending() {
        long lastupdate = lastUpdateStore.getLong();
        if (lastupdate == 0) return;
        model.mLastUpdateTime = lastupdate;
        model.mLastReadTime = lastReadStore.getLong();
        model.mUnReadNum = unreadStore.getInt();
        baseUnread = model.mUnReadNum;
        model.changeModel();

        TalkManager.getInstance().addUnread(model.mUnReadNum);
    }

    @Override
    protected void onDataChanged() {
        if (getSortedItems().isEmpty()) return;

        NotificationItem item = (NotificationItem) items.get(items.size() - 1);
        model.mLastUpdateTime = item.getTime();
        lastUpdateStore.set(item.getTime());

        if (listener!=null && listener.isVisible()) {
            model.mUnReadNum = 0;
            model.mLastReadTime = item.getTime();
        } else {
            int unread = countUnreadBefore(model.mLastReadTime)+baseUnread;
            TalkManager.getInstance().addUnread(unread - model.mUnReadNum);
            model.mUnReadNum = unread;
        }

        unreadStore.set(model.mUnReadNum);

        model.changeModel();
    }

    @Override
    public void markAllRead() {
        lastReadStore.set(lastUpdateStore.getLong());
        unreadStore.set(0);
        baseUnread = 0;
        super.markAllRead();
    }


    protected void onMessage(NotificationItem item) {

    }

    protected NotificationItem parseMessage(JSONObject object) {
        NotificationItem item = JsonMapper.fromJson(NotificationItem.class, object);
        if (item != null) item.parseModel();
        return item;
    }
}
