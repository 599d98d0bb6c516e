/*
 * Stores chat cards as rows in a SQLite table through the corelib entity base, and each object
 * also serves as a ChatCard in the chat. Three indexed columns drive the static queries: creation
 * time, room and a unique message id. Those queries are built with SqlQueryBuilder and hand their
 * results to callbacks. insertFetchAndKeepTransient looks a card up by message id before inserting
 * it, then copies the row id onto the in-memory object. update writes a card only once that row id
 * is set.
 */
package cn.fenbedex.talkmoment.lab.chat;

import android.database.sqlite.SQLiteDatabase;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.sqlite.ColumnIndex;
import cn.fenbedex.corelib.core.sqlite.ColumnInfo;
import cn.fenbedex.corelib.core.sqlite.LeSqliteEntityNew;
import cn.fenbedex.corelib.core.sqlite.SimpleTableBinding;
import cn.fenbedex.corelib.core.sqlite.SqliteCallbacks;
import cn.fenbedex.corelib.core.sqlite.SqliteColumn;
import cn.fenbedex.corelib.core.sqlite.SqliteTransient;
import cn.fenbedex.corelib.core.sqlite.SqliteUnique;
import cn.fenbedex.corelib.core.sqlite.TableBinding;
import cn.fenbedex.corelib.core.sqlite.TableUpgradeListener;
import cn.fenbedex.talkmoment.chat.ChatCard;
import cn.fenbedex.talkmoment.chat.ChatCardInfo;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;

import java.util.List;

import unnamed.SqlQueryBuilder;
import unnamed.UniqueItem;
import unnamed.UserManager;

public class WaLabChatModel extends LeSqliteEntityNew implements UniqueItem, ChatCard {

    private static class LabChatTable {
        /**
         * The table name the binding uses; changing it points the model at a different table.
         */
        public static String tableName = "lab_chat_history_3";
    }

