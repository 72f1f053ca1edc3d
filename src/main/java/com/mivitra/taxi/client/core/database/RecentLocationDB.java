/*
 * Stores the passenger's saved places in one SQLite table through a single helper returned by
 * getInstance. Home and frequent each keep at most one row: setLocation updates the row or inserts
 * it, and deleteType removes it. Recent rows form a list capped at MAX_RECENT and are read back by
 * descending rowid, newest first. Every row holds the address in its own column for matching and
 * the whole location as Gson JSON, which the getters parse back into BookingLocation objects.
 * addHomeAndFreQuentLocation syncs both single slots in one call, and clear empties every type.
 */
package com.mivitra.taxi.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.mivitra.mapprovider.model.BookingLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The passenger's home and frequent locations and the recently used locations. Each location is
 * kept as plain Gson JSON with its type: 0 home, 1 frequent (the same numbers as the update-home
 * request), 2 recent.
 */
public class RecentLocationDB extends SQLiteOpenHelper {
	private static final String dbName = "recent_location.db";
	private static final int dbVersion = 1;
	/**
	 * The constructor sets this, so the first getInstance call creates the helper and later calls
	 * return the same one; getInstance is synchronized so two threads cannot each create one.
	 */
	private static RecentLocationDB instance = null;

	private static final int TYPE_HOME = 0;
	private static final int TYPE_FREQUENT = 1;
	private static final int TYPE_RECENT = 2;
	/**
	 * The recent list keeps this many locations; the oldest goes first.
	 */
	private static final int MAX_RECENT = 10;

	private final String locationTableName = "recent_location";
	private final String typeColumn = "type";
	private final String addressColumn = "address";
	private final String dataColumn = "data";

	/**
	 * onCreate runs this when the database file is first made. The table has no key or unique
	 * constraint, so the one-row-per-type rule for home and frequent comes from setLocation, not
	 * from the schema.
	 */
	final String createTableSql = "CREATE TABLE " + locationTableName + "(" + typeColumn + " INTEGER,"
			+ addressColumn + " TEXT," + dataColumn + " TEXT)";

	public static synchronized RecentLocationDB getInstance(Context context) {
		return instance == null ? new RecentLocationDB(context) : instance;
	}

	private RecentLocationDB(Context context) {
		super(context, dbName, null, dbVersion);
		instance = this;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops all saved locations and builds an empty table; nothing is
		// migrated.
		db.execSQL("DROP TABLE IF EXISTS " + locationTableName);
		onCreate(db);
	}

	public BookingLocation getHome() {
		return getLocation(TYPE_HOME);
	}

	public BookingLocation getFrequent() {
		return getLocation(TYPE_FREQUENT);
	}

	public void addHome(BookingLocation location) {
		setLocation(TYPE_HOME, location);
	}

	public void addFrequent(BookingLocation location) {
		setLocation(TYPE_FREQUENT, location);
	}

	public void deleteHome() {
		deleteType(TYPE_HOME);
	}

	public void deleteFrequent() {
		deleteType(TYPE_FREQUENT);
	}

	/**
	 * Replaces both with the server's copies; a null one is deleted.
	 */
	public void addHomeAndFreQuentLocation(BookingLocation home, BookingLocation frequent) {
		if (home != null)
			addHome(home);
		else
			deleteHome();
		if (frequent != null)
			addFrequent(frequent);
		else
			deleteFrequent();
	}

	/**
	 * Puts the location at the top of the recent list. An entry with the same address moves up
	 * rather than being listed twice.
	 */
	public void addRecentLocation(BookingLocation location) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] args = new String[]{String.valueOf(TYPE_RECENT), String.valueOf(location.getAddress())};
		// Deleting the same address first leaves the coming insert as its only copy, and the new
		// row's higher rowid puts it at the top of the list.
		db.delete(locationTableName, typeColumn + "=? AND " + addressColumn + "=?", args);
		db.insert(locationTableName, null, locationValues(TYPE_RECENT, location));
		// Keeps the MAX_RECENT recent rows with the highest rowid and deletes the rest. For
		// example, with 10 stored and a new address added there are 11 rows, and the one with the
		// lowest rowid goes. Home and frequent rows are untouched because both the outer delete
		// and the subquery filter on TYPE_RECENT.
		db.delete(locationTableName, typeColumn + "=? AND rowid NOT IN (SELECT rowid FROM " + locationTableName
						+ " WHERE " + typeColumn + "=? ORDER BY rowid DESC LIMIT " + MAX_RECENT + ")",
				new String[]{String.valueOf(TYPE_RECENT), String.valueOf(TYPE_RECENT)});
	}

	/**
	 * The recent locations, newest first, or null when there are none.
	 */
	public List<BookingLocation> getRecentLocation() {
		List<BookingLocation> locations = null;
		SQLiteDatabase db = this.getReadableDatabase();
		if (!db.isOpen())
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		Cursor cursor = db.rawQuery("SELECT " + dataColumn + " FROM " + locationTableName + " WHERE " + typeColumn
				+ "=? ORDER BY rowid DESC", new String[]{String.valueOf(TYPE_RECENT)});
		// moveToFirst is false on an empty result, which leaves locations null; otherwise each
		// row's JSON is parsed in the query's newest-first order.
		if (cursor.moveToFirst()) {
			locations = new ArrayList<>();
			Gson gson = new Gson();
			while (!cursor.isAfterLast()) {
				locations.add(gson.fromJson(cursor.getString(0), BookingLocation.class));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return locations;
	}

	public void clear() {
		SQLiteDatabase db = this.getWritableDatabase();
		// A where clause of "1" matches every row, so home, frequent and recent entries are all
		// removed.
		db.delete(locationTableName, "1", null);
	}

	private BookingLocation getLocation(int type) {
		BookingLocation location = null;
		SQLiteDatabase db = this.getReadableDatabase();
		if (!db.isOpen())
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		// There is no ORDER BY, and only the first row is read. That is enough because setLocation
		// keeps a single row per type.
		Cursor cursor = db.rawQuery("SELECT " + dataColumn + " FROM " + locationTableName + " WHERE " + typeColumn + "=?",
				new String[]{String.valueOf(type)});
		if (cursor.moveToFirst()) {
			location = new Gson().fromJson(cursor.getString(0), BookingLocation.class);
		}
		cursor.close();
		return location;
	}

	private void setLocation(int type, BookingLocation location) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = locationValues(type, location);
		// update returns the number of rows changed. A result of 0 means this type has no row yet,
		// so the same values are inserted instead, and the type still ends with exactly one row.
		if (db.update(locationTableName, values, typeColumn + "=?", new String[]{String.valueOf(type)}) == 0)
			db.insert(locationTableName, null, values);
	}

	private void deleteType(int type) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(locationTableName, typeColumn + "=?", new String[]{String.valueOf(type)});
	}

	/**
	 * setLocation and addRecentLocation both build rows here, so every row has the same shape.
	 * addRecentLocation matches duplicates on the address column.
	 */
	private ContentValues locationValues(int type, BookingLocation location) {
		ContentValues values = new ContentValues();
		values.put(typeColumn, type);
		values.put(addressColumn, location.getAddress());
		values.put(dataColumn, new Gson().toJson(location));
		return values;
	}
}
