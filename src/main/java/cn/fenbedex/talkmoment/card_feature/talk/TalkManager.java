package cn.fenbedex.talkmoment.card_feature.talk;

import android.content.Context;
import android.util.SparseArray;

import cn.fenbedex.corelib.core.DataCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityRouter;
import unnamed.ChatView;
import unnamed.NotificationListener;
import unnamed.TimedListLoader;
import unnamed.UserManager;

/**
 * The message centre: the private and group rooms (through a TalkDispatcher, made once a user is
 * logged in), the fixed mention and group-notification rows, the unread total, and the way into
 * a room's ChatView.
 */
public class TalkManager {

    private static final TalkManager instance = new TalkManager();

    /** The fixed rows above the room list: type and title. */
    private static final int[] SYSTEM_TYPES = {1, 6, 7, 8, 9};
    private static final String[] SYSTEM_NAMES = {"提到我的", "新成员", "投稿", "赞", "评论"};

    private TalkDispatcher dispatcher;
    private TalkCardListener callback;
    private ArrayList<WaTalkModel> systemModels;
    private final SparseArray<NotificationListener> notificationListeners = new SparseArray<>();
    private JSONObject extraJson;
    private int notificationUnread;
    private int unreadCount;

    public static TalkManager getInstance() {
        return instance;
    }

    /** After a login: the rooms of the user are loaded, or fetched again. */
    public void init() {
        if (dispatcher == null) {
            getTalkModelStore();
        } else {
            dispatcher.fetchPrivateRooms(true);
            dispatcher.fetchExpertRooms(true);
        }
    }

    /** The room store; null while no user is logged in. */
    public TalkDispatcher getTalkModelStore() {
        if (dispatcher == null && UserManager.getInstance().isLogined()) {
            dispatcher = new TalkDispatcher();
            if (callback != null) {
                dispatcher.setListener(callback);
            }
        }
        return dispatcher;
    }

    public void setCallback(TalkCardListener callback) {
        this.callback = callback;
    }

    /** The socket is connected again: the rooms fetch what they missed. */
    public void release() {
        if (dispatcher != null) {
            dispatcher.onConnected();
        }
    }

    /** On leaving the app: the rooms, listeners and counts are dropped. */
    public void reset() {
        if (dispatcher != null) {
            dispatcher.destroy();
            dispatcher = null;
        }
        if (systemModels != null) {
            for (WaTalkModel model : systemModels) {
                model.clearListener();
            }
            systemModels = null;
        }
        callback = null;
        notificationListeners.clear();
        extraJson = null;
        notificationUnread = 0;
        unreadCount = 0;
    }

    /** The mention and group-notification rows, made once. */
    public ArrayList<WaTalkModel> getSystemModels() {
        if (systemModels == null) {
            systemModels = new ArrayList<>();
            for (int i = 0; i < SYSTEM_TYPES.length; i++) {
                WaTalkModel model = new WaTalkModel();
                model.mType = SYSTEM_TYPES[i];
                model.mRoomId = "system_" + SYSTEM_TYPES[i];
                model.mName = SYSTEM_NAMES[i];
                systemModels.add(model);
                model.initHelper();
            }
            refreshUnread();
        }
        return systemModels;
    }

    /** Registers who hears the group notifications of a type (6 to 9). */
    public void dispatch(int type, NotificationListener listener) {
        notificationListeners.put(type, listener);
    }

    public void addUnread(int delta) {
        notificationUnread = Math.max(0, notificationUnread + delta);
        updateUnread();
    }

    /** Counts the unread entries of the rooms and the notification rows again. */
    public void refreshUnread() {
        if (systemModels != null) {
            int sum = 0;
            for (WaTalkModel model : systemModels) {
                sum += model.mUnReadNum;
            }
            notificationUnread = sum;
        }
        updateUnread();
    }

