/*
 * Stores a lab room as a SQLite entity. Fields marked @SqliteTransient stay in memory only, while
 * the rest, including the room id and last-read time, are saved. Incoming messages from LabManager
 * are saved if new, appended to the in-memory list, and counted as unread when newer than
 * mLastRead while the detail view is hidden. Registered listeners are then notified. Static query
 * helpers wait for the table to be created, tracked by sIsDbReady, before reading.
 */
package cn.fenbedex.talkmoment.lab;

import android.database.sqlite.SQLiteDatabase;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.sqlite.Column;
import cn.fenbedex.corelib.core.sqlite.ColumnInfo;
import cn.fenbedex.corelib.core.sqlite.EntityTableBinding;
import cn.fenbedex.corelib.core.sqlite.LeSqliteEntityNew;
import cn.fenbedex.corelib.core.sqlite.SqliteColumn;
import cn.fenbedex.corelib.core.sqlite.SqliteQuery;
import cn.fenbedex.corelib.core.sqlite.SqliteTransient;
import cn.fenbedex.corelib.core.sqlite.TableBinding;
import cn.fenbedex.corelib.core.sqlite.TableListener;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SqlQueryBuilder;
import unnamed.TaskHandler;
import unnamed.UserManager;

public class WaLabModel extends LeSqliteEntityNew {

    /**
     * Reset by bindTable and set true only in the table's onCreate callback; queryAllLab waits on
     * it.
     */
    @SqliteTransient
    private static boolean sIsDbReady;
    public long mCreateTime;
    @SqliteTransient
    public boolean mIsComment;
    public long mLastUpdate;
    public String mTopics;
    @SqliteTransient
    public boolean mIsFromSocket = true;
    @SqliteTransient
    public boolean mIsFakeFromSocket = false;
    /**
     * The room id, used as the key for queryLab and matched against the "room" field of socket
     * payloads.
     */
    @Column(index = 1)
    @SqliteColumn
    public String mId;
    public String mName;
    public String mAvatar;
    public long mCp;
    public long mHost;
    public String mDesc;
    public String mMembers;
    public String mData;
    @SqliteTransient
    private int mFromType = 0;
    @SqliteTransient
    public boolean mDidFollow = false;
    @SqliteTransient
    private ArrayList<WaLabChatModel> mMessageModels = new ArrayList<>();
    @SqliteTransient
    private ArrayList<MessageListener> mChangedListeners = new ArrayList<>();
    /**
     * Unread count, raised by addWaitCount; the code here never lowers it.
     */
    @SqliteTransient
    public int mWaitCount;
    @SqliteTransient
    public boolean mNeedChange;
    /**
     * Create time of the newest message the user has read; it only moves forward in saveLast.
     */
    @Column(index = 2)
    @SqliteColumn
    public long mLastRead;
    @SqliteTransient
    private boolean mIsDetailShown;

    @SqliteTransient
    public boolean opened;

