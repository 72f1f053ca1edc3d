/*
 * Keeps revision counters in a local SQLite database with two tables: a user table meant to hold
 * one row of counters plus the app version, and a fleet table with one row per fleet id with fare
 * and vehicle type fields. getInstance builds the helper once, and all callers share it and its
 * database file. addRVSSetting writes both tables by trying an update first and inserting only
 * when no row matched. getRVSSetting reads the user row back and attaches the fleet rows that
 * getFleetRevisions loads in a second query.
 */
package com.mivitra.taxi.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivitra.taxi.BuildConfig;
import com.mivitra.taxi.client.core.model.revision.FleetRevision;
import com.mivitra.taxi.client.core.model.revision.RVSSetting;

import java.util.ArrayList;
import java.util.List;

public class RVSSettingDB extends SQLiteOpenHelper {
	private static final String dbName = "revision_setting.db";
	/**
	 * Raising this number makes onUpgrade drop and recreate both tables on the next open, so every
	 * stored revision is lost.
	 */
	private static final int dbVersion = 5;
	/**
	 * Set by the private constructor rather than by getInstance; because getInstance is
	 * synchronized, two threads cannot each build a helper.
	 */
	private static RVSSettingDB instance = null;
	
	private static String fleetTableName = "fleet_setting";
	private static String userTableName = "user_setting";
	
	//fleet revision table
	private String fleetIdColumn = "fleetId";
	private String vehicleTypeColumn = "vehicleType";
	private String fareFlatColumn = "fareFlat";
	private String fleetFareColumn = "fleetFare";
	private String fleetInfoColumn = "fleetInfo";
	private String fareLocationColumn = "fareLocation";
	private String fareNormalColumn = "fareNormal";
	/**
	 * Fleet rows have no primary key or unique constraint, so one row per fleetId depends only on
	 * the update-then-insert in addRVSSetting; addFleetRevision inserts without that check.
	 */
	private String createFleetTableSql = "CREATE TABLE "+
			fleetTableName +"("+fleetIdColumn+" TEXT," + vehicleTypeColumn+ " INTEGER,"+fareFlatColumn+" INTEGER," 
			+fleetFareColumn + " INTEGER," +fleetInfoColumn + " INTEGER," 
			+fareLocationColumn + " INTEGER," +fareNormalColumn + " INTEGER)";
	
	//user revision table
	private String versionColumn = "version";
	private String userInfoColumn = "userInfo";
	private String operationColumn = "operation";
	private String maskedPhoneNumberColumn = "maskedPhoneNumber";
	private String inboxColumn = "inbox";

	/**
	 * version is the only TEXT column here and holds the app version name that addRVSSetting
	 * writes.
	 */
	private String createUserTableSql = "CREATE TABLE "+userTableName +"("+userInfoColumn+" INTEGER," + operationColumn+
			" INTEGER," +maskedPhoneNumberColumn+" INTEGER," + versionColumn+ " TEXT," +inboxColumn+" INTEGER)";
	
	/**
	 * Returns the stored helper, or on the first call builds one whose constructor stores itself;
	 * the context is used only on that first call.
	 */
	public static synchronized RVSSettingDB getInstance(Context context) {
	    return instance == null ? new RVSSettingDB(context) : instance;
	}

    private RVSSettingDB(Context context) {
        super(context, dbName, null, dbVersion);
        instance = this;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	db.execSQL(createFleetTableSql);
    	db.execSQL(createUserTableSql);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
    	// Drop older table if existed
    	db.execSQL("DROP TABLE IF EXISTS " + fleetTableName);
    	db.execSQL("DROP TABLE IF EXISTS " + userTableName);
    	// Create tables again
    	onCreate(db);
    }

    public RVSSetting getRVSSetting(){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + userTableName ;
		if (!db.isOpen()) {
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		}
		// Only the first row is read, so the result is null when the user table is empty;
		// otherwise the setting gets its fleet list from getFleetRevisions.
		Cursor cursor = db.rawQuery(selectQuery, null);
		RVSSetting rvssetting = null;
		if (cursor.moveToFirst() ) {
			rvssetting = new RVSSetting();
			rvssetting.setVersion(cursor.getString(cursor.getColumnIndex(versionColumn)));
			rvssetting.setUserInfo(cursor.getInt(cursor.getColumnIndex(userInfoColumn)));
			rvssetting.setInbox(cursor.getInt(cursor.getColumnIndex(inboxColumn)));
			rvssetting.setOperation(cursor.getInt(cursor.getColumnIndex(operationColumn)));
			rvssetting.setMaskedPhoneNumber(cursor.getInt(cursor.getColumnIndex(maskedPhoneNumberColumn)));
			rvssetting.setFleetInfo(getFleetRevisions());
		}
		cursor.close();
		return rvssetting;
    }

	public int getInboxNumber(){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT " + inboxColumn + " FROM " + userTableName ;
		if (!db.isOpen()) {
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		}
		Cursor cursor = db.rawQuery(selectQuery, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			// Index 0 is inbox because the query selects only that column; the result stays 0 when
			// no user row exists.
			count = cursor.getInt(0);
			cursor.close();
		} else {
			cursor.close();
		}
		return count;
	}

