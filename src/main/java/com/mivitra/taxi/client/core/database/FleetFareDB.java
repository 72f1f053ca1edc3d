/*
 * Caches one fleet's surcharge, tip and cancellation-policy settings in a local SQLite table.
 * addFleetFare flattens a FleetFare, including its CancellationPolicy, into one row tagged with
 * the caller's fleet ID, and getFleetFare rebuilds both objects from the first row. updateTips
 * rewrites the tips column on every row, and getTips reads it back, giving 0 when the table is
 * empty. addFleetFare only appends, so clear is needed first to replace the stored fare.
 */
package com.mivitra.taxi.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivitra.taxi.client.core.model.fleet.CancellationPolicy;
import com.mivitra.taxi.client.core.model.fleet.FleetFare;

public class FleetFareDB extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "fleet_fare.db";
	private static final int DATABASE_VERSION = 3;
	private static String TABLE_NAME = "fleet_fare";

	private String airportSurcharge;
	private String heavyTrafficSurcharge;
	private String tips;
	private String rushHour;
	private String rushHourSurcharge;
	/**
	 * The three cp_ columns hold the cancellation policy's value, times and duration as separate
	 * integers, because the policy is stored flat in the same row.
	 */
	private String cpValue;
	private String cpTime;
	private String cpDuration;
	private String fleetId;

	String createTableSql;
	private static FleetFareDB instance = null;

	private FleetFareDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		airportSurcharge = "airportSurcharge";
		heavyTrafficSurcharge = "heavyTrafficSurcharge";
		tips = "tips";
		rushHour = "rushHour";
		rushHourSurcharge = "rushHourSurcharge";
		fleetId = "fleetId";
		cpValue = "cp_value";
		cpTime = "cp_time";
		cpDuration = "cp_duration";
		createTableSql = "CREATE TABLE " + TABLE_NAME + "(" + airportSurcharge
				+ " INTEGER," + heavyTrafficSurcharge + " INTEGER," + tips
				+ " INTEGER," + rushHour + " INTEGER," + rushHourSurcharge
				+ " INTEGER," + cpValue
				+ " INTEGER," + cpTime
				+ " INTEGER," + cpDuration
				+ " INTEGER," + fleetId
				+ " TEXT)";
		// The constructor also publishes itself as the shared instance that getInstance returns.
		instance = this;
	}

	public static synchronized FleetFareDB getInstance(Context context) {
		if (instance == null) {
			instance = new FleetFareDB(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version changes drop the table, so the fare must be added again afterwards.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public FleetFare getFleetFare() {
		FleetFare fleetFare = null;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT * FROM " + TABLE_NAME;
		if (!db.isOpen()) {
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		}
		Cursor c = db.rawQuery(query, null);
		if (c.moveToFirst()) {
			fleetFare = new FleetFare();
			fleetFare.setRushHour(c.getInt(c.getColumnIndex(rushHour)));
			fleetFare.setAirportSurcharge(c.getInt(c
					.getColumnIndex(airportSurcharge)));
			fleetFare.setTips(c.getInt(c.getColumnIndex(tips)));
			fleetFare.setHeavyTrafficSurcharge(c.getInt(c
					.getColumnIndex(heavyTrafficSurcharge)));
			fleetFare.setRushHourSurcharge(c.getInt(c
					.getColumnIndex(rushHourSurcharge)));
			// The cp_value, cp_time and cp_duration columns are passed to the CancellationPolicy
			// constructor in that order.
			fleetFare.setCancellationPolicy(new CancellationPolicy(c.getInt(c.getColumnIndex(cpValue)),
					c.getInt(c.getColumnIndex(cpTime)), c.getInt(c.getColumnIndex(cpDuration))));
		}
		c.close();
		return fleetFare;
	}

	public void addFleetFare(FleetFare fleetFare, String currentFleetId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(rushHour, fleetFare.getRushHour());
		values.put(airportSurcharge, fleetFare.getAirportSurcharge());
		values.put(tips, fleetFare.getTips());
		values.put(heavyTrafficSurcharge, fleetFare.getHeavyTrafficSurcharge());
		values.put(rushHourSurcharge, fleetFare.getRushHourSurcharge());
		// getCancellationPolicy() must not return null here, since its getters are called on it
		// directly.
		values.put(cpValue, fleetFare.getCancellationPolicy().getValue());
		values.put(cpTime, fleetFare.getCancellationPolicy().getTimes());
		values.put(cpDuration, fleetFare.getCancellationPolicy().getDuration());
		values.put(fleetId, currentFleetId);
		db.insert(TABLE_NAME, null, values);
	}

	public void updateTips(String tipsNumber) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// The INTEGER column's affinity stores numeric text such as "15" as the integer 15, which
		// getTips then reads with getInt.
		values.put(tips, tipsNumber);
		// A null where clause updates every row; on an empty table nothing is written and no row
		// is created.
		db.update(TABLE_NAME, values, null, null);
	}

	public int getTips() {
		int tipsInt = 0;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT " + tips + " from " + TABLE_NAME;
		if (!db.isOpen()) {
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		}
		Cursor c = db.rawQuery(query, null);
		if (c.moveToFirst()) {
			tipsInt = c.getInt(0);
		}
		c.close();
		return tipsInt;
	}

	public void clear() {
		SQLiteDatabase db = getWritableDatabase();
		// The always-true condition "1" deletes every row.
		db.delete(TABLE_NAME, "1", null);
	}

}
