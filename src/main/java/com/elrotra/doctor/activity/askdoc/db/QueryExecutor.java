/*
 * A callback interface: each implementation receives an SQLiteDatabase in run.
 */
package com.elrotra.doctor.activity.askdoc.db;

import android.database.sqlite.SQLiteDatabase;

public interface QueryExecutor {

	public void run(SQLiteDatabase sQLiteDatabase);
}
