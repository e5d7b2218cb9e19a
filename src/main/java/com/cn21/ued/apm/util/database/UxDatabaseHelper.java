/*
 * SQLiteOpenHelper for "uedapm.db" at schema version 10, shared through getInstance so that every
 * null-database fallback in UxDatabase opens the same helper. onCreate builds the two proto_* blob
 * tables and the user, page_info and product_info tables. onUpgrade from versions 1 to 8 makes
 * sure the blob tables exist, drops older cache tables, and recreates page_info and product_info
 * empty. From version 9 it only adds proto_trafficInfo. Every CREATE uses "if not exists" and
 * every DROP uses "if exists", so repeating a step does no harm.
 */
package com.cn21.ued.apm.util.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil.Logger;

public class UxDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Built on the first getInstance call with that call's context; contexts passed on later calls
	 * are ignored.
	 */
	private static UxDatabaseHelper instance;
	
	public UxDatabaseHelper(Context context) {
		// When the version stored on the device is lower than 10, onUpgrade is called with the
		// stored version as oldVersion.
		super(context, "uedapm.db", null, 10 );
	}
	
	public static UxDatabaseHelper getInstance(Context context){
		if(instance == null){
			instance = new UxDatabaseHelper(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createProtoTrafficTable(db); // 创建保存流量proto数据的数据库表 
		createProtoUxTable(db);   // 创建保存Ux proto数据的数据库表
		
		createTables(db);
	}

	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each branch tests one exact oldVersion, so only one branch runs. Later branches drop a
		// superset of the tables dropped by earlier ones. The user table is never dropped, so
		// saved user rows survive an upgrade, while product_info and page_info are emptied.
		if(newVersion > oldVersion){
			try{
				//从1版本升级
				if(oldVersion == 1){
					createProtoTrafficTable(db); 
					createProtoUxTable(db);  
					
					dropUeTables(db);
					createTables(db);
				}
				//从2版本升级
				if(oldVersion == 2){
					createProtoTrafficTable(db); 
					createProtoUxTable(db);  
					
					dropPageTables(db);
					dropUeTables(db);					
					createTables(db);
				}
				//从3版本升级
				if(oldVersion == 3){
					createProtoTrafficTable(db); 
					createProtoUxTable(db);  
					
					dropProductTable(db);
					dropPageTables(db);
					dropUeTables(db);					
					createTables(db);
				}
				//从4版本升级
				if(oldVersion == 4){
					createProtoTrafficTable(db); 
					createProtoUxTable(db);  
					
					dropHttpTable(db);
					dropProductTable(db);
					dropPageTables(db);
					dropUeTables(db);					
					createTables(db);
				}
				//从5版本升级
				if(oldVersion == 5){
					createProtoTrafficTable(db); 
					createProtoUxTable(db);  
					
					dropPackageTables(db); //删除package等缓存表
					
					dropHttpTable(db);
					dropProductTable(db);
					dropPageTables(db);
					dropUeTables(db);					
					createTables(db);
				}
				//从6版本升级
				if(oldVersion == 6){
					createProtoTrafficTable(db); 
					createProtoUxTable(db);
					
					dropBlockTable(db); // 删除卡顿分析表
					
					dropPackageTables(db);
					dropHttpTable(db);
					dropProductTable(db);
					dropPageTables(db);
					dropUeTables(db);					
					createTables(db);
				}
				//从7版本升级
				if(oldVersion == 7){
					createProtoTrafficTable(db); 
					createProtoUxTable(db); 
					
					dropNetworkTable(db);
					dropBlockTable(db); // 删除卡顿分析表
					
					dropPackageTables(db);
					dropHttpTable(db);
					dropProductTable(db);
					dropPageTables(db);
					dropUeTables(db);					
					createTables(db);
				}
				// 从8版本升级
				if (oldVersion == 8) {
					createProtoTrafficTable(db);
					createProtoUxTable(db);
					
					dropFpsTables(db); // 删除FpsCaution 采集表和Traffic采集表 
					
					dropNetworkTable(db);
					dropBlockTable(db); // 删除卡顿分析表
					
					dropPackageTables(db);
					dropHttpTable(db);
					dropProductTable(db);
					dropPageTables(db);
					dropUeTables(db);					
					createTables(db);
				}
				// 从9版本升级
				if (oldVersion == 9) {
					createProtoTrafficTable(db);
				}
				
			} catch(Exception e){
				Logger.error("uxSDK", "------> Database upgrade faile !" + CommonUtils.stackTraceToString(e));
			}
		}
	}
	
	
	public void createProtoTrafficTable(SQLiteDatabase db){
		// The column order id, insertTime, datas is what UxDatabase.insertData's column-less
		// insert relies on.
		db.execSQL("CREATE TABLE if not exists proto_trafficInfo (id INTEGER PRIMARY KEY AUTOINCREMENT, insertTime VARCHAR, datas BLOB);");
	}

	public void createProtoUxTable(SQLiteDatabase db){
		db.execSQL("CREATE TABLE if not exists proto_uxInfo (id INTEGER PRIMARY KEY AUTOINCREMENT, insertTime VARCHAR, datas BLOB);");
	}
	
	public void createTables(SQLiteDatabase db){
		// None of these tables has a key or a uniqueness constraint, so repeated inserts add
		// duplicate rows. The user column order matches saveUser's positional insert.
		db.execSQL("CREATE TABLE if not exists user (imei VARCHAR, mac VARCHAR, apmid VARCHAR, createTime VARCHAR);");
		db.execSQL("CREATE TABLE if not exists page_info (pageMark VARCHAR, status VARCHAR);");		
		db.execSQL("CREATE TABLE if not exists product_info (productId VARCHAR, publicKey VARCHAR);");
	}
	
	/**
	 * These drops, like the other drop helpers, are called only from onUpgrade in the code shown,
	 * to remove tables earlier schemas created.
	 */
	public void dropFpsTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE if exists fps_cache;");
		db.execSQL("DROP TABLE if exists fpsown_cache;");
		db.execSQL("DROP TABLE if exists trafficinfoown_cache ;");
	}
	public void dropNetworkTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE if exists network_cache;");
	}
	public void dropBlockTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE if exists blockown_cache;");
	}
	
	public void dropPackageTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE if exists package_cache;");
		db.execSQL("DROP TABLE if exists ubueown_cache;");
		db.execSQL("DROP TABLE if exists httpown_cache;");
		db.execSQL("DROP TABLE if exists customeventown_cache;");
		db.execSQL("DROP TABLE if exists common_cache;");
	}
	
	public void dropHttpTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE if exists http_cache;");
	}
	
	public void dropProductTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE if exists product_info;");
	}
	
	
	/**
	 * Drops page_info together with customevent_cache; createTables later recreates only
	 * page_info.
	 */
	public void dropPageTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE if exists page_info;");
		db.execSQL("DROP TABLE if exists  customevent_cache;");
	}
	public void dropUeTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE if exists ue_cache;");
		db.execSQL("DROP TABLE if exists ub_cache;");
		db.execSQL("DROP TABLE if exists exception_cache;");
	}
}
