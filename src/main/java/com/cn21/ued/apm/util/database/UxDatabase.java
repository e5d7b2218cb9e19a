/*
 * Static helpers that read and write the SDK's SQLite tables: two blob queues whose rows hold an
 * id, an insert time and a byte payload, plus the page_info, product_info and user tables. Each
 * method accepts an open database or null; on null it falls back to the database of the shared
 * UxDatabaseHelper. Every database call sits inside a catch of Throwable that only logs, so
 * callers see failure only as null, false or no effect. loadProductInfo and queryLatestUser copy
 * what they read into ApmPrefs. saveUser sets AppState.userSaved, and updateCreateTime acts only
 * while that flag is set, clearing it before it rewrites the newest user's createTime.
 */
package com.cn21.ued.apm.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;

import com.cn21.ued.apm.config.ApmPrefs;
import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.model.ApmUser;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UxDatabase {

	private static String TAG = "uxSDK";
	
	/**
	 * Appends one row to a blob table. The table name is concatenated into the SQL, so it must be
	 * a table with the proto_* layout from UxDatabaseHelper. Data that CommonUtils.isEmptyBytes
	 * reports as empty is logged and skipped, and nothing is written.
	 */
	public static void insertData(Context context, byte[] data, SQLiteDatabase db, String table){
		Logger.debug(TAG, "uxSDK:------> 流量数据持久化存储到表："+table);
		try {
			if(CommonUtils.isEmptyBytes(data)){
				Logger.info(TAG, "------> 要插入"+table+"的数据为空 ！");
				return;
			}
			if(db == null){
				db = UxDatabaseHelper.getInstance(context).getReadableDatabase();
			}
			
			// The insert lists no columns, so it depends on the column order id, insertTime,
			// datas. The null id lets AUTOINCREMENT assign the next id. insertTime is SQLite's
			// current local time as text, which deleteOldData later compares against.
			db.execSQL("insert into "+table+" values(?,datetime('now','localtime'),?)", new Object[]{ null, data} );
			
			Logger.debug(TAG, "------> "+table+"  insert data 成功 ！");
		}catch(SQLiteFullException e){
			Logger.error(TAG, "insertData:"+CommonUtils.stackTraceToString(e));
		}catch(SQLiteDiskIOException e){
			Logger.error(TAG, "insertData:"+CommonUtils.stackTraceToString(e));
		}catch(Exception e){
			Logger.error(TAG, "insertData:"+CommonUtils.stackTraceToString(e));
		}catch(Throwable t){
			Logger.error(TAG, "insertData:"+CommonUtils.stackTraceToString(t));
		}
	}
	
	/**
	 * Removes only the row with the highest id, which under AUTOINCREMENT is the most recently
	 * inserted one. An empty table is left unchanged. queryLastBlob reads that same row, so
	 * calling it and then this method consumes rows newest first.
	 */
	public static void deleteLastRecord(Context context, SQLiteDatabase db, String table){
    	try {
    		if(db == null){
    			db = UxDatabaseHelper.getInstance(context).getReadableDatabase();
			}
    		
    		String sql = "delete from "+table+" where id in(select id from  "+table+" order by id desc limit 1  )";		        		
			db.execSQL(sql);     		
			
    		Logger.debug(TAG, "---------> "+table+"  delect one data 成功 ！");
    	} catch (Throwable e) {
        	Logger.error("uxSDK", "------> delete "+table+" one Data error !\n" +CommonUtils.stackTraceToString(e));
    	}
    }
	
	/**
	 * Returns the datas bytes of the newest row, or null when the table is empty or the query
	 * fails. The row stays in the table.
	 */
	public static byte[] queryLastBlob(Context context, SQLiteDatabase db, String table) {
        byte[] data = null;

        Cursor cursor = null;
        try {
            if (db == null) {
                db = UxDatabaseHelper.getInstance(context).getReadableDatabase();
            }

            cursor = db.rawQuery("select * from " + table + " order by id desc limit 1 ", null);
            Logger.info(TAG, "------> limit 1 時，" + table + " 表有：" + cursor.getCount() + "条数据。");

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                data = cursor.getBlob(cursor.getColumnIndex("datas"));

                Logger.info(TAG, "------> select * from " + table + "  limit 1 成功，记录存在！");
            } else {
                Logger.info(TAG, "------> select * from " + table + " limit 1 成功，记录不存在！");
                return null;
            }
        } catch (Throwable e) {
            Logger.error(TAG, "------> select * from "+table+"  limit 1 失败！" + CommonUtils.stackTraceToString(e));
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return data;
    }
	
	/**
     * 插入PageInfo数据
     */
    public static void insertPageInfo(Context context, String pageMark, String status, SQLiteDatabase db) {
    	try {
    		if(db == null){
    			db = UxDatabaseHelper.getInstance(context).getReadableDatabase();
			}
			Object[] bindArgs = { pageMark, status};
			db.execSQL("insert into page_info(pageMark,status) values(?,?)",bindArgs);
			
			Logger.debug(TAG, "------> page_info insert pageMark记录 成功 ！");
		} catch (Throwable t) {
			Logger.error(TAG, "------> page_info insert pageMark记录 失败 ！" + CommonUtils.stackTraceToString(t));
		}
    }
    
    /**
     *  查询表中是否有这条记录        
     */
    public static boolean hasPageInfo(Context context, String pageMark, SQLiteDatabase db) {
    	boolean result = false;
    	Cursor cursor = null;
    	try {
			if(db == null){
    			db = UxDatabaseHelper.getInstance(context).getReadableDatabase();
			}

			String sql = "select * from page_info where pageMark = ?";
			cursor = db.rawQuery(sql,new String[]{pageMark});
			if(cursor != null && cursor.getCount() > 0){
				result = true;
			}else{
				result = false;
				Logger.debug(TAG, "------> select * from page_info where pageMark = " + pageMark + "成功 !" );
			}
		} catch (Throwable t) {
			Logger.error(TAG, "------> select * from page_info where pageMark = " + pageMark + "出错 !"
					+ CommonUtils.stackTraceToString(t));
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
    	return result;
	}
    
    
	/**
	 *  从数据库中查询产品标识和公钥 ，并将其设置到ApmPrefs中
	 */
	public static boolean loadProductInfo(Context context, SQLiteDatabase db) {
		if(!CommonUtils.isEmptyString(ApmPrefs.getProductId()) && !CommonUtils.isEmptyString(ApmPrefs.getPublicKey())){
			AppState.publicKey = ApmPrefs.getPublicKey();
			return true;
		}
		Cursor cursor = null;
		try {
			if (db == null) {
				db = UxDatabaseHelper.getInstance(context).getReadableDatabase();
			}
			// product_info has no ordering column, so "limit 1" yields whichever row SQLite
			// returns first.
			cursor = db.rawQuery("select * from product_info limit 1", null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				String productId = cursor.getString(cursor.getColumnIndex("productId"));			
				String publicKey = cursor.getString(cursor.getColumnIndex("publicKey"));
				
				ApmPrefs.setProductId(productId);  // 将产品标识设置到ApmPrefs中
				ApmPrefs.setPublicKey(publicKey);  //将公钥设置到ApmPrefs中
				
				Logger.info(TAG, "------> 从数据库中查询出产品标识和公钥 !");
			}else{
				Logger.info(TAG, "数据库不存在产品标识和公钥 !");
				Logger.info(TAG, "------> select * from product_info 成功，不存在记录 !");
				return false;
			}
			
			return true;
			
		} catch (Throwable t) {
			Logger.error(TAG, "------> select * from product_info 出错 !\n" + CommonUtils.stackTraceToString(t));
		} finally {
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return false;
	}
    
	/**
     * 将产品信息存入到数据库中
     */
    public static void insertProductRecord(Context context, String productId, String publicKey, SQLiteDatabase db){
    	try {
			if(db == null){
				db = UxDatabaseHelper.getInstance(context).getReadableDatabase();
			}
    		String sql = "insert into product_info(productId,publicKey) values(?,?)";
    		db.execSQL(sql, new String[]{productId, publicKey});
		} 
    	catch (Throwable e) {
    		Logger.error("uxSDK", "------> insertProductRecord出错 !\n" + CommonUtils.stackTraceToString(e));
		}
    }
	
	
	/**
	 * 查询数据库中最新的用户信息
	 */
	public static ApmUser queryLatestUser(Context context,  SQLiteDatabase db) {
		ApmUser user = null;
		Cursor cursor = null;
		try {
			if (db == null) {
				db = UxDatabaseHelper.getInstance(context).getReadableDatabase();
			}
			cursor = db.rawQuery("select * from user t order by t.createTime desc limit 1", null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				String imei = cursor.getString(cursor.getColumnIndex("imei"));
				String mac = cursor.getString(cursor.getColumnIndex("mac"));
				String apmid = cursor.getString(cursor.getColumnIndex("apmid"));
				String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
				Logger.debug(UxDatabase.TAG, "imei is:" + imei);
				// A 13-character value is treated as epoch milliseconds, such as 1500000000000,
				// and turned into formatted time text before being stored on the user.
				if (createTime.length() == 13){
					createTime = CommonUtils.formatMillisToTime(createTime);
				}
				
				// 将用户信息设置到ApmUser中
				user = new ApmUser();
				user.setApmId(apmid);
				user.setCreateTime(createTime);
				user.setImei(imei);
				user.setMac(mac);
				
				// 将用户信息设置到ApmPrefs中
				ApmPrefs.setApmId(apmid);
				// ApmPrefs keeps createTime as milliseconds, so the formatted text is parsed back
				// here.
				ApmPrefs.setCreateTime(CommonUtils.parseTimeToMillis(createTime));
				ApmPrefs.setImei(imei);
				ApmPrefs.setMac(mac);
				
				Logger.debug(TAG, "------> 从数据库中查询出用户标识！");
				
			} else {
				Logger.debug(TAG, "------> 数据库不存在用户标识！");
				return null;
			}
		} catch (Throwable t) {
			Logger.error("uxSDK", "------> 查询数据库中的用户标识出错！" + CommonUtils.stackTraceToString(t));
			return null;
		} finally {
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return user;
	}
	
	
	/**
	 * Requires a non-null user with a non-empty apmId and createTime; otherwise it returns false
	 * without touching the database. The positional insert follows the user column order imei,
	 * mac, apmid, createTime.
	 */
	public static boolean saveUser(Context context, ApmUser user, SQLiteDatabase db) {
		if(user == null){
			return false;
		}
		if(CommonUtils.isEmptyString(user.getApmId()) || CommonUtils.isEmptyString(user.getCreateTime())){
			return false;
		}
		try {
			if (db == null) {
				db = UxDatabaseHelper.getInstance(context).getWritableDatabase();
			}
			String sql = "insert into user values(?,?,?,?)";
			db.execSQL(sql, new String[] { user.getImei(), user.getMac(), user.getApmId(), user.getCreateTime() });
			// The flag is set only after the insert succeeds, and it permits updateCreateTime to
			// act once.
			AppState.userSaved = true;
		} catch (Throwable e) {
			Logger.error("uxSDK", "------> save apmUser出错!" + CommonUtils.stackTraceToString(e));
			return false;
		}
		Logger.debug("uxSDK", "------> save apmUser成功 !");
		return true;
	}

	/**
	 * 删除7天前的数据
	 */
	public static void deleteOldData(final Context context, SQLiteDatabase db, String table) {
		try {
			if (db == null) {
				db = UxDatabaseHelper.getInstance(context).getReadableDatabase();
			}
			// Compares insertTime, written in local time by insertData, with the local time seven
			// days ago.
			String sql = "delete from " + table + " where insertTime < datetime('now','localtime','-7 day') ";
			db.execSQL(sql);
			Logger.info(TAG, "------> delete " + table + " old Data success !");
		} catch (Throwable e) {
			Logger.error(TAG, "------> delete " + table + " old Data error !\n" + CommonUtils.stackTraceToString(e));
		}
	}
	
	
	/**
	 * Runs only after a successful saveUser. It parses the newest user's createTime to
	 * milliseconds and adjusts the value with clientTimeToServerTime. It then writes the result
	 * back as yyyyMMddHHmmss text and stores the adjusted milliseconds in ApmPrefs.
	 */
	public static void updateCreateTime(final Context context, SQLiteDatabase db) {
		if(!AppState.userSaved){
			return;
		}
		if(context == null){
			return;
		}
		Cursor cursor = null;
		try {
			if (db == null) {
				db = UxDatabaseHelper.getInstance(context).getReadableDatabase();
			}
			// The flag is cleared before the query, so a later failure does not cause this method
			// to run again.
			AppState.userSaved = false;
			cursor = db.rawQuery("select * from user t order by t.createTime desc limit 1", null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
				String apmid = cursor.getString(cursor.getColumnIndex("apmid"));

				Logger.debug(TAG, createTime);

				long time = CommonUtils.parseTimeToMillis(createTime);
				time = CommonUtils.clientTimeToServerTime(time);

				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				// The fixed GMT+8 zone makes the stored text independent of the device's own time
				// zone.
				TimeZone tz = TimeZone.getTimeZone("GMT+8");// 设置时区为东八区
				sdf.setTimeZone(tz);

				createTime = sdf.format(new Date(time));
				Logger.debug(TAG, createTime);
				// The update always goes through the shared helper's writable database, even when
				// the caller passed in a database.
				db = UxDatabaseHelper.getInstance(context).getWritableDatabase();

				ContentValues cv = new ContentValues();
				cv.put("createTime", createTime);
				// The row is matched by apmid, so every row with that apmid receives the new
				// createTime.
				db.update("user", cv, "apmid=?", new String[] { apmid });
				ApmPrefs.setCreateTime(time);
			}
		} catch (Throwable t) {
			Logger.error(TAG, "upDateCreateTime:" + CommonUtils.stackTraceToString(t));
		} finally {
			// Only the cursor is closed; the database is the shared or the caller's one.
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
	}
	
}
