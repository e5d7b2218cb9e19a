/*
 * Creates the local IM SQLite database: a session table plus two message tables, message and
 * amessage, with identical columns. When DB_VERSION changes, onUpgrade drops and recreates both
 * message tables, so stored messages are lost while session rows survive. MessageDao relies on
 * these column names.
 */
package com.elrotra.doctor.activity.askdoc.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Im数据库
 */
public class IMDataBase extends SQLiteOpenHelper {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which discards
	 * every stored message.
	 */
	private static final int DB_VERSION = 3;

	private static final String _ID = "_id";

	public static final String DB_NAME = "EHealthIMDatabase.db";

	public IMDataBase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Runs only when the database file does not yet exist; existing installs get their table
	 * changes through onUpgrade instead.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// 会话表
		db.execSQL("create table  " + "session"
				+ "(" + _ID + " integer primary key autoincrement,"
				+ "sessionId" + " text," + "creatTime"
				+ " text," + "statue" + " text," + "photoMe" + " text,"
				+ "photoReversed" + " text" + ")");

		// 消息表
		db.execSQL("create table  " + "message"
				+ "(" + _ID + " integer primary key autoincrement,"
				+ "msgId" + " text," + "sessionId" + " text,"
				+ "time" + " text," + "msgType" + " text," + "msgContent"
				+ " text," + "isMe" + " text," + "name" + " text," + "title"
				+ " text," + "userId" + " userId," + "mediaId" + " mediaId,"
				+ "isSent" + " text" + ")");

		db.execSQL("create table  " + "amessage" + "("
				+ _ID + " integer primary key autoincrement,"
				+ "msgId" + " text," + "sessionId" + " text,"
				+ "time" + " text," + "msgType" + " text," + "msgContent"
				+ " text," + "isMe" + " text," + "name" + " text," + "title"
				+ " text," + "userId" + " userId," + "mediaId" + " mediaId,"
				+ "isSent" + " text" + ")");

	}

	/**
	 * Ignores oldVersion and always rebuilds both message tables the same way, whichever version
	 * the user upgrades from.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists " + "message");
		db.execSQL("drop table if exists " + "amessage");

		db.execSQL("create table  " + "message"
				+ "(" + _ID + " integer primary key autoincrement,"
				+ "msgId" + " text," + "sessionId" + " text,"
				+ "time" + " text," + "msgType" + " text," + "msgContent"
				+ " text," + "isMe" + " text," + "name" + " text," + "title"
				+ " text," + "userId" + " userId," + "mediaId" + " mediaId,"
				+ "isSent" + " text" + ")");

		db.execSQL("create table  " + "amessage" + "("
				+ _ID + " integer primary key autoincrement,"
				+ "msgId" + " text," + "sessionId" + " text,"
				+ "time" + " text," + "msgType" + " text," + "msgContent"
				+ " text," + "isMe" + " text," + "name" + " text," + "title"
				+ " text," + "userId" + " userId," + "mediaId" + " mediaId,"
				+ "isSent" + " text" + ")");
	}
}
