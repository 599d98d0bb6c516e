/*
 * Exercises SqliteManager and LeSqliteEntityNew on a database under Robolectric. Each test opens
 * notes.db through open(), which resets the manager singleton and waits for its opened callback,
 * then writes rows and reads them back through queryAsync. The first test reopens with a later
 * entity class and version to check the order of the upgrade hooks and that rows and ids survive.
 * The second checks the unique column, values holding quotes and question marks, and ordered,
 * limited queries. Both rely on idleUntil pumping the main looper, because the open and the query
 * results arrive as callbacks there.
 */
package cn.fenbedex.corelib.core.sqlite;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SqliteManagerTest {

    /**
     * Version 1 of the table. mTime has no column annotation here, yet the first test expects its
     * value 5 to read back after the upgrade, so the test relies on plain public fields being
     * stored too.
     */
    public static class NoteV1 extends LeSqliteEntityNew {
        @SqliteColumn
        @SqliteOrder(order = 0)
        @SqliteUnique
        public String mName;
        public long mTime;
    }

    /** The same table one version later: one more field. */
    public static class NoteV2 extends LeSqliteEntityNew {
        @SqliteColumn
        @SqliteOrder(order = 0)
        @SqliteUnique
        public String mName;
        @SqliteColumn
        @SqliteOrder(value = 1)
        public long mTime;
        /**
         * Unannotated like mTime in NoteV1. The first test expects it to read false on the row
         * carried over from version 1, and true after it is set, updated and the database
         * reopened.
         */
        public boolean mStarred;
        /**
         * Not stored: a row read back after an update has it null.
         */
        @SqliteTransient
        public String mCache;
    }

    /**
     * The TableListener calls in arrival order, as text such as "upgrade 1-2". It is cleared
     * before each open whose calls are checked.
     */
    private final List<String> mHooks = new ArrayList<>();

    @Test
    public void upgradeKeepsRowsAddsColumnsAndTablesAreReadyOnEveryOpen() throws Exception {
        open(NoteV1.class, 1);
        assertEquals(Arrays.asList("create"), mHooks);
        NoteV1 v1 = new NoteV1();
        v1.mName = "first";
        v1.mTime = 5;
        LeSqliteEntityNew.insert(v1);

        mHooks.clear();
        open(NoteV2.class, 2);
        // Going from version 1 to 2 calls onUpgrade, then onTableUpgrade for the table, then
        // onCreate. onCreate runs on every open, as the plain reopen below shows with "create"
        // alone.
        assertEquals(Arrays.asList("upgrade 1-2", "table 1-2", "create"), mHooks);
        NoteV2 row = (NoteV2) query(LeSqliteEntityNew.equalSelection(LeSqliteEntityNew.getColumn(NoteV2.class, 0), "first"),
                null, true, 0).get(0);
        // The row keeps the id it got from the version 1 insert.
        assertEquals(v1.mDbId, row.mDbId);
        assertEquals(5, row.mTime);
        assertFalse(row.mStarred);

        row.mStarred = true;
        row.mCache = "memory only";
        LeSqliteEntityNew.update(row);
        mHooks.clear();
        open(NoteV2.class, 2);
        assertEquals(Arrays.asList("create"), mHooks);
        NoteV2 again = (NoteV2) query(null, null, true, 0).get(0);
        assertTrue(again.mStarred);
        assertNull(again.mCache);
    }

    @Test
    public void uniqueColumnsOrderLimitAndValuesAsParameters() throws Exception {
        open(NoteV2.class, 1);
        String[] names = {"a", "it's ?'b'", "c"};
        for (int i = 0; i < names.length; i++) {
            NoteV2 note = new NoteV2();
            note.mName = names[i];
            note.mTime = 10 * (i + 1);
            LeSqliteEntityNew.insert(note);
        }
        NoteV2 duplicate = new NoteV2();
        duplicate.mName = "a";
        // mName is unique, so a second "a" is refused: insertFetch returns null and the entity's
        // id stays -1.
        assertNull(LeSqliteEntityNew.insertFetch(duplicate));
        assertEquals(-1, duplicate.mDbId);

        ColumnInfo name = LeSqliteEntityNew.getColumn(NoteV2.class, 0);
        ColumnInfo time = LeSqliteEntityNew.getColumn(NoteV2.class, 1);
        // The value holds a quote and question marks, and the added OR clause has a ? inside a
        // literal. The test expects exactly the second note back, the one with time 20.
        List<?> quoted = query(LeSqliteEntityNew.equalSelection(name, "it's ?'b'") + " OR mName = 'x?'", null, true, 0);
        assertEquals(1, quoted.size());
        assertEquals(20, ((NoteV2) quoted.get(0)).mTime);

        // The times below 30 are 10 and 20. Sorted descending with a limit of 1, that leaves 20,
        // the note named "it's ?'b'".
        List<?> page = query(LeSqliteEntityNew.lessSelection(time, 30), time, false, 1);
        assertEquals("it's ?'b'", ((NoteV2) page.get(0)).mName);
        // All three times (10, 20 and 30) are greater than 0.
        assertEquals(3, query(LeSqliteEntityNew.largeSelection(time, 0), null, true, 0).size());
    }

    /** Opens a fresh manager (as a new process would) on notes.db with one table of the entity. */
    private void open(Class<?> entity, int version) throws Exception {
        // Clears the singleton so getInstance builds a new manager that opens the database again
        // with the new version and entity.
        Field instance = SqliteManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // An array so the anonymous callback can set it. The callback fires once the database is
        // open.
        final boolean[] opened = {false};
        DatabaseConfig config = new DatabaseConfig("notes.db", version);
        config.setCallback(new DatabaseCallback() {
            @Override
            public void invoke() {
                opened[0] = true;
            }
        });
        config.addTable(new EntityTableBinding(entity, "notes", new TableListener() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                mHooks.add("create");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                mHooks.add("upgrade " + oldVersion + "-" + newVersion);
            }

            @Override
            public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, TableBinding table) {
                mHooks.add("table " + oldVersion + "-" + newVersion);
            }
        }));
        SqliteManager.getInstance().addDatabase(config);
        SqliteManager.getInstance().init(RuntimeEnvironment.getApplication());
        idleUntil(() -> opened[0]);
    }

    private static List<?> query(String where, SqliteField orderBy, boolean ascending, int limit) throws Exception {
        // A one-slot array so the callback can hand back its rows; it stays null until the
        // callback fires.
        final List<?>[] result = new List<?>[1];
        LeSqliteEntityNew.queryAsync(NoteV2.class, where, orderBy, ascending, limit, new SqliteQuery.Callback() {
            @Override
            public void onResult(List rows) {
                result[0] = rows;
            }
        });
        idleUntil(() -> result[0] != null);
        return result[0];
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), pumping the main looper each round so the
     * callbacks posted there run. The final assert fails the test if done never turns true.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
