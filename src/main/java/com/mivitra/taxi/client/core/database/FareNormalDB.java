/*
 * Stores normal fare schedules for a fleet in a local SQLite table. addFareNormal writes one row
 * per schedule, tagged with the caller's fleet ID, and getFareNormal rebuilds a FareNormal from
 * the first row only. Rows pile up across calls, so replacing the set requires clear beforehand.
 * Any version change drops and recreates the table, discarding cached schedules, and callers share
 * the single object through getInstance.
 */
package com.mivitra.taxi.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivitra.taxi.client.core.model.fleet.FareNormal;

import java.util.List;

public class FareNormalDB extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "fare_normal.db";
	private static final int DATABASE_VERSION = 2;
	private static String TABLE_NAME = "fare_normal";

	/**
	 * Column names; _id is a plain TEXT column holding the schedule's own id, not a key SQLite
	 * generates.
	 */
	private String id;
	private String minPreBook;
	private String feeAfterFirstDistance;
	private String startingASAP;
	private String name;
	private String feeTimeOver;
	private String startingPreBook;
	private String timeOver;
	private String feeWaiting;
	private String feeFirstDistance;
	private String minASAP;
	private String fleetId;

	String createTableSql;
	private static FareNormalDB instance = null;

	private FareNormalDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		id = "_id";
		minPreBook = "minPreBook";
		feeAfterFirstDistance = "feeAfterFirstDistance";
		startingASAP = "startingASAP";
		name = "name";
		feeTimeOver = "feeTimeOver";
		startingPreBook = "startingPreBook";
		timeOver = "timeOver";
		feeWaiting = "feeWaiting";
		feeFirstDistance = "feeFirstDistance";
		minASAP = "minASAP";
		fleetId = "fleetId";
		// The fee columns are FLOAT while the min, starting and timeOver columns are INTEGER,
		// matching the getFloat and getInt calls in getFareNormal.
		createTableSql = "CREATE TABLE " + TABLE_NAME + "(" + id + " TEXT,"
				+ minPreBook + " INTEGER," + feeAfterFirstDistance + " FLOAT,"
				+ startingASAP + " INTEGER," + name + " TEXT," + feeTimeOver
				+ " FLOAT," + startingPreBook + " INTEGER," + timeOver
				+ " INTEGER," + feeWaiting + " FLOAT," + feeFirstDistance
				+ " FLOAT," + minASAP + " INTEGER," + fleetId + " TEXT)";
		// The constructor also publishes itself as the shared instance that getInstance returns.
		instance = this;
	}

	public static synchronized FareNormalDB getInstance(Context context) {
		if (instance == null) {
			instance = new FareNormalDB(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version changes discard cached rows instead of migrating them.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public FareNormal getFareNormal() {
		FareNormal fareNormal = null;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT * FROM " + TABLE_NAME;
		if (!db.isOpen()) {
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		}
		Cursor c = db.rawQuery(query, null);
		// Columns are looked up by name, so the mapping does not depend on the column order in
		// createTableSql; the fleet column is not read back.
		if (c.moveToFirst()) {
			fareNormal = new FareNormal();
			fareNormal.set_id(c.getString(c.getColumnIndex(id)));
			fareNormal.setFeeAfterFirstDistance(c.getFloat(c.getColumnIndex(feeAfterFirstDistance)));
			fareNormal.setMinPreBook(c.getInt(c.getColumnIndex(minPreBook)));
			fareNormal.setName(c.getString(c.getColumnIndex(name)));
			fareNormal.setStartingASAP(c.getInt(c.getColumnIndex(startingASAP)));
			fareNormal.setFeeTimeOver(c.getFloat(c.getColumnIndex(feeTimeOver)));
			fareNormal.setStartingPreBook(c.getInt(c.getColumnIndex(startingPreBook)));
			fareNormal.setTimeOver(c.getInt(c.getColumnIndex(timeOver)));
			fareNormal.setFeeWaiting(c.getFloat(c.getColumnIndex(feeWaiting)));
			fareNormal.setFeeFirstDistance(c.getFloat(c.getColumnIndex(feeFirstDistance)));
			fareNormal.setMinASAP(c.getInt(c.getColumnIndex(minASAP)));
		}
		c.close();
		return fareNormal;
	}

	public void addFareNormal(List<FareNormal> fareNormalList, String currentFleetId) {
		SQLiteDatabase db = getWritableDatabase();
		// Each schedule becomes its own insert with the same fleet ID; an empty list writes
		// nothing, and existing rows are left in place.
		for (FareNormal fareNormal : fareNormalList) {
			ContentValues values = new ContentValues();
			values.put(id, fareNormal.get_id());
			values.put(feeAfterFirstDistance, fareNormal.getFeeAfterFirstDistance());
			values.put(minPreBook, fareNormal.getMinPreBook());
			values.put(name, fareNormal.getName());
			values.put(startingASAP, fareNormal.getStartingASAP());
			values.put(feeTimeOver, fareNormal.getFeeTimeOver());
			values.put(startingPreBook, fareNormal.getStartingPreBook());
			values.put(timeOver, fareNormal.getTimeOver());
			values.put(feeWaiting, fareNormal.getFeeWaiting());
			values.put(feeFirstDistance, fareNormal.getFeeFirstDistance());
			values.put(minASAP, fareNormal.getMinASAP());
			values.put(fleetId, currentFleetId);
			db.insert(TABLE_NAME, null, values);
		}
	}

	public void clear(){
		SQLiteDatabase db = getWritableDatabase();
		// The always-true condition "1" deletes every row regardless of fleet.
		db.delete(TABLE_NAME, "1", null);
	}

}
