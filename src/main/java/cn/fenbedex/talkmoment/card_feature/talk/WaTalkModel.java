package cn.fenbedex.talkmoment.card_feature.talk;

import android.database.sqlite.SQLiteDatabase;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.sqlite.ColumnIndex;
import cn.fenbedex.corelib.core.sqlite.ColumnInfo;
import cn.fenbedex.corelib.core.sqlite.LeSqliteEntityNew;
import cn.fenbedex.corelib.core.sqlite.SimpleTableBinding;
import cn.fenbedex.corelib.core.sqlite.SqliteCallbacks;
import cn.fenbedex.corelib.core.sqlite.SqliteColumn;
import cn.fenbedex.corelib.core.sqlite.SqliteField;
import cn.fenbedex.corelib.core.sqlite.SqliteTransient;
import cn.fenbedex.corelib.core.sqlite.SqliteUnique;
import cn.fenbedex.corelib.core.sqlite.TableBinding;
import cn.fenbedex.corelib.core.sqlite.TableUpgradeListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.ChatRoomCard;
import unnamed.GroupNotificationCard;
import unnamed.MentionCard;
import unnamed.SqlQueryBuilder;
import unnamed.TimedListLoader;
import unnamed.TimedListener;
import unnamed.UserManager;

/**
 * One row of the message list (table private_talk_list): a private room (type 3), a group or
 * expert room (type 5), the mention card (type 1) or a group notification card (types 6 to 9).
 * Its provider, a TimedListLoader chosen by type, holds the room's entries and keeps the unread
 * count, last message and times of this model up to date.
 */
public class WaTalkModel extends LeSqliteEntityNew {

    /** Hears changes of one model (name, avatar, last message, unread count). */
    public interface ModelChangedListener {
        void onTalkModelChanged(WaTalkModel model);
    }

