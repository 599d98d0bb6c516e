package cn.fenbedex.talkmoment.framework.media;

import android.database.sqlite.SQLiteDatabase;

import cn.fenbedex.corelib.core.sqlite.LeSqliteEntityNew;
import cn.fenbedex.corelib.core.sqlite.SqliteColumn;
import cn.fenbedex.corelib.core.sqlite.SqliteField;
import cn.fenbedex.corelib.core.sqlite.SqliteOrder;
import cn.fenbedex.corelib.core.sqlite.SqliteTable;
import cn.fenbedex.corelib.core.sqlite.SqliteTableCallback;
import cn.fenbedex.corelib.core.sqlite.SqliteTableDefinition;

/**
 * A medium kept on the device, in table media_data: its url, the file it was stored in, the post
 * it came with and when it was stored.
 */
public class WaMediaDataEntity extends LeSqliteEntityNew {

    /** Order 0 is the column getUrlColumn reads. */
    @SqliteColumn
    @SqliteOrder(order = 0)
    public String mUrl;

    @SqliteColumn
    @SqliteOrder(order = 1)
    public String mPath;

    @SqliteColumn
    @SqliteOrder(order = 2)
    public long mLegoId;

    @SqliteColumn
    @SqliteOrder(order = 3)
    public long mCreateTime = System.currentTimeMillis();

    public static SqliteTable bindTable() {
        return new SqliteTableDefinition(WaMediaDataEntity.class, "media_data", new SqliteTableCallback() {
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

    static SqliteField getUrlColumn() {
        return getColumn(WaMediaDataEntity.class, 0);
    }
}
