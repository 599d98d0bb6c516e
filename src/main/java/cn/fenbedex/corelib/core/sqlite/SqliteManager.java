/*
 * Keeps a single manager holding database configs and an entity-class-to-table map. Databases
 * added before init wait until init supplies a context; those added later open at once. Opening
 * registers the tables right away, then opens the file on one background thread, where
 * SQLiteOpenHelper runs create, upgrade and open hooks. Queries run on that same thread, so they
 * follow earlier open work, and their results are posted to the main thread.
 */
package cn.fenbedex.corelib.core.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Holds the databases added before init, opens them on its database thread (creating and
 * upgrading their tables) and runs queries there, answering on the main thread.
 */
public class SqliteManager {

    private static final String TAG = "SqliteManager";

    private static SqliteManager sInstance;

    private final List<DatabaseConfig> mDatabases = new ArrayList<>();
    private final Map<Class<?>, SqliteTable> mTables = new HashMap<>();
    /**
     * With a single thread, tasks run in submission order, so a query queued after open() sees the
     * opened database. A daemon thread does not keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "sqlite");
            thread.setDaemon(true);
            return thread;
        }
    });
    private Context mContext;

    public static synchronized SqliteManager getInstance() {
        if (sInstance == null) {
            sInstance = new SqliteManager();
        }
        return sInstance;
    }

    public synchronized void addDatabase(DatabaseConfig database) {
        mDatabases.add(database);
        if (mContext != null) {
            open(database);
        }
    }

    public synchronized void init(Context context) {
        // Keeps the application context when there is one; otherwise it keeps the given context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (DatabaseConfig database : mDatabases) {
            open(database);
        }
    }

    synchronized SqliteTable getTable(Class<?> entityClass) {
        SqliteTable table = mTables.get(entityClass);
        if (table == null) {
            Log.w(TAG, "no open table for " + entityClass.getName());
        }
        return table;
    }

    /**
     * Runs the query on the database thread, then delivers the rows, possibly null, through the
     * main looper.
     */
    void execute(final SqliteQuery query) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final List result = query.run();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        query.deliver(result);
                    }
                });
            }
        });
    }

    /**
     * Tables are mapped before the file opens, so getTable finds them at once. A second table for
     * the same entity class replaces the first in the map.
     */
    private void open(DatabaseConfig database) {
        final DatabaseHelper helper = new DatabaseHelper(mContext, database);
        for (SqliteTable table : database.getTables()) {
            table.mHelper = helper;
            mTables.put(table.getEntityClass(), table);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The first getWritableDatabase call creates or upgrades the file and then calls
                // onOpen.
                helper.getWritableDatabase();
            }
        });
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        private final DatabaseConfig mDatabase;

        DatabaseHelper(Context context, DatabaseConfig database) {
            super(context, database.getName(), null, database.getVersion());
            mDatabase = database;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (SqliteTable table : mDatabase.getTables()) {
                table.prepare(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (SqliteTable table : mDatabase.getTables()) {
                // For each table, the upgrade hook runs first, then prepare, then onUpgradeTable
                // with the table itself.
                table.mCallback.onUpgrade(db, oldVersion, newVersion);
                table.prepare(db);
                table.mCallback.onUpgradeTable(db, oldVersion, newVersion, table);
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Runs on every open, after any create or upgrade. Each table's onCreate hook runs,
            // then the database's callback.
            for (SqliteTable table : mDatabase.getTables()) {
                table.mCallback.onCreate(db);
            }
            if (mDatabase.getCallback() != null) {
                mDatabase.getCallback().invoke();
            }
        }
    }
}