    public static TableBinding bindTable() {
        return new SimpleTableBinding(WaLabChatModel.class, LabChatTable.tableName, new TableUpgradeListener() {
            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

            }

            @Override
            public void onUpgradeTable(SQLiteDatabase database, int oldVersion, int newVersion, TableBinding table) {

            }

            @Override
            public void onCreate(SQLiteDatabase database) {

            }
        });
    }

    public static void insertFetchAndKeepTransient(final WaLabChatModel message) {

        // Returns early for null, for message id 0, and for cards that already have a row id
        // (anything but -1).
        if (message == null || message.mMessageId == 0 || message.getDbId() != -1) {
            return;
        }

        // Looking the card up by message id first avoids a second insert against the unique
        // message-id column.
        queryMessage(message.mMessageId, new ResultCallback2<WaLabChatModel>() {
            @Override
            public void onResult(WaLabChatModel model) {
                if (model == null) {
                    // On a miss the card is inserted and read back. Only the row id is copied onto
                    // the caller's object, so its transient fields, such as the data model and
                    // state model, stay as they are.
                    WaLabChatModel insard = (WaLabChatModel) WaLabChatModel.insertFetch(message);
                    if (insard == null) return;
                    message.mDbId = insard.mDbId;
                } else {
                    message.mDbId = model.mDbId;
                }
            }
        });
    }

    private static ColumnInfo getTimeColumn() {
        // These indexes match the @ColumnIndex values on the fields below: 1 is time, 2 is room, 3
        // is message id.
        return getColumn(WaLabChatModel.class, 1);
    }

    private static ColumnInfo getMessageColumn() {
        return getColumn(WaLabChatModel.class, 3);
    }

    private static ColumnInfo getRoomColumn() {
        return getColumn(WaLabChatModel.class, 2);
    }

    public long getDbId() {
        return mDbId;
    }

    public String mData = "";    // 卡片数据

    @ColumnIndex(index = 2)
    @SqliteColumn
    public String mRoom = "";

    @ColumnIndex(index = 1)
    @SqliteColumn
    public long mCreateTime = System.currentTimeMillis();

    @ColumnIndex(index = 3)
    @SqliteColumn
    @SqliteUnique
    public long mMessageId = System.currentTimeMillis();

    @SqliteTransient
    public WaBasicCardStateModel mStateModel;

    public String mType;                 // 卡片类型
    public String mState;

    @SqliteTransient
    public long mLikeSum;                // 卡片赞数

    @SqliteTransient
    public Object mDataModel;

    @SqliteTransient
    private Object mExtraData;

    public String mSummary;      // 卡片摘要
    public String mFrom;
    public String mTo;          // 卡片目的

    @SqliteTransient
    private boolean mIsRefer;

    /** The local path of the picture this card is uploading. */
    @SqliteTransient
    public String mUploadImage;

    @Override
    public Object getExtraData() {
        return mExtraData;
    }

    public void setExtraData(Object extraData) {
        mExtraData = extraData;
    }


    @Override
    public void setData(String data) {
        mData = data;
    }

    public void setType(String type) {
        mType = type;
    }


    public WaLabChatModel() {
    }

    /**
     * Builds a card from the info's key, value, payload, summary and creation time; the message id
     * keeps its default.
     */
    public WaLabChatModel(ChatCardInfo info) {
        mType = info.key;
        mData = info.value;
        mDataModel = info.payload;
        mSummary = info.summary;
        mCreateTime = info.createdAt;
    }


    /**
     * Returns up to 40 cards from room uid created strictly before time, newest first.
     */
    public static void queryHistory(final String uid, final long time, final ResultCallback2<List> resultCallback) {
        SqlQueryBuilder builder = new SqlQueryBuilder.Builder(WaLabChatModel.class)
                .where(lessSelection(getTimeColumn(), time) + " AND " + equalSelection(getRoomColumn(), uid))
                .orderBy(getTimeColumn())
                .ascending(false)
                .limit(40)
                .callback(new SqliteCallbacks.ListCallback() {
                    @Override
                    public void onResult(List list) {
                        resultCallback.onResult(list);
                    }
                })
                .build();
        builder.execute();
    }

    /**
     * Passes the first match to the callback, or null when nothing matches; the column is unique,
     * so at most one row is expected.
     */
    public static void queryMessage(long messageId, final ResultCallback2<WaLabChatModel> resultCallback) {
        SqlQueryBuilder builder = new SqlQueryBuilder.Builder(WaLabChatModel.class)
                .where(equalSelection(getMessageColumn(), messageId))
                .callback(new SqliteCallbacks.ListCallback() {
                    @Override
                    public void onResult(List list) {
                        if (list == null || list.isEmpty()) {
                            resultCallback.onResult(null);
                        } else {
                            resultCallback.onResult((WaLabChatModel) list.get(0));
                        }
                    }
                })
                .build();
        builder.execute();
    }


    /**
     * Same as queryHistory, except it matches cards whose creation time equals time.
     */
    public static void queryHistoryByRoomAndTime(final String uid, final long time, final ResultCallback2<List> resultCallback) {
        SqlQueryBuilder builder = new SqlQueryBuilder.Builder(WaLabChatModel.class)
                .where(equalSelection(getTimeColumn(), time) + " AND " + equalSelection(getRoomColumn(), uid))
                .orderBy(getTimeColumn())
                .ascending(false)
                .limit(40)
                .callback(new SqliteCallbacks.ListCallback() {
                    @Override
                    public void onResult(List list) {
                        resultCallback.onResult(list);
                    }
                })
                .build();
        builder.execute();
    }


    /**
     * Loads every card in the room newer than time, newest first. With fewer than 40 such cards,
     * that result is dropped and queryHistory up to the current time runs instead. For example, 5
     * new cards lead to a page of the 40 newest cards in the room.
     */
    public static void queryUnreadAndHistory(final String uid, final long time, final ResultCallback2<List> resultCallback) {
        SqlQueryBuilder builder = new SqlQueryBuilder.Builder(WaLabChatModel.class)
                .where(largeSelection(getTimeColumn(), time) + " AND " + equalSelection(getRoomColumn(), uid))
                .orderBy(getTimeColumn())
                .ascending(false)
                .callback(new SqliteCallbacks.ListCallback() {
                    @Override
                    public void onResult(List list) {
                        if (list == null || list.size() < 40) {
                            queryHistory(uid, System.currentTimeMillis(), resultCallback);
                        } else {
                            resultCallback.onResult(list);
                        }

                    }
                })
                .build();
        builder.execute();
    }


    @Override
    public String getType() {
        return mType;
    }

    @Override
    public String getData() {
        return mData;
    }

    @Override
    public Object getDataModel() {
        return mDataModel;
    }

    @Override
    public String getSummary() {
        return mSummary;
    }

    @Override
    public long getTime() {
        return mCreateTime;
    }

    @Override
    public long getSortValue() {
        // Sorting uses the creation time, the same value getTime returns.
        return mCreateTime;
    }

    @Override
    public String getState() {
        return mState;
    }

    @Override
    public void setState(String state) {
        mState = state;
    }

    @Override
    public void setStateModel(WaBasicCardStateModel stateModel) {
        mStateModel = stateModel;
    }

    @Override
    public WaBasicCardStateModel getStateModel() {
        return mStateModel;
    }

    @Override
    public void update() {
        // Only cards that already have a row are written; a card whose row id is still -1 is not
        // saved here.
        if (mDbId != -1) {
            update(this);
        }
    }

    @Override
    public long getUniqueId() {
        return mMessageId;
    }

    @Override
    public boolean didSkipUnReadCheck() {
        // Notification cards skip the unread check, as do cards sent from the current user's own
        // bot, whose sender value is "userbot_" followed by the user id.
        if ("notification".equals(mType)) {
            return true;
        }
        return ("userbot_" + UserManager.getInstance().getUserId()).equals(mFrom);
    }

    @Override
    public Object getModel() {
        return this;
    }
}
