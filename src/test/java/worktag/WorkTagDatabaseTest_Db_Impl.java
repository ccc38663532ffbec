/*
 * Supplies Room's open helper and invalidation tracker for the test Db. The WorkTag table is
 * created when the database is first created. On each open the database is handed to Room and its
 * change tracking is set up.
 */
package worktag;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/** Hand-written stand-in for the code Room's annotation processor would generate for the test Db. */
public final class WorkTagDatabaseTest_Db_Impl extends WorkTagDatabaseTest.Db {
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // For the in-memory builder the configured name is null, so the helper keeps the database
        // in memory; Callback(1) matches version 1 in @Database.
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(new SupportSQLiteOpenHelper.Callback(1) {
                    @Override
                    public void onCreate(SupportSQLiteDatabase db) {
                        // The key on both columns makes a repeated (tag, spec id) pair a conflict,
                        // which is why the test's repeated insert adds no row.
                        db.execSQL("CREATE TABLE IF NOT EXISTS WorkTag (tag TEXT NOT NULL, "
                                + "work_spec_id TEXT NOT NULL, PRIMARY KEY(tag, work_spec_id))");
                    }

                    @Override
                    public void onOpen(SupportSQLiteDatabase db) {
                        mDatabase = db;
                        internalInitInvalidationTracker(db);
                    }

                    @Override
                    public void onUpgrade(SupportSQLiteDatabase db, int from, int to) {
                    }
                }).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "WorkTag");
    }

    @Override
    public void clearAllTables() {
        // Deletes the rows but keeps the table.
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM WorkTag");
    }

    @Override
    WorkTagDao workTagDao() {
        return new WorkTagDaoImpl(this);
    }
}
