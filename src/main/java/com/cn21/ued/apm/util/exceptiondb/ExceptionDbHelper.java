/*
 * Opens the exception database at schema version 6 through one lazily created shared helper, and
 * defines the proto_exception table that ExceptionDao reads and writes.
 */
package com.cn21.ued.apm.util.exceptiondb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;

public class ExceptionDbHelper extends SQLiteOpenHelper {
    private static ExceptionDbHelper instance;

    private ExceptionDbHelper(Context context) {
        super(context, "uedapmexception.db", null, 6);

        LogUtil.Logger.debug("uxSDK", "ux create db uedapmexception success !");
    }

    public static ExceptionDbHelper getInstance(Context context) {
        try {
            // The helper is built once, from the first caller's context, and later contexts are
            // ignored. If construction throws, null is returned and the next call tries again.
            if (instance == null) {
                instance = new ExceptionDbHelper(context);
            }
        } catch (Exception e) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE if not exists proto_exception (insertTime datetime, datas BLOB);");

        LogUtil.Logger.debug("uxSDK","------> ux create table proto_exception success !");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 4 or 5 drops the old exception_cache table, and every other
        // version pair leaves existing tables untouched. onCreate uses if not exists, so calling
        // it here does nothing when proto_exception already exists.
        if ((newVersion <= oldVersion) || ((oldVersion != 4) && (oldVersion != 5))) {
            return;
        }

        try {
            db.execSQL("DROP TABLE if exists exception_cache;");

            onCreate(db);
        } catch (Exception e) {
            LogUtil.Logger.error("uxSDK", "------> exceptionDB upgrade faile !" + CommonUtils.stackTraceToString(e));
        }
    }
}