    public static TableBinding bindTable() {
        return new SimpleTableBinding(WaTalkModel.class, "private_talk_list", new TableUpgradeListener() {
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

    @ColumnIndex(index = 1)
    @SqliteColumn
    @SqliteUnique
    public String mRoomId = "";

    @ColumnIndex(index = 2)
    @SqliteColumn
    public int mType;

    @ColumnIndex(index = 3)
    @SqliteColumn
    public long mLastUpdateTime;

    @SqliteColumn
    public String mHost = "";
    @SqliteColumn
    public String mName;
    /** One URL, or a JSON array of URLs for a room of several members. */
    @SqliteColumn
    public String mAvatar;
    /** JSON array of the member uids. */
    @SqliteColumn
    public String mMembers = "[]";
    @SqliteColumn
    public String mDesc;
    @SqliteColumn
    public String mExtraData;
    @SqliteColumn
    public String mLastMessage;
    @SqliteColumn
    public long mCreateTime;
    @SqliteColumn
    public long mLastReadTime;
    @SqliteColumn
    public int mUnReadNum;
    @SqliteColumn
    public boolean mIsTop;
    @SqliteColumn
    public boolean mJoined;

    @SqliteTransient
    private TimedListLoader mProvider;

    @SqliteTransient
    private final ArrayList<ModelChangedListener> mChangedListeners = new ArrayList<>();

    private static ColumnInfo getRoomColumn() {
        return getColumn(WaTalkModel.class, 1);
    }

    private static ColumnInfo getUpdateTimeColumn() {
        return getColumn(WaTalkModel.class, 3);
    }

    public long getDbId() {
        return mDbId;
    }

    /** The stored room with this id, or null. */
    public static void queryTalkRoom(String roomId, final ResultCallback2<WaTalkModel> callback) {
        queryFirst(equalSelection(getRoomColumn(), roomId), callback);
    }

    /** Every stored room, the latest first; null when the query fails. */
    public static void queryAllTalkRoom(final ResultCallback2<List> callback) {
        new SqlQueryBuilder.Builder(WaTalkModel.class)
                .orderBy(getUpdateTimeColumn())
                .ascending(false)
                .callback(new SqliteCallbacks.ListCallback() {
                    @Override
                    public void onResult(List list) {
                        callback.onResult(list == null ? null : new ArrayList<Object>(list));
                    }
                })
                .build()
                .execute();
    }

    /** The stored room whose db id is dbId, or null. */
    public static void queryById(long dbId, final ResultCallback2<WaTalkModel> callback) {
        SqliteField idColumn = new SqliteField() {
            @Override
            public String getName() {
                return "_id";
            }
        };
        queryFirst(equalSelection(idColumn, dbId), callback);
    }

    /** The first stored room that the selection picks, or null. */
    private static void queryFirst(String selection, final ResultCallback2<WaTalkModel> callback) {
        new SqlQueryBuilder.Builder(WaTalkModel.class)
                .where(selection)
                .limit(1)
                .callback(new SqliteCallbacks.ListCallback() {
                    @Override
                    public void onResult(List list) {
                        callback.onResult(list == null || list.isEmpty() ? null : (WaTalkModel) list.get(0));
                    }
                })
                .build()
                .execute();
    }

    /**
     * Stores the room unless a row with its id exists; either way the row's db id is copied into
     * this instance, so its provider and listeners stay with it.
     */
    public static void insertFetchAndKeepTransient(final WaTalkModel model) {
        if (model == null || model.mRoomId == null || model.mDbId != -1) {
            return;
        }
        queryTalkRoom(model.mRoomId, new ResultCallback2<WaTalkModel>() {
            @Override
            public void onResult(WaTalkModel stored) {
                if (stored != null) {
                    model.mDbId = stored.mDbId;
                    update(model);
                    return;
                }
                LeSqliteEntityNew inserted = insertFetch(model);
                if (inserted != null) {
                    model.mDbId = ((WaTalkModel) inserted).mDbId;
                }
            }
        });
    }

    /** Creates the provider that fits the type and starts loading its entries. */
    public void initHelper() {
        if (mProvider != null) {
            return;
        }
        if (mType == 1) {
            mProvider = new MentionCard(this);
        } else if (mType >= 6 && mType <= 9) {
            mProvider = new GroupNotificationCard(this);
        } else {
            mProvider = new ChatRoomCard(this);
        }
        mProvider.load();
    }

    public TimedListLoader getProvider() {
        if (mProvider == null) {
            initHelper();
        }
        return mProvider;
    }

    public void setTalkMessageModelChangedListener(TimedListener listener) {
        getProvider().setListener(listener);
    }

    public void removeTalkMessageChangedListener() {
        if (mProvider != null) {
            mProvider.setListener(null);
        }
    }

    public void addModelChangedListener(ModelChangedListener listener) {
        if (!mChangedListeners.contains(listener)) {
            mChangedListeners.add(listener);
        }
    }

    public void removeModelChangedListener(ModelChangedListener listener) {
        mChangedListeners.remove(listener);
    }

    public void clearListener() {
        removeTalkMessageChangedListener();
        mChangedListeners.clear();
    }

    /** Saves a stored row and tells the views showing this model. */
    public void changeModel() {
        if (mDbId != -1) {
            update(this);
        }
        for (ModelChangedListener listener : new ArrayList<>(mChangedListeners)) {
            listener.onTalkModelChanged(this);
        }
    }

    /** Marks every entry read: the unread count drops to 0 and the read time moves up. */
    public void updateReadTime() {
        if (mProvider != null) {
            mProvider.markAllRead();
        }
        mUnReadNum = 0;
        mLastReadTime = Math.max(mLastReadTime, mLastUpdateTime);
        changeModel();
    }

    /** After a reconnect the room loads again what it missed. */
    public void onSocketConnect() {
        if (mProvider instanceof ChatRoomCard) {
            mProvider.load();
        }
    }

    /** The first member that is not the current user; 0 if there is none. */
    public int getOtherUserId() {
        try {
            JSONArray members = new JSONArray(mMembers);
            int self = UserManager.getInstance().getUserId();
            for (int i = 0; i < members.length(); i++) {
                int uid = members.optInt(i);
                if (uid != 0 && uid != self) {
                    return uid;
                }
            }
        } catch (JSONException | NullPointerException e) {
            // no members
        }
        return 0;
    }
}
