/*
 * Wraps one SqliteQuery assembled from the settings a Builder collects: each Builder setter stores
 * one option and returns the Builder for chaining, build passes them all at once to the
 * SqliteQuery constructor, and execute hands the work to that query.
 */
package unnamed;

import cn.fenbedex.corelib.core.sqlite.SqliteField;
import cn.fenbedex.corelib.core.sqlite.SqliteQuery;

/**
 * Builds a SqliteQuery step by step; execute runs it in the background and answers on the main
 * thread.
 */
public class SqlQueryBuilder {

    private final SqliteQuery mQuery;

    private SqlQueryBuilder(SqliteQuery query) {
        mQuery = query;
    }

    public void execute() {
        mQuery.execute();
    }

    public static class Builder {

        private final Class<?> mEntityClass;
        private String mWhere;
        private SqliteField mOrderBy;
        /**
         * Ascending unless ascending(false) is called; the order only matters when orderBy sets a
         * column.
         */
        private boolean mAscending = true;
        /**
         * Stays 0 unless limit is called, and 0 is passed to SqliteQuery as it stands.
         */
        private int mLimit;
        private SqliteQuery.Callback mCallback;

        public Builder(Class<?> entityClass) {
            mEntityClass = entityClass;
        }

        public Builder where(String where) {
            mWhere = where;
            return this;
        }

        public Builder orderBy(SqliteField column) {
            mOrderBy = column;
            return this;
        }

        public Builder ascending(boolean ascending) {
            mAscending = ascending;
            return this;
        }

        public Builder limit(int limit) {
            mLimit = limit;
            return this;
        }

        public Builder callback(SqliteQuery.Callback callback) {
            mCallback = callback;
            return this;
        }

        /**
         * setCallback and setListener store the same field as callback, so whichever of the three
         * runs last wins.
         */
        public Builder setCallback(SqliteQuery.Callback callback) {
            return callback(callback);
        }

        public Builder setListener(SqliteQuery.Callback listener) {
            return callback(listener);
        }

        public SqlQueryBuilder build() {
            // Every call makes a fresh SqliteQuery from the settings as they are now, so a Builder
            // can be changed and built again.
            return new SqlQueryBuilder(new SqliteQuery(mEntityClass, mWhere, mOrderBy, mAscending, mLimit, mCallback));
        }
    }
}