	public void updateInboxNumber(boolean isIncrease){
		SQLiteDatabase db = this.getWritableDatabase();
		if (isIncrease) {
			// Increments inbox in every user row within SQL, so no read is needed first; with no
			// user row nothing changes.
			String updateQuery = "UPDATE " + userTableName + " SET " + inboxColumn + " = " + inboxColumn + "+1";
			db.execSQL(updateQuery);
		} else {
			String updateQuery = "UPDATE " + userTableName + " SET " + inboxColumn + " = " + inboxColumn + "-1"
					+ " WHERE " + inboxColumn + ">>0";
			db.execSQL(updateQuery);
		}
	}

	public void updateUserInfoRevision(int userInfo){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(userInfoColumn, userInfo);
		// The null where clause updates every user row; on an empty table nothing is written,
		// because unlike addRVSSetting there is no insert fallback.
		db.update(userTableName, values, null, null);
	}

	public void addRVSSetting(RVSSetting rvssetting) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(userInfoColumn, rvssetting.getUserInfo());
		values.put(inboxColumn, rvssetting.getInbox());
		values.put(operationColumn, rvssetting.getOperation());
		// The stored version is this build's version name, not any value carried by the passed
		// setting.
		values.put(versionColumn, BuildConfig.VERSION_NAME);
		values.put(maskedPhoneNumberColumn, rvssetting.getMaskedPhoneNumber());
		// Update all rows first and insert only when 0 rows were touched, which keeps a single
		// user row as long as only this method adds rows.
		int status = db.update(userTableName, values, null, null);
		if (status == 0) {
			db.insert(userTableName, null, values);
		}

		// getFleetInfo must return a non-null list or the loop throws; fleet rows missing from the
		// list stay in the table unchanged.
		List<FleetRevision> listFleetRevisions = rvssetting.getFleetInfo();
		for (FleetRevision fleetRevision : listFleetRevisions) {
			values = new ContentValues();
			values.put(fleetIdColumn, fleetRevision.getFleetId());
			values.put(fleetFareColumn, fleetRevision.getFleetFare());
			values.put(fleetInfoColumn, fleetRevision.getFleetInfo());
			values.put(fareNormalColumn, fleetRevision.getFareNormal());
			values.put(vehicleTypeColumn, fleetRevision.getVehicleType());
			values.put(fareFlatColumn, fleetRevision.getFareFlat());
			values.put(fareLocationColumn, fleetRevision.getFareLocation());
			//insert if fleetId does not exist in DB
			status = db.update(fleetTableName, values, fleetIdColumn + "=?",
					new String[]{String.valueOf(fleetRevision.getFleetId())});
			if (status == 0) {
				db.insert(fleetTableName, null, values);
			}
		}

	}

	public List<FleetRevision> getFleetRevisions() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + fleetTableName ;
		if (!db.isOpen()) {
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		}
		Cursor cursor = db.rawQuery(selectQuery, null);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop never
		// runs and an empty list is returned.
		cursor.moveToFirst();
		List<FleetRevision> listFleetRevisions = new ArrayList<FleetRevision>();
		while (!cursor.isAfterLast()) {
			FleetRevision fleet = new FleetRevision();
			fleet.setFleetId(cursor.getString(cursor.getColumnIndex(fleetIdColumn)));
			fleet.setFareFlat(cursor.getInt(cursor.getColumnIndex(this.fareFlatColumn)));
			fleet.setFareLocation(cursor.getInt(cursor.getColumnIndex(this.fareLocationColumn)));
			fleet.setFareNormal(cursor.getInt(cursor.getColumnIndex(fareNormalColumn)));
			fleet.setFleetFare(cursor.getInt(cursor.getColumnIndex(fleetFareColumn)));
			fleet.setFleetInfo(cursor.getInt(cursor.getColumnIndex(fleetInfoColumn)));
			fleet.setVehicleType(cursor.getInt(cursor.getColumnIndex(vehicleTypeColumn)));
			listFleetRevisions.add(fleet);
			cursor.moveToNext();
		}
		cursor.close();
		return listFleetRevisions;
	}
	//add a list of fleet to db table
	public void addFleetRevision(List<FleetRevision> listFleetRevisions){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values;
		for(FleetRevision fleetRevision: listFleetRevisions){
			values = new ContentValues();
			values.put(fleetIdColumn, fleetRevision.getFleetId());
			values.put(fareFlatColumn, fleetRevision.getFareFlat());
			values.put(this.fareLocationColumn, fleetRevision.getFareLocation());
			values.put(fareNormalColumn, fleetRevision.getFareNormal());
			values.put(fleetInfoColumn, fleetRevision.getFleetInfo());
			values.put(fleetFareColumn, fleetRevision.getFleetFare());
			values.put(vehicleTypeColumn, fleetRevision.getVehicleType());
			// A plain insert for each element, without the update-by-fleetId step that
			// addRVSSetting uses.
			db.insert(fleetTableName, null, values);
		}
	}

	public void clear(){
		SQLiteDatabase db = this.getWritableDatabase();
		// The where clause "1" matches every row, so both tables are emptied but kept with their
		// schema.
		db.delete(fleetTableName, "1", null);
		db.delete(userTableName, "1", null);
	}
}