    private void updateUnread() {
        unreadCount = notificationUnread + (dispatcher == null ? 0 : dispatcher.getUnreadCount());
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /** A room got a new entry: it joins the room list, or moves up in it. */
    public void addTalkModel(WaTalkModel model) {
        if (model.mType != 3 && model.mType != 5) {
            refreshUnread();
            return;
        }
        TalkDispatcher store = getTalkModelStore();
        if (store == null) {
            return;
        }
        if (store.findRoom(model.mRoomId) == null) {
            store.addRoom(model);
        } else {
            store.updateRoom(model);
        }
    }

    /** The room behind a group's discussion, by its stored id. */
    public void fetchRoomInfo(final long dbId, final ResultCallback2 callback) {
        if (dispatcher != null) {
            for (WaTalkModel model : dispatcher.getSortedRooms()) {
                if (model.getDbId() == dbId) {
                    callback.onResult(model);
                    return;
                }
            }
        }
        WaTalkModel.queryById(dbId, new ResultCallback2<WaTalkModel>() {
            @Override
            public void onResult(WaTalkModel model) {
                if (model != null) {
                    model.initHelper();
                }
                callback.onResult(model);
            }
        });
    }

    /** Data the next ChatView sends on its own once it has loaded (a prize to show the NPC). */
    public void setExtraJson(JSONObject json) {
        extraJson = json;
    }

    public JSONObject getExtraJson() {
        return extraJson;
    }

    /** The private room of the current user and uid: "private_" and both uids, the smaller first. */
    private static String privateRoomId(long uid) {
        long self = UserManager.getInstance().getUserId();
        return "private_" + Math.min(self, uid) + "_" + Math.max(self, uid);
    }

    public void openPrivateChat(Context context, long uid, String name, String avatar) {
        openPrivateChat(context, uid, name, avatar, null);
    }

    /** Opens the chat with uid; closing it runs the given callback. */
    public void fetchOrOpenPrivateChat(Context context, long uid, String name, String avatar,
                                       ActivityRouter.Callback callback) {
        openPrivateChat(context, uid, name, avatar, callback);
    }

    private void openPrivateChat(final Context context, long uid, String name, String avatar,
                                 final ActivityRouter.Route route) {
        final String roomId = privateRoomId(uid);
        final WaTalkModel model = new WaTalkModel();
        model.mRoomId = roomId;
        model.mType = 3;
        model.mName = name;
        model.mAvatar = avatar;
        model.mHost = String.valueOf(uid);
        JSONArray members = new JSONArray();
        members.put(uid);
        members.put(UserManager.getInstance().getUserId());
        model.mMembers = members.toString();
        model.mCreateTime = System.currentTimeMillis();
        openRoom(context, model, route);
    }

    /** Opens a group room (type 5); the group id is kept so the chat can open the group. */
    public void openGroupChat(Context context, String room, long hostUid, String name, String group,
                              List<String> avatars, String members) {
        WaTalkModel model = new WaTalkModel();
        model.mRoomId = room;
        model.mType = 5;
        model.mHost = String.valueOf(hostUid);
        model.mName = name;
        model.mAvatar = new JSONArray(avatars).toString();
        model.mMembers = members;
        model.mJoined = true;
        model.mCreateTime = System.currentTimeMillis();
        try {
            JSONObject extra = new JSONObject();
            extra.put("group", group);
            model.mExtraData = extra.toString();
        } catch (JSONException e) {
            // the room opens without its group
        }
        openRoom(context, model, null);
    }

    /** Opens a room of the list. */
    public void openChat(Context context, WaTalkModel model) {
        openRoom(context, model, null);
    }

    /**
     * A known room is opened as it is; a new one joins the list first (and is stored), or, with
     * no logged-in user, opens on its own.
     */
    private void openRoom(final Context context, final WaTalkModel model, final ActivityRouter.Route route) {
        TalkDispatcher store = getTalkModelStore();
        WaTalkModel known = store == null ? null : store.findRoom(model.mRoomId);
        if (known != null) {
            show(context, known, route);
            return;
        }
        WaTalkModel.queryTalkRoom(model.mRoomId, new ResultCallback2<WaTalkModel>() {
            @Override
            public void onResult(WaTalkModel stored) {
                WaTalkModel room = model;
                if (stored != null) {
                    stored.mName = model.mName != null ? model.mName : stored.mName;
                    stored.mAvatar = model.mAvatar != null ? model.mAvatar : stored.mAvatar;
                    room = stored;
                }
                room.initHelper();
                TalkDispatcher store = getTalkModelStore();
                if (store != null) {
                    store.addRoom(room);
                }
                show(context, room, route);
            }
        });
    }

    private void show(Context context, WaTalkModel model, ActivityRouter.Route route) {
        ChatView view = new ChatView(context, model);
        AppController.getInstance().showPage(view, route != null ? route : view.getChatViewCallback());
    }

    /**
     * Deletes the stored messages of the room and empties it; the callback gets the room id once
     * they are gone.
     */
    public void deleteHistory(final WaTalkModel model, final DataCallback<String> callback) {
        TimedListLoader provider = model.getProvider();
        provider.getCachedMessages().clear();
        model.mLastMessage = "";
        model.mUnReadNum = 0;
        model.mLastReadTime = System.currentTimeMillis();
        model.changeModel();
        deleteStoredMessages(model.mRoomId, System.currentTimeMillis() + 1, callback);
        refreshUnread();
    }

    private void deleteStoredMessages(final String roomId, long before, final DataCallback<String> callback) {
        WaLabChatModel.queryHistory(roomId, before, new ResultCallback2<List>() {
            @Override
            public void onResult(List rows) {
                if (rows == null || rows.isEmpty()) {
                    callback.onData(roomId);
                    return;
                }
                for (Object row : rows) {
                    WaLabChatModel.delete((WaLabChatModel) row);
                }
                deleteStoredMessages(roomId, System.currentTimeMillis() + 1, callback);
            }
        });
    }
}
