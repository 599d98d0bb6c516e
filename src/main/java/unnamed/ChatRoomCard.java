package unnamed;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.lab.LabManager;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天室的卡片，包括吧圈子
 */

public class ChatRoomCard extends TimedListLoader {

    @Override
    protected UniqueItem parseItem(JSONObject obj) {
        return parseChatModel(obj);
    }

    @Override
    protected void onEntryLoaded(UniqueItem item) {
        onChatModelLoaded((WaLabChatModel) item);
    }

    public ChatRoomCard(WaTalkModel model) {
        super(model);
    }

    @Override
    protected void fetchLatest(final ResultCallback2 callback) {
        WaLabChatModel.queryUnreadAndHistory(model.mRoomId, model.mLastReadTime, new ResultCallback2<List>() {
            @Override
            public void onResult(List data) {
                if (data == null) {
                    callback.onResult(null);
                } else {
                    callback.onResult((ArrayList) data);
                }
            }
        });
    }

    @Override
    protected void onLoadFinished() {
        if (listener != null) listener.onItemsChanged(getSortedItems());
    }

    @Override
    protected void fetchBefore(long time, final ResultCallback2 callback) {
        if (time <= model.mLastUpdateTime) {
            callback.onResult(new ArrayList<>());
            return;
        }
        String url = null;
        if (model.mType == 5) {
            url = "https://chatbot.api.example/arena/room/expert/message/list/by/created_at";
        } else {
            url = "https://chatbot.api.example/arena/room/private/message?version=004";
        }
        try {
            JSONObject jdata = new JSONObject();
            jdata.put("room", model.mRoomId);
            jdata.put("start_created_at", time - 1);
            jdata.put("limit", 50);
            jdata.put("uid", AppPrefs.getUid());
            HttpClient.postJson(url, jdata.toString(), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception e, String result) {
                    boolean hasResult = false;
                    if (e == null && result != null) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            if (obj.getInt("err_no") == 0) {
                                JSONObject resultObj = obj.getJSONObject("result");
                                JSONArray data = resultObj.getJSONArray("history_list");
                                ArrayList<WaLabChatModel> items = new ArrayList<>();
                                for (int i = 0; i < data.length(); i++) {
                                    String one = data.getString(i);
                                    WaLabChatModel item = ChatRoomCard.this.parseChatModel(new JSONObject(one));
                                    if (item != null) items.add(item);
                                }
                                callback.onResult(items);
                                hasResult = true;
                            }
                        } catch (Exception ex) {

                        }
                    }
                    if (!hasResult) {
                        callback.onResult(null);
                    }
                }
            });
        } catch (Exception e) {
            // ignore
        }
    }

    protected WaLabChatModel parseChatModel(JSONObject obj) {
        ArrayList<WaLabChatModel> lst = LabManager.parseMessages(obj);
        if (lst.isEmpty()) return null;

        return lst.get(0);
    }

    @Override
    protected void onDataChanged() {
        if (getSortedItems().isEmpty()) return;

        ArrayList<WaLabChatModel> tp = new ArrayList(items);
        for (WaLabChatModel model : tp) {
            try {
                WaLabChatModel.insertFetchAndKeepTransient(model);
            } catch (Exception e) {

            }
        }

        boolean changed = true;
        WaLabChatModel last = tp.get(tp.size() - 1);
        if (this.model.mLastUpdateTime == last.getTime()) {
            changed = false;
        }

        this.model.mLastMessage = last.getSummary();
        this.model.mLastUpdateTime = last.getTime();

        if (listener!=null && listener.isVisible()) {
            this.model.mUnReadNum = 0;
            this.model.mLastReadTime = last.getTime();
        } else {
            this.model.mUnReadNum = countUnreadBefore(this.model.mLastReadTime);
        }

        // 如果来源圈子，并且有新的消息，那么需要尝试维护圈子中头像列表
        if (this.model.mType == 5) {
            if (changed) {
                flushPending();
            }
        }

        this.model.changeModel();

        if (changed) TalkManager.getInstance().addTalkModel(this.model);
    }

    private void flushPending() {
        try {
            boolean exists = false;
            JSONArray mlist = new JSONArray(model.mMembers);
            JSONArray alist = new JSONArray(model.mAvatar);

            for (int i = 0; i < mlist.length(); i++) {
                if (mlist.getInt(i) == AppPrefs.getUid()) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                mlist.put(AppPrefs.getUid());
                alist.put(UserManager.getInstance().getAvatarUrl());
            }

            model.mMembers = mlist.toString();
            model.mAvatar = alist.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    protected void onChatModelLoaded(WaLabChatModel m) {
        WaLabChatModel.insertFetchAndKeepTransient(m);

        if (listener != null) listener.onItemAdded(m);
    }

    @Override
    public void markAllRead() {
        super.markAllRead();
    }
}
