/*
 * Holds one shared SQLiteOpenHelper and runs QueryExecutor callbacks against its writable
 * database. initializeInstance must be called before getInstance, which otherwise throws
 * IllegalStateException; calling it again keeps the same instance but replaces the helper.
 */
package com.elrotra.doctor.activity.askdoc.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库访问入口，QueryExecutor在调用线程上执行
 */
public class DatabaseManager {

    private static DatabaseManager instance;
    private SQLiteOpenHelper mDatabaseHelper;

    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        instance.mDatabaseHelper = helper;
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DatabaseManager is not initialized");
        }
        return instance;
    }

    /**
     * Synchronized on the manager, so executors run one at a time; the database is not closed
     * afterwards.
     */
    public synchronized void executeQuery(QueryExecutor executor) {
        SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        executor.run(database);
    }
}
