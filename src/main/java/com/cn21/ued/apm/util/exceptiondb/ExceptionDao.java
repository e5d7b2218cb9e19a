/*
 * Stores exception reports as serialized protobuf blobs in the proto_exception table of the
 * database that the shared ExceptionDbHelper instance opens, and reads them back as one batch.
 * insertRecord appends one row per report with a local-time timestamp. getRecords parses every row
 * into a single ExceptionBatch, and deleteRecord empties the whole table. Each method catches and
 * logs exceptions instead of throwing them. Because deletion is not tied to what was read, rows
 * inserted between a getRecords call and a deleteRecord call are removed without having been
 * returned.
 */
package com.cn21.ued.apm.util.exceptiondb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cn21.ued.apm.protocol.message.exception.ExceptionProto;
import com.cn21.ued.apm.protocol.message.batch.ExceptionBatch;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class ExceptionDao {
	private static String TAG = "uxSDK";
	public static void insertRecord(Context context, ExceptionProto data){
		try {
			if(data == null){
				LogUtil.Logger.debug(TAG, "------> I want insert data to proto_exception, but data is null \uff01");
				return;
			}
			SQLiteDatabase db = null;
			ExceptionDbHelper helper = ExceptionDbHelper.getInstance(context);
			if (helper != null)
				db = helper.getWritableDatabase();

			// The unnamed column list relies on the insertTime, datas order from
			// ExceptionDbHelper.onCreate, and the blob is bound as a parameter rather than placed
			// in the SQL text.
			db.execSQL(
					"insert into proto_exception values(datetime('now','localtime'),?)",
					new Object[] { data.toByteArray() });

			LogUtil.Logger.info(TAG, "------> insert into proto_exception success \uff01");
		} catch (Exception e) {
			LogUtil.Logger.error(TAG, "------> exceptionDB insertRecord faile !" + CommonUtils.stackTraceToString(e));
		}
	}
  public static void deleteRecord(Context context) {
    try {
      LogUtil.Logger.info(TAG, "------> delete from proto_exception !");
      SQLiteDatabase db = null;
      ExceptionDbHelper helper = ExceptionDbHelper.getInstance(context);
      if (helper != null)
        db = helper.getWritableDatabase();
      // With no WHERE clause, the table is cleared regardless of insertTime.
      db.execSQL("delete from proto_exception ");

      LogUtil.Logger.debug(TAG, "------> delete from proto_exception success \uff01");
    } catch (Exception e) {
      LogUtil.Logger.error(TAG, "------> exceptionDB deleteRecord faile !" + CommonUtils.stackTraceToString(e));
    }
  }
	/**
	 * Returns null rather than an empty batch when the database cannot be opened, when the table
	 * has no rows, when no row parses, or when any error occurs.
	 */
	public static ExceptionBatch getRecords(Context context){
		try {
			ExceptionBatch records = null;
			
			SQLiteDatabase db = null;
			ExceptionDbHelper helper = ExceptionDbHelper.getInstance(context);
			if (helper != null)
				db = helper.getReadableDatabase();
			
			if (db == null) {
				return null;
			}
			
			ExceptionBatch.Builder builder = ExceptionBatch.newBuilder();
			Cursor cursor = null;
			try{
				cursor = db.rawQuery("select * from proto_exception", null);
				cursor.moveToFirst();
				LogUtil.Logger.info(TAG, "------> exception\u6570\u636e\u5e93\u6709"+cursor.getCount()+"\u6761\u6570\u636e\u3002");
				// On an empty result, moveToFirst leaves the cursor past the end, and this check
				// catches that before the do-while reads a row.
				if (cursor.isAfterLast()) {
					return null;
				}
				List<ExceptionProto> list = new ArrayList<ExceptionProto>();
				do{
					byte[] datas = cursor.getBlob(cursor
							.getColumnIndex("datas"));
					ByteArrayInputStream is = new ByteArrayInputStream(datas);
					ExceptionProto parsed = null;
					try{
					 parsed = ExceptionProto.parseFrom(is);
					}catch(Exception e){
						LogUtil.Logger.error(TAG, "------> \u67e5\u8be2\u5f02\u5e38\u4fe1\u606f\uff0c\u89e3\u6790exception\u65f6\u5931\u8d25\u4e86\uff01\n" + CommonUtils.stackTraceToString(e));
					} 
					
					// A row whose blob fails to parse is logged and skipped, so the batch can hold
					// fewer exceptions than the table has rows.
					if (parsed != null) {
						list.add(parsed);
					}
					
					cursor.moveToNext();
				}while(!cursor.isAfterLast());
				
				if (list != null && list.size() > 0) {
					builder.addAllExceptions(list);
					records = builder.build();
				}
			}catch(Exception ex){
			  LogUtil.Logger.error(TAG, "------> \u67e5\u8be2proto_exception\u5931\u8d25\u4e86\uff01\n" + CommonUtils.stackTraceToString(ex));
              return records;
			}finally{
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
		
			
			return records;
		}catch(Exception e){
			LogUtil.Logger.error(TAG, "getRecords:" + CommonUtils.stackTraceToString(e));
			return null;
		}catch(NoSuchMethodError e){
			LogUtil.Logger.error(TAG, "getRecords:" + CommonUtils.stackTraceToString(e));
			return null;
		}catch(Throwable te){
			LogUtil.Logger.error(TAG, "getRecords:" + CommonUtils.stackTraceToString(te));
			return null;
		}
	}
}
