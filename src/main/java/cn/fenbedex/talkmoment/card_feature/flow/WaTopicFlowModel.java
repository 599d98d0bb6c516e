/*
 * Stores topic flow records in a SQLite table named topic_flow_cache through the app's annotated
 * entity layer, with the name used as the lookup key. The four annotated fields form the columns
 * in the listed order. getNameColumn relies on that order to find the name column at position 0.
 * insertIfNotExist and requestModel both query by name and act inside the query listener.
 * insertOrUpdate chooses between insert and update from the row id the entity holds.
 */
package cn.fenbedex.talkmoment.card_feature.flow;

import android.database.sqlite.SQLiteDatabase;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.sqlite.LeSqliteEntityNew;
import cn.fenbedex.corelib.core.sqlite.SqliteColumn;
import cn.fenbedex.corelib.core.sqlite.SqliteColumnOrder;
import cn.fenbedex.corelib.core.sqlite.SqliteColumnRef;
import cn.fenbedex.corelib.core.sqlite.SqliteEntityTable;
import cn.fenbedex.corelib.core.sqlite.SqliteQueryListener;
import cn.fenbedex.corelib.core.sqlite.SqliteTable;
import cn.fenbedex.corelib.core.sqlite.SqliteTableCallback;

import java.util.List;

import unnamed.SqlQueryBuilder;
import unnamed.StringUtils;

public class WaTopicFlowModel extends LeSqliteEntityNew {

    /**
     * getNameColumn looks up columns by these order numbers. Renumbering mName away from 0 would
     * change which column it returns.
     */
    @SqliteColumn
    @SqliteColumnOrder(order = 0)
    public String mName;
    @SqliteColumn
    @SqliteColumnOrder(order = 1)
    public long mCreateTime = System.currentTimeMillis();
    @SqliteColumn
    @SqliteColumnOrder(order = 2)
    public long mId;
    @SqliteColumn
    @SqliteColumnOrder(order = 3)
    public boolean mDidFlow = false;
    /**
     * These three fields carry no column annotation, unlike the four above.
     */
    public String mMessageKey;
    public String mStateData;
    public String mLastData;


    public static SqliteTable bindTable() {
        // The table callbacks are empty, so creating or upgrading the table runs no extra SQL
        // here.
        return new SqliteEntityTable(WaTopicFlowModel.class, "topic_flow_cache", new SqliteTableCallback() {
            @Override
            public void onCreate(SQLiteDatabase db) {

            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int from, int to) {

            }

            @Override
            public void onUpgradeTable(SQLiteDatabase db, int from, int to, SqliteTable oldTable) {

            }
        });
    }

    private static SqliteColumnRef getNameColumn() {
        return getColumn(WaTopicFlowModel.class, 0);
    }

    public static void insertIfNotExist(final WaTopicFlowModel model) {
        // A null model or an empty name is skipped, since the name is the lookup key.
        if (model == null || StringUtils.isEmpty(model.mName)) {
            return;
        }
        new SqlQueryBuilder.Builder(WaTopicFlowModel.class).where(equalSelection(getNameColumn(), model.mName)).setListener(new SqliteQueryListener.ListResultListener() {
            @Override
            public void onResult(List items) {
                // Inserts only when no row has this name yet; an existing row with the same name
                // is left as it is, not overwritten.
                if (items == null || items.isEmpty()) {
                    insert(model);
                }
            }
        }).build().execute();
    }

    public static void requestModel(String name, final cn.fenbedex.corelib.core.ResultCallback2<WaTopicFlowModel> callback) {
        new SqlQueryBuilder.Builder(WaTopicFlowModel.class).where(equalSelection(getNameColumn(), name)).setListener(new SqliteQueryListener.ListResultListener() {
            @Override
            public void onResult(List items) {
                // The callback must not be null. It receives null when no row matches, and
                // otherwise the first match if several rows share the name.
                if (items == null || items.isEmpty()) {
                    callback.onResult(null);
                } else {
                    callback.onResult((WaTopicFlowModel) items.get(0));
                }
            }
        }).build().execute();
    }

    public static void insertOrUpdate(WaTopicFlowModel model) {
        // A row id of -1 marks an entity that has not been stored yet.
        if (model.getDbId() == -1) {
            insert(model);
        } else {
            try {
                update(model);
            } catch (Exception e) {
            }
        }
    }

    public long getDbId() {
        return mDbId;
    }
}
