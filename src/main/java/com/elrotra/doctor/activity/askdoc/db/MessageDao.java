/*
 * Reads and writes chat message rows through a caller-supplied SQLiteDatabase, which this class
 * never opens or closes. The table name is passed on every call, so the same code serves both
 * message and amessage. Read methods map each row into an AskDoctorMessage with saveType 1 and
 * return a possibly partial list when a query fails. Write methods build most WHERE clauses by
 * concatenating numeric arguments. getMsgsNoToNet and getMsgsOrderBy bind their string arguments
 * as parameters instead.
 */
package com.elrotra.doctor.activity.askdoc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrotra.doctor.activity.askdoc.model.AskDoctorMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageDao {

	private static final String _ID = "_id";

	private SQLiteDatabase sQLiteDatabase;
	private Context mContext;

	public MessageDao(SQLiteDatabase sQLiteDatabase, Context mContext) {
		this.sQLiteDatabase = sQLiteDatabase;
		this.mContext = mContext;
	}

	/**
	 * Null-safe close for cursors that may never have been assigned.
	 */
	protected void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * 插入一条消息
	 * 
	 * @param message
	 *            消息对象
	 * @return 插入的RowId
	 */
	public long insertMsg(AskDoctorMessage message, String TABLE) {

		ContentValues values = new ContentValues();
		values.put("msgId", message.getMsgId());
		values.put("time", message.getTime());
		values.put("sessionId", message.getSessionId());
		values.put("msgType", message.getMsgType());
		values.put("msgContent", message.getMsgContent());
		values.put("isMe", message.getIsMe());
		values.put("isSent", message.getIsSent());
		values.put("title", message.getTitle());
		values.put("name", message.getName());
		values.put("userId", message.getUserId());
		values.put("mediaId", message.getMediaId());
		// SQLiteDatabase.insert returns -1 rather than throwing on a constraint error.
		return sQLiteDatabase.insert(TABLE, _ID, values);
	}

	/**
	 * 批量插入消息
	 * 
	 * @param messages
	 * @return 插入结果
	 */
	public boolean insertMsgs(List<AskDoctorMessage> messages, String TABLE) {
		// All rows commit together. Because insertMsg returns -1 instead of throwing on most SQL
		// errors, a failed row does not stop the batch. Only other exceptions, such as a null
		// element, reach the catch.
		sQLiteDatabase.beginTransaction();
		try {
			for (AskDoctorMessage message : messages) {
				insertMsg(message, TABLE);
			}
			sQLiteDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			// endTransaction in finally then runs without setTransactionSuccessful, so every row
			// already inserted in this batch is rolled back.
			return false;
		} finally {
			sQLiteDatabase.endTransaction();
		}
		return true;
	}

	/**
	 * 修改一条消息
	 * 
	 * @param msgId
	 */
	public void updateMsgByMsgId(int msgId, String TABLE) {
		ContentValues values = new ContentValues();
		// Setting isSent to 1 is what removes a row from getMsgsNoToNet, which selects isSent = 0.
		values.put("isSent", 1);
		// For msgId 42 the clause is " msgId = 42", and every row with that msgId in the table is
		// updated.
		sQLiteDatabase.update(TABLE, values, " " + "msgId" + " = "
				+ msgId, null);
	}

	/**
	 * 修改一条消息
	 * 
	 * @param msgTime
	 */
	public void updateMsgByMsgTime(long msgTime, String TABLE) {
		ContentValues values = new ContentValues();
		values.put("isSent", 1);
		// Matches on timestamp, so every row sharing that exact time is marked sent.
		sQLiteDatabase.update(TABLE, values, " " + "time" + " = " + msgTime,
				null);
	}

	public Integer getCounts(String TABLE) {
		String sql = "select count(1) from " + TABLE + " ";
		Cursor c = sQLiteDatabase.rawQuery(sql, null);
		// count(1) always yields one row, so an empty table gives 0 here rather than an empty
		// cursor.
		c.moveToFirst();
		Integer count = c.getInt(0);
		if (c != null) {
			c.close();
		}
		return count;
	}

	public List<AskDoctorMessage> getMsgsByWhere(String where, String TABLE) {
		return getMsgsByWhere(where, null, TABLE);
	}

	private List<AskDoctorMessage> getMsgsByWhere(String where,
			String[] selectionArgs, String TABLE) {
		String sql = "select * from " + TABLE;
		// With a null or empty where, every row in the table is returned.
		if (where != null && !"".equals(where)) {
			sql += " where " + where;
		}
		List<AskDoctorMessage> msgs = new ArrayList<AskDoctorMessage>();
		Cursor c = null;
		try {
			c = sQLiteDatabase.rawQuery(sql, selectionArgs);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				do {
					AskDoctorMessage message = new AskDoctorMessage();
					// Added before it is filled; this is safe because the list holds the same
					// object the setters then change.
					msgs.add(message);
					message.setMsgId(c.getLong(c
							.getColumnIndex("msgId")));
					message.setSessionId(c.getInt(c
							.getColumnIndex("sessionId")));
					message.setTime(c.getLong(c.getColumnIndex("time")));
					message.setMsgType(c.getString(c
							.getColumnIndex("msgType")));
					message.setTitle(c.getString(c
							.getColumnIndex("title")));
					message.setName(c.getString(c
							.getColumnIndex("name")));
					message.setMsgContent(c.getString(c
							.getColumnIndex("msgContent")));
					message.setMediaId(c.getString(c
							.getColumnIndex("mediaId")));
					message.setIsMe(c
							.getInt(c.getColumnIndex("isMe")));
					message.setIsSent(c.getInt(c
							.getColumnIndex("isSent")));
					// Every message built from a row here gets saveType 1.
					message.setSaveType(1);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			// Returns whatever rows were mapped before the failure, so the caller cannot tell an
			// error from a short result.
			return msgs;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return msgs;
	}

	public List<AskDoctorMessage> getMsgsBySessionId(int sessionId,
			String TABLE) {
		// For sessionId 5 this queries "sessionId = 5".
		return getMsgsByWhere("sessionId" + " = " + sessionId,
				TABLE);
	}

	/**
	 * 根据SessionId删除消息
	 * 
	 * @param sessionId
	 *            会话ID
	 */
	public void deleteMsgBySessionId(int sessionId, String TABLE) {
		sQLiteDatabase.delete(TABLE, " " + "sessionId" + " = "
				+ sessionId, null);
	}

	/**
	 * 根据消息ID删除消息
	 * 
	 * @param msgId
	 */
	public void deleteMsgByMsgId(long msgId, String TABLE) {
		sQLiteDatabase.delete(TABLE, " " + "msgId" + " = "
				+ msgId, null);
	}

	/**
	 * 删除会话列表及消息
	 */
	public boolean deleteSessions() {
		sQLiteDatabase.beginTransaction();
		try {
			// Only session and message are cleared; rows in amessage are kept.
			sQLiteDatabase.delete("session", null, null);
			sQLiteDatabase.delete("message", null, null);
			sQLiteDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			sQLiteDatabase.endTransaction();
		}
		return true;
	}

	/**
	 * 得到本地未发送消息
	 * 
	 * @param sessionIdStr
	 *            会话ID，为null时不按会话过滤
	 * @return
	 */
	public List<AskDoctorMessage> getMsgsNoToNet(String userId,
			String TABLE, String sessionIdStr) {
		String where = "";
		String[] selectionArgs;
		// A null sessionIdStr drops the session filter and returns all unsent messages for the
		// user; both values are bound as ? parameters.
		if (sessionIdStr != null) {
			where = "userId" + " = ? and "
					+ "isSent" + " = 0 and "
					+ "sessionId" + " = ?";
			selectionArgs = new String[] { userId, sessionIdStr };
		} else {

			where = "userId" + " = ? and "
					+ "isSent" + " = 0";
			selectionArgs = new String[] { userId };

		}
		return getMsgsByWhere(where, selectionArgs, TABLE);
	}

	public List<AskDoctorMessage> getLastTenMsg(int pageSize, int page,
			String userName, String TABLE) {
		// For page 2 and pageSize 10 the limit is "10 , 10", meaning skip 10 rows and take 10;
		// page 1 gives "0 , 10".
		List<AskDoctorMessage> msgs = getMsgsOrderBy((page - 1) * pageSize
				+ " , " + pageSize, userName, TABLE);
		// The query returns the newest rows first by _id, so reversing puts the page in
		// oldest-to-newest order.
		Collections.reverse(msgs);
		return msgs;
	}

	public List<AskDoctorMessage> getMsgsOrderBy(String limit,
			String username, String TABLE) {
		// The clause ends in "limit " and takes the limit expression; null or empty leaves
		// invalid SQL, caught below, giving an empty list.
		String sql = "select * from " + TABLE + " where "
				+ "userId" + " = ? order by "
				+ _ID + " desc limit ";
		if (limit != null && !"".equals(limit)) {
			sql += limit;
		}
		List<AskDoctorMessage> msgs = new ArrayList<AskDoctorMessage>();
		Cursor c = null;
		try {
			// The username is bound to the userId column placeholder.
			c = sQLiteDatabase.rawQuery(sql, new String[] { username });
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				do {
					AskDoctorMessage message = new AskDoctorMessage();
					message.setMsgId(c.getLong(c
							.getColumnIndex("msgId")));
					message.setSessionId(c.getInt(c
							.getColumnIndex("sessionId")));
					message.setTime(c.getLong(c.getColumnIndex("time")));
					message.setMsgType(c.getString(c
							.getColumnIndex("msgType")));
					message.setTitle(c.getString(c
							.getColumnIndex("title")));
					message.setName(c.getString(c
							.getColumnIndex("name")));
					message.setMsgContent(c.getString(c
							.getColumnIndex("msgContent")));
					message.setIsMe(c
							.getInt(c.getColumnIndex("isMe")));
					message.setIsSent(c.getInt(c
							.getColumnIndex("isSent")));
					message.setMediaId(c.getString(c
							.getColumnIndex("mediaId")));
					message.setSaveType(1);
					msgs.add(message);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			// Also covers the invalid SQL left by an empty limit, returning the rows read so far.
			return msgs;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return msgs;
	}
}
