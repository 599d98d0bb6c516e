/*
 * Persists a star flag per chat message in the "chat_star" SQLite table. Column references are
 * looked up by their @SqliteOrder index: 1 for time, 2 for message id and 3 for the star flag.
 * updateOrInsertStar upserts a row keyed by message id. queryStar fetches starred rows older than
 * a given time. Both run through queryAsync and deliver results in callbacks.
 */
package cn.fenbedex.talkmoment.chat.data;

import android.database.sqlite.SQLiteDatabase;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.sqlite.DefaultSqliteTable;
import cn.fenbedex.corelib.core.sqlite.LeSqliteEntityNew;
import cn.fenbedex.corelib.core.sqlite.SqliteColumnRef;
import cn.fenbedex.corelib.core.sqlite.SqliteOrder;
import cn.fenbedex.corelib.core.sqlite.SqliteQuery;
import cn.fenbedex.corelib.core.sqlite.SqliteTable;
import cn.fenbedex.corelib.core.sqlite.SqliteTableListener;
import cn.fenbedex.corelib.core.sqlite.SqliteTransient;
import cn.fenbedex.corelib.core.sqlite.SqliteColumn;
import cn.fenbedex.talkmoment.chat.chatroom.ChatBot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WaStarModel extends LeSqliteEntityNew {

    /**
     * All three listener hooks are empty, so no extra statements run on create, upgrade or table
     * creation.
     */
    public static SqliteTable bindTable() {
        return new DefaultSqliteTable(WaStarModel.class, "chat_star",
                new SqliteTableListener() {
                    @Override
                    public void onCreate(SQLiteDatabase database) {

                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

                    }

                    @Override
                    public void onTableCreated(SQLiteDatabase database, int oldVersion, int newVersion, SqliteTable table) {

                    }
                });
    }

    @SqliteTransient
    public ChatBot mChatbotModel;

    @SqliteOrder(value = 2)
    @SqliteColumn
    public long mMessageId;

    @SqliteOrder(value = 1)
    @SqliteColumn
    public long mTime;

    public String mType;

    public String mData = "";

    @SqliteOrder(value = 3)
    @SqliteColumn
    public boolean mIsStar  = false;


    protected static SqliteColumnRef getStarColumn() {
        return getColumn(WaStarModel.class, 3);
    }

    protected static SqliteColumnRef getTimeColumn() {
        return getColumn(WaStarModel.class, 1);
    }

    protected static SqliteColumnRef getMessageColumn() {
        return getColumn(WaStarModel.class, 2);
    }

    /**
     * Looks up at most one stored row with the same mMessageId. With no match, star is inserted as
     * a new row. Otherwise star takes the stored row's mDbId and is written with update().
     */
    public static void updateOrInsertStar(WaStarModel star) {
        queryAsync(WaStarModel.class,
                equalSelection(getMessageColumn(), star.mMessageId),
                getTimeColumn(),
                false,
                1,
                new SqliteQuery.Callback() {
                    @Override
                    public void onResult(List list) {
                        if (list == null || list.isEmpty()) {
                            insert(star);
                        } else {
                            // reuse the stored row's id so the existing record is overwritten
                            WaStarModel query = (WaStarModel) list.get(0);
                            star.mDbId = query.mDbId;
                            update(star);
                        }
                    }
                });
    }

    /**
     * Selects rows that are starred and have mTime below the given time, capped at 20, then sorts
     * them before calling back.
     */
    public static void queryStar(long time, final ResultCallback2<List> callback) {
        StringBuilder builder = new StringBuilder();
        builder
                .append(equalSelection(getStarColumn(), true))
                .append(" AND ")
                .append(lessSelection(getTimeColumn(), time));
        queryAsync(WaStarModel.class, builder.toString(), getTimeColumn(), false, 20, new SqliteQuery.Callback() {
            @Override
            public void onResult(List list) {
                // With a null callback the query still runs, but its result is dropped.
                if (callback == null) {
                    return;
                }
                if (list == null || list.isEmpty()) {
                    // An empty or null result is reported as a new empty list, so callers never
                    // receive null.
                    callback.onResult(new ArrayList());
                } else {
                    Collections.sort(list, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareTime((WaStarModel) lhs, (WaStarModel) rhs);
                        }

                        // ascending by the textual form of the time
                        public int compareTime(WaStarModel x, WaStarModel y) {
                            // Compares times as decimal strings. Values with the same digit count
                            // sort numerically, for example 1700000000000 before 1700000000500.
                            // Values of different lengths compare by character, so 1000 sorts
                            // before 999.
                            return String.valueOf(x.mTime).compareTo(String.valueOf(y.mTime));
                        }
                    });
                    callback.onResult(list);
                }
            }
        });
    }
}
