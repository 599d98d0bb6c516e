/*
 * Persists the names of clicked hot topics in the clicked_hot_topic table, together with a
 * creation time and an id, and offers two lookups by name. removeReadItem drops from a list every
 * topic whose name is already stored. insertIfNotExist stores a topic only when no row with its
 * name is found. Both deliver their results through query callbacks.
 */
package cn.fenbedex.talkmoment.topic;

import android.database.sqlite.SQLiteDatabase;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.sqlite.LeSqliteEntityNew;
import cn.fenbedex.corelib.core.sqlite.SqliteColumn;
import cn.fenbedex.corelib.core.sqlite.SqliteField;
import cn.fenbedex.corelib.core.sqlite.SqliteOrder;
import cn.fenbedex.corelib.core.sqlite.SqliteQuery;
import cn.fenbedex.corelib.core.sqlite.SqliteTable;
import cn.fenbedex.corelib.core.sqlite.SqliteTableCallback;
import cn.fenbedex.corelib.core.sqlite.SqliteTableDefinition;
import cn.fenbedex.corelib.core.sqlite.SqliteTransient;

import java.util.ArrayList;
import java.util.List;

import unnamed.SqlQueryBuilder;
import unnamed.StringUtils;

public class WaHotTopicModel extends LeSqliteEntityNew {


    @SqliteColumn
    @SqliteOrder(order = 0)
    public String mName;

    @SqliteColumn
    @SqliteOrder(order = 1)
    public long mCreateTime = System.currentTimeMillis();

    @SqliteColumn
    @SqliteOrder(order = 2)
    public long mId;

    /**
     * Not stored in the table.
     */
    @SqliteTransient
    public boolean mNeedShow = false;

    /**
     * Carries no column annotation; the search row uses it as the text to highlight in mName.
     */
    public String mSelectStr;


    /**
     * All three table callbacks are empty, so creation, upgrade and migration run no extra
     * statements here.
     */
    public static SqliteTable bindTable() {
        return new SqliteTableDefinition(WaHotTopicModel.class, "clicked_hot_topic", new SqliteTableCallback() {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            }

            @Override
            public void onMigrate(SQLiteDatabase db, int oldVersion, int newVersion, SqliteTable table) {

            }
        });
    }

    /**
     * Index 0 matches the SqliteOrder of mName; changing that order changes which column the name
     * lookups compare.
     */
    private static SqliteField getNameColumn(){
        return getColumn(WaHotTopicModel.class, 0);
    }



    /**
     * Null or empty input answers with a new empty list. Otherwise the callback receives the same
     * models list, edited in place: given A, B and C where only B is stored, the list becomes A
     * and C.
     */
    public static void removeReadItem(final ArrayList<WaHotTopicModel> models, final ResultCallback2<ArrayList> callback){
        if (models == null || models.isEmpty()){
            callback.onResult(new ArrayList<WaHotTopicModel>());
            return;
        }

        String selections = "";
        // Given n names, this builds n equality tests joined by n minus one OR, so a single query
        // covers the whole list.
        for (int i=0; i<models.size(); i++) {
            selections += equalSelection(getNameColumn(), models.get(i).mName);
            if (i != models.size() - 1) {
                selections += " OR ";
            }
        }

        SqlQueryBuilder.Builder builder = new SqlQueryBuilder.Builder(WaHotTopicModel.class);
        builder.where(selections).callback(new SqliteQuery.Callback() {
            @Override
            public void onResult(List _items) {
                if (_items == null || _items.isEmpty()){
                    callback.onResult(models);
                    return;
                }

                // Looping over a copy lets models lose entries during the scan without a
                // ConcurrentModificationException; topics with a null name never match and stay in
                // the list.
                ArrayList<WaHotTopicModel> backword = new ArrayList<>(models);
                for (int i=0; i<_items.size(); i++){
                    WaHotTopicModel item = (WaHotTopicModel) _items.get(i);
                    for (WaHotTopicModel tmodel : backword){
                        if (tmodel.mName != null && tmodel.mName.equals(item.mName)){
                            models.remove(tmodel);
                        }
                    }
                }

                callback.onResult(models);

            }
        }).build().execute();


    }



    public static void insertIfNotExist(final WaHotTopicModel model){
        if (model == null || StringUtils.isEmpty(model.mName)){
            return;
        }

        SqlQueryBuilder.Builder builder = new SqlQueryBuilder.Builder(WaHotTopicModel.class);
        builder.where(equalSelection(getNameColumn(), model.mName)).callback(new SqliteQuery.Callback() {
            @Override
            public void onResult(List _items) {
                if (_items == null || _items.isEmpty()){
                    WaHotTopicModel.insert(model);
                }
            }
        }).build().execute();
    }


}