    /**
     * Clears the ready flag, so queries made before the table's onCreate callback wait.
     */
    public static TableBinding bindTable() {
        sIsDbReady = false;
        return new EntityTableBinding(WaLabModel.class, TableName.tableName, new TableListener() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                sIsDbReady = true;
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            }

            @Override
            public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, TableBinding table) {

            }
        });
    }

    public void setDetailShown(boolean b) {
        mIsDetailShown = b;
    }

    private static ColumnInfo getIdColumn() {
        return getColumn(WaLabModel.class, 1);
    }

    /**
     * Queries by room id with limit 1, so the callback gets at most one room, or null when none
     * matches.
     */
    public static void queryLab(String id, final ResultCallback2<WaLabModel> callback) {
        queryAsync(WaLabModel.class, equalSelection(getIdColumn(), id), getIdColumn(), false, 1, new SqliteQuery.Callback() {
            @Override
            public void onResult(List result) {
                if (null == result || result.isEmpty()) {
                    callback.onResult(null);
                    return;
                }
                callback.onResult((WaLabModel) result.get(0));
            }
        });
    }

    /**
     * While the table is not ready, this re-posts itself every 200 ms with no retry limit. Once
     * ready, it returns every stored room.
     */
    public static void queryAllLab(final ResultCallback2<List> callback) {
        if (!sIsDbReady) {
            // The table is not ready yet, retry shortly
            TaskHandler mHandler = new TaskHandler("labmodel");
            mHandler.postDelayed(new DelayedTask() {
                @Override
                public void execute() {
                    queryAllLab(callback);
                }
            }, 200);
            return;
        }

        new SqlQueryBuilder.Builder(WaLabModel.class)
                .setCallback(new SqliteQuery.Callback() {
                    @Override
                    public void onResult(List result) {
                        callback.onResult(result);
                    }
                })
                .build()
                .execute();
    }


    /**
     * Saves first, so new models carry database ids before listeners see them, then appends,
     * counts unread and notifies. A null list is ignored; an empty one still reaches the
     * listeners.
     */
    public void onMessage(ArrayList<WaLabChatModel> messages) {
        if (null == messages) {
            return;
        }
        saveList(messages);
        mMessageModels.addAll(messages);
        addWaitCount(messages);
        for (MessageListener listener : mChangedListeners) {
            listener.onMessages(messages);
        }
    }

    public void onHistory(ArrayList<WaLabChatModel> messages) {
        // History goes to the front of the list without saving, unread counting or listener calls.
        mMessageModels.addAll(0, messages);
    }

    /**
     * Only models still without a row (db id -1) are inserted, so re-delivered saved models are
     * not duplicated.
     */
    public void saveList(ArrayList<WaLabChatModel> messages) {
        if (null == messages || messages.isEmpty()) {
            return;
        }
        for (WaLabChatModel model : messages) {
            if (model.getDbId() == -1L) {
                saveOne(model);
            }
        }
    }

    /**
     * Touches mLastUpdate and rewrites this room's row if it is stored, then inserts the message
     * while keeping its in-memory fields.
     */
    public void saveOne(WaLabChatModel model) {
        if (null == model) {
            return;
        }
        mLastUpdate = System.currentTimeMillis();
        if (mDbId != -1L) {
            update(this);
        }
        WaLabChatModel.insertFetchAndKeepTransient(model);
    }

    /**
     * With mLastRead 1000 and messages created at 900, 1100 and 1200, the count rises by 2.
     * Nothing is counted while the detail view is shown.
     */
    private void addWaitCount(ArrayList<WaLabChatModel> messages) {
        if (null == messages || messages.isEmpty() || mIsDetailShown) {
            return;
        }
        for (WaLabChatModel model : messages) {
            if (model.mCreateTime > mLastRead) {
                mWaitCount++;
            }
        }
    }

    public void addListener(MessageListener callback) {
        mChangedListeners.add(callback);
    }

    public void removeListener(MessageListener callback) {
        mChangedListeners.remove(callback);
    }

    public ArrayList<WaLabChatModel> getMessage() {
        return mMessageModels;
    }

    public WaLabChatModel getLast() {
        if (mMessageModels.isEmpty()) {
            return null;
        }

        return mMessageModels.get(mMessageModels.size() - 1);
    }

    public WaLabChatModel getFirst() {
        if (mMessageModels.isEmpty()) {
            return null;
        }

        return mMessageModels.get(0);
    }

    /**
     * The read mark only moves forward. With mLastRead 1200, a model from 1100 changes nothing,
     * and the row is written only when the room already has one.
     */
    public void saveLast(WaLabChatModel lastModel) {
        if (null == lastModel) {
            return;
        }
        if (mLastRead < lastModel.mCreateTime) {
            mLastRead = lastModel.mCreateTime;
            if (mDbId != -1L) {
                WaLabChatModel.update(this);
            }
        }
    }

    public boolean isDetailShown() {
        return mIsDetailShown;
    }

    /**
     * Inserts the room and copies the new row id back onto the caller's instance, so its transient
     * state stays on the object in use.
     */
    public static void insertFetchAndKeepTransient(WaLabModel model) {
        if (null == model) {
            return;
        }
        WaLabModel dbModel = (WaLabModel) WaLabModel.insertFetch(model);

        if (null == dbModel) {
            return;
        }

        model.mDbId = dbModel.mDbId;
    }

    public long getDbId() {
        return mDbId;
    }

    public int getFromType() {
        return mFromType;
    }

    public void clearListeners() {
        if (null != mChangedListeners) {
            mChangedListeners.clear();
        }
    }


    public interface MessageListener {
        void onMessages(ArrayList<WaLabChatModel> models);
    }

    /**
     * Used by LabManager.reportState to tag outgoing state with this room's id.
     */
    public void addRoomId(JSONObject data) throws JSONException {
        if (null == data) {
            return;
        }

        data.put("room", mId);
    }


    /**
     * mMembers holds a JSON array of uids, and this returns the first one that is not the
     * signed-in user. For [42, 7] with user 42 it returns 7; unparsable members or no other uid
     * give 0.
     */
    public int getPrivateUid() {
        try {
            JSONArray chatters = new JSONArray(mMembers);
            for (int i = 0; i < chatters.length(); i++) {
                int uid = chatters.optInt(i);
                if (uid != UserManager.getInstance().getUserId()) {
                    return uid;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 0;
    }

    // Derives the stored from-type out of the given source type and the comment/socket flags
    public void setFromType(int fromType) {
        // Source type 2 always maps to 5. With mIsComment true and fromType 0, a model not from
        // the socket, or only faked from it, gets 1; any other fromType gives 4. A comment that
        // really came from the socket gets 2, and a non-comment gets 3.
        if (fromType == 2) {
            mFromType = 5;
        } else if (mIsComment && (!mIsFromSocket || mIsFakeFromSocket)) {
            mFromType = fromType == 0 ? 1 : 4;
        } else if (mIsComment && mIsFromSocket) {
            mFromType = 2;
        } else if (!mIsComment) {
            mFromType = 3;
        } else {
            mFromType = 0;
        }
    }

    private static class TableName {
        public static String tableName = "private_talk_list";
    }
}
