/*
 * Keeps the most recent address and its geo text in a one-table SQLite database, reached through
 * the shared helper that getInstance returns. addCurrentAddress overwrites every stored row with
 * the new pair and inserts only when the table is empty, so the table holds a single latest entry.
 */
package com.mivitra.taxi.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * create recentAddress.db to store recent spoke address
 */
public class RecentAddressDB extends SQLiteOpenHelper {
	private static final String dbName = "recentAddress.db";
	private static final int dbVersion = 1;
	private static RecentAddressDB instance = null;
	
	private final String addressColumn = "address";
	private final String addressTableName= "address";
	private final String geoColumn = "geo";

	final String createTableSql = "CREATE TABLE "+ addressTableName +"("+addressColumn+" TEXT,"+geoColumn+" TEXT)";

	public static synchronized RecentAddressDB getInstance(Context context) {
	    return instance == null ? new RecentAddressDB(context) : instance;
	}
    private RecentAddressDB(Context context) {
        super(context, dbName, null, dbVersion);
        instance = this;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + addressTableName);
    	// Create tables again
        onCreate(db);
	}

	public void addCurrentAddress(String address, String geo){
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "select * from " + addressTableName;
		Cursor cursor = db.rawQuery(selectQuery, null);
		ContentValues values = new ContentValues();
		values.put(addressColumn,address);
		values.put(geoColumn,geo);
		// The null where clause replaces the pair in all rows; update returns 0 only on an empty
		// table, as on the first call, and the code then inserts the pair.
		int status = db.update(addressTableName,values,null,null);
		if (status == 0){
			db.insert(addressTableName,null,values);
		}
		cursor.close();

	}

}
