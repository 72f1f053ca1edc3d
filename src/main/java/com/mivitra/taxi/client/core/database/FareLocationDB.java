/*
 * Caches fare locations for a fleet in a local SQLite table, one row per entry, each tagged with
 * the fleet ID the caller supplies. addFareLocation only appends rows, so callers run clear first
 * to replace the set. getFareLocation reads back just the first row, and any schema version change
 * drops the table, so cached entries must be added again.
 */
package com.mivitra.taxi.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivitra.taxi.client.core.model.fleet.FareLocation;

import java.util.List;

public class FareLocationDB extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "fare_location.db";
	private static final int DATABASE_VERSION = 2;
	private static String TABLE_NAME = "fare_location";

	private String fare;
	private String fareFlatId;
	private String routes;
	private String fleetId;
	private String fromZipCode;
	private String toZipCode;

	String createTableSql;
	/**
	 * Shared helper, built by getInstance because the constructor is private.
	 */
	private static FareLocationDB instance = null;

	private FareLocationDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		fare = "fare";
		fareFlatId = "fareFlatId";
		routes = "routes";
		fromZipCode = "fromZipCode";
		toZipCode = "toZipCode";
		fleetId = "fleetId";
		createTableSql = "CREATE TABLE " + TABLE_NAME + "(" + fare + " TEXT,"
				+ fareFlatId + " TEXT," + routes + " TEXT," + fromZipCode
				+ " TEXT," + toZipCode + " TEXT," + fleetId + " TEXT)";
		instance = this;
	}

	public static synchronized FareLocationDB getInstance(Context context) {
		if (instance == null) {
			instance = new FareLocationDB(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public FareLocation getFareLocation() {
		FareLocation fareLocation = null;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT * FROM " + TABLE_NAME;
		if (!db.isOpen()) {
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		}
		Cursor c = db.rawQuery(query, null);
		if (c.moveToFirst()) {
			fareLocation = new FareLocation();
			// Only the first row is mapped, and the fleet column is written but never read back.
			fareLocation.setFare(c.getFloat(c.getColumnIndex(fare)));
			fareLocation.setRoutes(c.getString(c.getColumnIndex(routes)));
			fareLocation.setFareFlatId(c.getString(c.getColumnIndex(fareFlatId)));
			fareLocation.setFromZipCode(c.getString(c.getColumnIndex(fromZipCode)));
			fareLocation.setToZipCode(c.getString(c.getColumnIndex(toZipCode)));
		}
		c.close();
		return fareLocation;
	}

	public void addFareLocation(List<FareLocation> fareLocationList, String currentFleetId) {
		SQLiteDatabase db = getWritableDatabase();
		// Each list entry becomes its own insert; an empty list writes nothing.
		for (FareLocation fareLocation : fareLocationList) {
			ContentValues values = new ContentValues();
			values.put(fare, fareLocation.getFare());
			values.put(routes, fareLocation.getRoutes());
			values.put(fareFlatId, fareLocation.getFareFlatId());
			values.put(fromZipCode, fareLocation.getFromZipCode());
			values.put(toZipCode, fareLocation.getToZipCode());
			values.put(fleetId, currentFleetId);
			db.insert(TABLE_NAME, null, values);
		}
	}

	public void clear(){
		SQLiteDatabase db = getWritableDatabase();
		// The always-true condition "1" removes every row regardless of fleet.
		db.delete(TABLE_NAME, "1", null);
	}

}
