/*
 * Keeps the in-memory list of private and expert chat rooms behind the talk card and pushes
 * changes to a TalkCardListener. On construction it loads the stored rooms, drops the system room
 * types, then refreshes private and expert rooms over HTTP. That refresh inserts unknown rooms and
 * updates the name, avatar and related fields of stored ones. It also listens for socket "message"
 * events, routing the first message of each to its room and fetching the room first when it is
 * unknown, and forwards "message_ack" events to LabManager. Per-kind loading flags and handler
 * tokens limit each refresh to one request at a time, plus one delayed retry when started with
 * retry set.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.SoundPlayer;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;
import cn.fenbedex.talkmoment.lab.LabManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BadgeManager;
import unnamed.EventBus;
import unnamed.HttpClient;
import unnamed.Logger2;
import unnamed.StringUtils;
import unnamed.TimedListLoader;
import unnamed.UserInfo;
import unnamed.UserManager;
import unnamed.WorkHandler;

public class TalkDispatcher {
    /**
     * Set by setListener and cleared by destroy. Most paths check it for null, since room loads
     * and fetches can finish before any listener is set.
     */
    private TalkCardListener listener;
    private boolean initialized = false;
    /**
     * Set when a private-room request starts and cleared first thing in its response, so a second
     * fetchPrivateRooms made while one is in flight returns at once.
     */
    private boolean privateRoomsLoading = false;
    private boolean expertRoomsLoading = false;
    /**
     * Replaced wholesale by the stored list in loadAllRooms. Methods iterate copies of it, so
     * changes made during a loop do not disturb the iteration.
     */
    private ArrayList<WaTalkModel> rooms = new ArrayList<>();
    private WorkHandler dispatchHandler;
    /**
     * These tokens tag the delayed retries on the shared dispatch handler, so each kind's pending
     * retry can be removed without touching the other's.
     */
    private static final Object PRIVATE_RETRY_TOKEN = new Object();
    private static final Object EXPERT_RETRY_TOKEN = new Object();

    public TalkDispatcher() {
        loadAllRooms();

        dispatchHandler = new WorkHandler("talk_dispatch");
        LabManager.getInstance().addUntrackedListener("message", new EventBus.EventCallback() {
            @Override
            public void onEvent(Object... args) {
                // The timestamp is saved before any parsing, so it is updated even for messages
                // that handleMessage then ignores.
                LabManager.getInstance().saveTimestamp();

                Object in = args[0];
                handleMessage(in);
            }
        });

        LabManager.getInstance().addUntrackedListener("message_ack", new EventBus.EventCallback() {
            @Override
            public void onEvent(Object... args) {
                JSONObject obj = (JSONObject) args[0];
                // optLong gives 0 and optDouble NaN for missing keys, so the ack is still
                // forwarded when fields are absent.
                long time = obj.optLong("time");
                long msgId = obj.optLong("msg_id");
                double position = obj.optDouble("position");
                LabManager.getInstance().onMessageAcked(time, msgId, position);
            }
        });
    }

    public void destroy() {
        // Detaches every room's listener and drops the card listener; the rooms stay in the list.
        for (WaTalkModel model : new ArrayList<>(rooms)) {
            model.clearListener();
        }
        listener = null;
    }

    private void handleMessage(final Object in) {
        String otherId = LabManager.parseRoomId(in);
        // Only room ids starting with private or expert are handled. Empty or other ids are
        // dropped before the messages are parsed.
        if (StringUtils.isEmpty(otherId) || (!otherId.startsWith("private") && !otherId.startsWith("expert"))) {
            return;
        }

        final ArrayList messages = LabManager.parseMessages(in);
        // Only the first parsed message is delivered, both here and in the fetch path below.
        if (messages.isEmpty()) return;

        final WaTalkModel model = findRoom(otherId);
        if (model == null) {
            // Unknown room, so it is fetched. For a private_ id, fetchRoom ignores this callback
            // and adds the room itself with in as extra, which delivers the first message. For an
            // expert_ id it hands the model to this callback.
            fetchRoom(otherId, new ResultCallback2<WaTalkModel>() {
                @Override
                public void onResult(WaTalkModel result1) {
                    final WaTalkModel model = result1;
                    WaTalkModel.queryTalkRoom(result1.mRoomId, new ResultCallback2<WaTalkModel>() {
                        @Override
                        public void onResult(WaTalkModel finalModel) {
                            // A stored room already exists for this id, so nothing is added. The
                            // callback only creates expert rooms missing from storage, typing them
                            // 5 and calling initHelper before addRoom so the message has a
                            // provider to go to.
                            if (finalModel != null) {
                                return;
                            }

                            if (model.mRoomId.startsWith("expert")) {
                                model.mType = 5;
                                model.initHelper();
                                addRoom(model);
                                model.getProvider().add2((Object) messages.get(0));
                            }
                        }
                    });
                }
            }, in);
        } else {
            model.getProvider().add2(messages.get(0));
        }

        // The badge refresh and the notification sound run right away, even while an unknown room
        // is still being fetched.
        BadgeManager.getInstance().refresh();

        AppController.getInstance().postTask(new DelayedTask() {
            @Override
            public void execute() {
                // Any Error thrown while playing the sound or vibrating is swallowed inside the
                // task.
                try {
                    SoundPlayer.getInstance().playSoundOrVibrate(AppController.getInstance().getContext(), 100L, null);
                } catch (Error e) {

                }
            }
        });
    }

    /**
     * Fetches one room by id over HTTP; ids with neither the private_ nor the expert_ prefix do
     * nothing. Failed requests, a non-zero err_no, a null result and JSON errors all end silently,
     * so callback may never run. The private branch never uses callback and always adds the room
     * with extra. The expert branch passes the model to callback when one is given and otherwise
     * adds it.
     */
    public void fetchRoom(String roomId, final ResultCallback2<WaTalkModel> callback, final Object extra) {
        final String finalRoomId = roomId;
        if (roomId.startsWith("private_")) {
            String url = "https://chatbot.api.service.example/arena/room/private/by/room?room=" + roomId;
            HttpClient.get(url, new HttpClient.HttpCallback() {
                @Override
                public void onResponse(Exception error, String result) {
                    if (error != null || result == null) {
                        return;
                    }

                    try {
                        JSONObject resultObj = new JSONObject(result);
                        if (resultObj.getInt("err_no") != 0 || resultObj.isNull("result")) {
                            return;
                        }

                        JSONObject item = resultObj.getJSONObject("result");
                        final WaTalkModel model = new WaTalkModel();
                        parseRoom(item, model);

                        // Name or avatar missing: load the other user's profile before adding the room
                        if (finalRoomId.startsWith("private") && StringUtils.anyEmpty(new String[]{model.mAvatar, model.mName})) {
                            UserManager.getInstance().subscribeBotMessages(
                                    WaApplication.appContext,
                                    model.getOtherUserId(),
                                    this,
                                    new UserManager.BotMessageListener() {
                                        @Override
                                        public void onMessage(UserInfo info) {
                                            // The name and avatar are set before addPrivateRoom,
                                            // so the room is inserted with them.
                                            model.mName = info.getName();
                                            model.mAvatar = info.getAvatar();
                                            model.changeModel();
                                            addPrivateRoom(model, extra);
                                        }
                                    },
                                    true
                            );
                        } else {
                            addPrivateRoom(model, extra);
                        }
                    } catch (JSONException ignored) {

                    }
                }
            });
        } else if (roomId.startsWith("expert_")) {
            String url = "https://chatbot.api.service.example/arena/room/expert/get?uid=" + AppPrefs.getUid() + "&room=" + roomId;
            HttpClient.get(url, new HttpClient.HttpCallback() {
                @Override
                public void onResponse(Exception error, String result) {
                    if (error != null || result == null) {
                        return;
                    }

                    try {
                        JSONObject resultObj = new JSONObject(result);
                        if (resultObj.getInt("err_no") != 0 || resultObj.isNull("result")) {
                            return;
                        }

                        JSONObject item = resultObj.getJSONObject("result");
                        WaTalkModel model = new WaTalkModel();
                        parseRoom(item, model);
                        // The raw room JSON is kept as extra data, as fetchExpertRooms also does.
                        model.mExtraData = item.toString();

                        if (callback != null) {
                            // The requested id overrides whatever parseRoom read from room or id,
                            // so the caller gets back the id it asked for.
                            model.mRoomId = finalRoomId;
                            callback.onResult(model);
                        } else {
                            addExpertRoom(model);
                        }
                    } catch (JSONException ignored) {}
                }
            });
        }
    }

    /**
     * A non-null listener is required when rooms is non-empty, because it is sent the sorted list
     * at once rather than waiting for the next change.
     */
    public void setListener(TalkCardListener listener) {
        this.listener = listener;
        if (!rooms.isEmpty()) {
            this.listener.setTalkModels(getSortedRooms());
        }
    }

    /**
     * A null result leaves everything untouched and starts no network refresh. A non-empty result
     * replaces rooms, initialises each helper and removes the system types before the sorted list
     * goes to the listener; an empty result sends the current list unchanged. Both non-null cases
     * then refresh private and expert rooms with retry set.
     */
    private void loadAllRooms() {
        WaTalkModel.queryAllTalkRoom(new ResultCallback2<List>() {
            @Override
            public void onResult(List result) {
                if (result == null) {
                    return;
                }

                if (!result.isEmpty()) {
                    rooms = (ArrayList<WaTalkModel>) result;
                    for (WaTalkModel item : new ArrayList<>(rooms)) {
                        item.initHelper();
                    }
                    removeSystemRooms();

                    if (listener != null) {
                        listener.setTalkModels(getSortedRooms());
                    }
                } else if (listener != null) {
                    listener.setTalkModels(rooms);
                }

                fetchPrivateRooms(true);
                fetchExpertRooms(true);

                TalkManager.getInstance().refreshUnread();
            }
        });
    }

    /**
     * Removes types 0, 1, 2, 6, 7, 8 and 9, so after loading only other types remain, including 3
     * and 5, which are given to private and expert rooms.
     */
    private void removeSystemRooms() {
        for (WaTalkModel item : new ArrayList<>(rooms)) {
            if (item.mType == 0
                    || item.mType == 1
                    || item.mType == 2
                    || item.mType == 9
                    || item.mType == 8
                    || item.mType == 6
                    || item.mType == 7) {
                rooms.remove(item);
            }
        }
    }

    public void removeRoom(WaTalkModel model) {
        // Looks the room up by object first, then by mRoomId, so a different instance with the
        // same id still removes the listed one. The storage row is deleted only when the model has
        // a database id other than -1.
        boolean ok;
        if (rooms.contains(model)) {
            ok = rooms.remove(model);
        } else {
            model = findRoom(model.mRoomId);
            ok = model != null && rooms.remove(model);
        }

        if (ok) {
            if (model.getDbId() != -1L) {
                WaTalkModel.delete(model);
            }

            // Requires a listener to be set when a removal succeeds.
            listener.removeTalkModel(model);
        }
    }

    /**
     * Requires a logged-in user and a live app context. The loading flag lets only one request run
     * at a time; a call made meanwhile is dropped, not queued.
     */
    public void fetchPrivateRooms(final boolean retry) {
        final Context dest = AppController.getInstance().getContext();
        final long userId = UserManager.getInstance().getUserId();
        if (!UserManager.getInstance().isLogined() || dest == null) {
            return;
        }

        if (privateRoomsLoading) {
            return;
        }

        privateRoomsLoading = true;
        String url = "https://chatbot.api.service.example/arena/room/private/list/by/user?uid=" + String.valueOf(userId) + "&version=005";
        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onResponse(Exception error, String result) {
                privateRoomsLoading = false;

                // Retry after a short delay when the request failed
                if (error != null || result == null) {
                    // Network failures retry once after 500 ms when retry is set. A server-side
                    // err_no does not retry.
                    if (retry) {
                        dispatchHandler.getHandler().postAtTime(new Runnable() {
                            @Override
                            public void run() {
                                fetchPrivateRooms(false);
                            }
                        }, PRIVATE_RETRY_TOKEN, SystemClock.uptimeMillis() + 500L);
                    }
                    return;
                }

                // dispatchHandler is shared, so only this request's pending retry is cancelled.
                dispatchHandler.getHandler().removeCallbacksAndMessages(PRIVATE_RETRY_TOKEN);
                try {
                    JSONObject resultObj = new JSONObject(result);
                    if (resultObj.getInt("err_no") != 0) {
                        return;
                    }

                    JSONArray items = resultObj.getJSONArray("result");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        final WaTalkModel model = new WaTalkModel();
                        parseRoom(item, model);

                        // Each room is checked against storage. A new id goes through
                        // addPrivateRoom; a stored one only refreshes the name and avatar of the
                        // matching in-memory room, and is skipped if the list does not hold it.
                        WaTalkModel.queryTalkRoom(model.mRoomId, new ResultCallback2<WaTalkModel>() {
                            @Override
                            public void onResult(WaTalkModel result1) {
                                if (result1 == null) {
                                   addPrivateRoom(model);
                                } else {
                                    WaTalkModel res = findRoom(model.mRoomId);
                                    if (res == null) {
                                        return;
                                    }
                                    res.mName = model.mName;
                                    res.mAvatar = model.mAvatar;
                                    res.changeModel();
                                }
                            }
                        });
                    }
                } catch (JSONException ignored) {}
            }
        });
    }

    /**
     * Same flow as fetchPrivateRooms but for joined expert rooms. It checks only login, not the
     * context, and logs when it drops a call because one is already loading.
     */
    public void fetchExpertRooms(final boolean retry) {
        final Context context = AppController.getInstance().getContext();
        final long userId = UserManager.getInstance().getUserId();
        if (!UserManager.getInstance().isLogined()) {
            return;
        }

        if (expertRoomsLoading) {
            Logger2.debug("TALK_DISPATCH", "returned1");
            return;
        }

        expertRoomsLoading = true;
        // The user id is sent as both uid and other_uid.
        String url = "https://chatbot.api.service.example/arena/room/expert/user/joined/list?uid=" + userId + "&other_uid=" + userId;
        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onResponse(Exception error, String result) {
                expertRoomsLoading = false;

                // Retry after a short delay when the request failed
                if (error != null || result == null) {
                    if (retry) {
                        dispatchHandler.getHandler().postAtTime(new Runnable() {
                            @Override
                            public void run() {
                                fetchExpertRooms(false);
                            }
                        }, EXPERT_RETRY_TOKEN, SystemClock.uptimeMillis() + 500L);
                    }

                    return;
                }

                dispatchHandler.getHandler().removeCallbacksAndMessages(EXPERT_RETRY_TOKEN);
                try {
                    JSONObject resultObj = new JSONObject(result);
                    if (resultObj.getInt("err_no") != 0) {
                        return;
                    }

                    JSONArray items = resultObj.getJSONArray("result");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        final WaTalkModel model = new WaTalkModel();
                        parseRoom(item, model);
                        model.mExtraData = item.toString();

                        // For a room already stored, host, name, avatar, members and raw extra
                        // data are copied onto the in-memory instance before changeModel. A new id
                        // goes through addExpertRoom.
                        WaTalkModel.queryTalkRoom(model.mRoomId, new ResultCallback2<WaTalkModel>() {
                            @Override
                            public void onResult(WaTalkModel result1) {
                                if (result1 == null) {
                                    addExpertRoom(model);
                                } else {
                                    WaTalkModel res = findRoom(model.mRoomId);
                                    if (res == null) {
                                        return;
                                    }

                                    res.mHost = model.mHost;
                                    res.mName = model.mName;
                                    res.mAvatar = model.mAvatar;
                                    res.mMembers = model.mMembers;
                                    res.mExtraData = model.mExtraData;
                                    res.changeModel();
                                }
                            }
                        });
                    }
                } catch (JSONException ignored) {}
            }
        });
    }

    /**
     * Types the model as 3 before validating, then adds it only when its id is non-empty, not yet
     * listed and starts with private. initHelper runs before addRoom, so the room is stored and
     * shown with its helper ready. A failed check returns quietly.
     */
    private void addPrivateRoom(WaTalkModel model) {
        model.mType = 3;
        if (StringUtils.isEmpty(model.mRoomId)) {
            return;
        }
        WaTalkModel res = findRoom(model.mRoomId);
        if (res != null) {
            return;
        }
        if (!model.mRoomId.startsWith("private")) {
            return;
        }

        model.initHelper();
        addRoom(model);
    }

    /** Adds the room and delivers the first message parsed from the raw payload extra to it. */
    private void addPrivateRoom(WaTalkModel model, Object extra) {
        addPrivateRoom(model);

        // The provider may be null because the call above can return before initHelper runs, so
        // the message is delivered only when a provider exists.
        TimedListLoader provider = model.getProvider();
        if (extra != null && provider != null) {
            ArrayList messages = LabManager.parseMessages(extra);
            if (!messages.isEmpty()) {
                provider.add2((Object) messages.get(0));
            }
        }
    }

    /**
     * Mirrors addPrivateRoom(model) for expert ids, with type 5.
     */
    private void addExpertRoom(WaTalkModel model) {
        model.mType = 5;
        if (StringUtils.isEmpty(model.mRoomId)) {
            return;
        }
        WaTalkModel res = findRoom(model.mRoomId);
        if (res != null) {
            return;
        }

        if (!model.mRoomId.startsWith("expert")) {
            return;
        }

        model.initHelper();
        addRoom(model);
    }

    /**
     * Duplicates by mRoomId are ignored. Otherwise the model is written to storage through
     * insertFetchAndKeepTransient, appended to rooms, unread counts are refreshed and the listener
     * is told to insert it.
     */
    public void addRoom(WaTalkModel model) {
        WaTalkModel res = findRoom(model.mRoomId);
        if (res != null) {
            return;
        }
        WaTalkModel.insertFetchAndKeepTransient(model);
        rooms.add(model);
        getSortedRooms();

        TalkManager.getInstance().refreshUnread();
        if (listener != null) {
            listener.insertTalkModel(model);
        }
    }

    /**
     * Sums mUnReadNum over every room except type 0. Example: rooms of type 3 with 2 unread, type
     * 5 with 4 and type 0 with 7 give 6.
     */
    public int getUnreadCount() {
        int num = 0;
        for (WaTalkModel item : new ArrayList<>(rooms)) {
            if (item.mType != 0) {
                num += item.mUnReadNum;
            }
        }
        return num;
    }

    /**
     * Acts only on a model already in rooms, matched by contains, and reuses insertTalkModel to
     * pass the refreshed room to the listener.
     */
    public void updateRoom(WaTalkModel model) {
        if (model == null) {
            return;
        }
        if (!rooms.contains(model)) {
            return;
        }

        getSortedRooms();
        TalkManager.getInstance().refreshUnread();
        if (listener != null) {
            listener.insertTalkModel(model);
        }
    }

    /**
     * Sorts a copy, leaving rooms in insertion order.
     */
    public ArrayList<WaTalkModel> getSortedRooms() {
        ArrayList<WaTalkModel> sortedRooms = new ArrayList<>(rooms);
        // Pinned rooms first, then the most recently updated
        Collections.sort(sortedRooms, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareRooms((WaTalkModel) o1, (WaTalkModel) o2);
            }

            public int compareRooms(WaTalkModel o1, WaTalkModel o2) {
                int ret = 0;
                // Pinned rooms come first; rooms with the same mIsTop are ordered by larger
                // mLastUpdateTime first. Example: pinned A updated at 100, unpinned B at 300 and
                // unpinned C at 200 sort as A, B, C.
                if (o1.mIsTop != o2.mIsTop) {
                    ret = o1.mIsTop ? -1 : 1;
                } else {
                    ret = Long.compare(o2.mLastUpdateTime, o1.mLastUpdateTime);
                }

                return ret;
            }
        });

        // Drops only the first type-0 room found, then stops.
        for (WaTalkModel item : new ArrayList<>(sortedRooms)) {
            if (item.mType == 0) {
                sortedRooms.remove(item);
                break;
            }
        }

        return sortedRooms;
    }

    /**
     * Fills model from one server room object and returns that same model, so the result is never
     * null. The id comes from room, falling back to id.
     */
    @Nullable
    public WaTalkModel parseRoom(JSONObject obj, WaTalkModel model) {
        model.mRoomId = obj.optString("room");
        if (StringUtils.isEmpty(model.mRoomId)) {
            model.mRoomId = obj.optString("id");
        }

        // host may be a number or an object. A number is used directly; for an object the parsed
        // user id wins; a missing host gives -1, stored as the string "-1".
        long hostId = obj.optLong("host", -1L);
        JSONObject hostObj = obj.optJSONObject("host");
        WaUserInfoModel hostInfo = null;
        if (hostObj != null) {
            hostInfo = JsonMapper.parse(WaUserInfoModel.class, hostObj);
            if (hostInfo != null) {
                hostId = hostInfo.getUserId();
            }
        }
        model.mHost = hostId + "";

        JSONArray membersObj = obj.optJSONArray("members");
        List<WaUserInfoModel> members = new ArrayList<>();
        // Member objects are reduced to a JSON array of their user ids. An array of plain values,
        // or an empty array, is stored as is. With no members key, mMembers keeps its previous
        // value.
        if (membersObj != null && membersObj.length() > 0) {
            if (membersObj.opt(0) instanceof JSONObject) {
                JSONArray memberIds = new JSONArray();
                for (int i = 0; i < membersObj.length(); i++) {
                    WaUserInfoModel member = JsonMapper.parse(WaUserInfoModel.class, membersObj.optJSONObject(i));
                    members.add(member);
                    memberIds.put(member.getUserId());
                }

                model.mMembers = memberIds.toString();
            } else {
                model.mMembers = membersObj.toString();
            }
        } else if (membersObj != null) {
            model.mMembers = membersObj.toString();
        }

        // Name and avatar are read here only when the model has no name yet.
        if (model.mName == null) {
            model.mName = obj.optString("name");
            model.mAvatar = obj.optString("avatar");
        }

        // Expert rooms without an avatar show the host's and members' avatars
        if (StringUtils.isBlank(model.mAvatar) && model.mRoomId.startsWith("expert_")) {
            // Example: an expert_ room whose host avatar is h and whose members' avatars are m1
            // and m2 gets mAvatar as the JSON array string ["h","m1","m2"].
            JSONArray avatars = new JSONArray();
            if (hostInfo != null) {
                avatars.put(hostInfo.getAvatar());
            }

            if (members.size() > 0) {
                for (WaUserInfoModel member : members) {
                    avatars.put(member.getAvatar());
                }
            }
            model.mAvatar = avatars.toString();
        }

        // An other object overrides the name, avatar and members with the other user's data.
        // Members become the other uid as a string followed by the current user id as a number, so
        // other uid 7 and own id 42 give ["7",42].
        if (!obj.isNull("other")) {
            JSONObject otherInfo = obj.optJSONObject("other");
            model.mName = otherInfo.optString("name");
            model.mAvatar = otherInfo.optString("avatar");

            JSONArray members1 = new JSONArray();
            members1.put(otherInfo.optString("uid"));
            members1.put(UserManager.getInstance().getUserId());
            model.mMembers = members1.toString();
        }

        model.mDesc = obj.optString("desc");
        model.mCreateTime = obj.optLong("created_at");
        return model;
    }

    /**
     * Linear search over a copy of rooms; roomId must be non-null because equals is called on it.
     */
    public WaTalkModel findRoom(final String roomId) {
        for (WaTalkModel item : new ArrayList<>(rooms)) {
            if (roomId.equals(item.mRoomId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * On socket connect, both room lists are refreshed without retry, then each room gets its own
     * connect notice.
     */
    public void onConnected() {
        fetchPrivateRooms(false);
        fetchExpertRooms(false);

        for (WaTalkModel item : new ArrayList<>(rooms)) {
            item.onSocketConnect();
        }
    }
}
