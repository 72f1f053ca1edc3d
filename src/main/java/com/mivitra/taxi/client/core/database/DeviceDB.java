/*
 * Stores device-level settings as columns of a single row in one SQLite table: dispatch server,
 * fleet, map token, image and tracking URLs, last known coordinates, phone and country, push
 * token, IMEI, update-reminder state and a region flag. Every setter first runs an update with no
 * where clause, which rewrites all rows, and inserts only when that touched nothing, so the table
 * stays at one row. Several setters also seed default server and fleet values when they create
 * that row. Getters read the first row with moveToFirst and fall back to built-in defaults or null
 * when the table is empty. Database handles come from obtainWritableDb and obtainReadableDb, and
 * callers share one object through getInstance.
 */
package com.mivitra.taxi.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.text.TextUtils;

import com.mivitra.taxi.BuildConfig;

public class DeviceDB extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "device.db";
	private static final int DATABASE_VERSION = 12;
	private static final String TABLE_NAME = "device";

	/**
	 * Each of these fields holds a column name of the device table and is reused as both SQL text
	 * and ContentValues key; changing a value renames the column for fresh installs only, while
	 * existing databases keep the old column.
	 */
	private final String fleetId;
	private final String lat;
	private final String lng;
	private final String server;
	private final String serverImage;
	private final String serverLocation;
	private final String trackUrl;
	private final String tokenMapProvider;
	private final String remindedVersion; //version reminded
	private final String deviceImei;
	private final String phoneNumber;
	private final String reminded;
	private final String country;
	private final String deviceToken;
	private final String inChinaFlag;

	/**
	 * Shared object returned by getInstance; the constructor also assigns it, so the most recently
	 * constructed DeviceDB replaces it.
	 */
	private static DeviceDB instance;

	public DeviceDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		fleetId = "fleetId";
		lat = "lat";
		lng = "lng";
		server = "server";
		serverImage = "server_image";
		serverLocation = "server_location";
		trackUrl = "trackUrl";
		tokenMapProvider = "tokenMapProvider";
		remindedVersion = "app_rv_rm"; //version reminded
		deviceImei = "device_imei";
		phoneNumber = "phone_number";
		country = "country";
		deviceToken = "device_token";
		reminded = "remided";
		inChinaFlag = "isInChina";
		instance = this;
	}

	/**
	 * Builds the object on the first call and returns the same one afterwards; class-level
	 * synchronization stops two threads from both seeing null and building two helpers.
	 */
	public static synchronized DeviceDB getInstance(Context context) {
		if (instance == null){
			instance = new DeviceDB(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Fresh installs get every column at once, including those that upgrades add later, with
		// the region flag defaulting to -1, which isInChina reads as false.
		String sql = "create table " + TABLE_NAME + "("
				+ fleetId + " TEXT,"
				+ server + " TEXT, "
				+ lat + " DOUBLE, "
				+ lng + " DOUBLE, "
				+ serverImage + " TEXT, "
				+ reminded + " INTEGER, " //check app update version reminded
				+ remindedVersion + " TEXT, "
				+ deviceImei + " TEXT, "
				+ trackUrl + " TEXT, "
				+ inChinaFlag + " INTEGER DEFAULT -1, "
				+ phoneNumber + " TEXT, "
				+ country + " TEXT, "
				+ tokenMapProvider + " TEXT, "
				+ deviceToken + " TEXT, "
				+ serverLocation + " TEXT)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each branch adds only the columns the given old version lacks and keeps stored values;
		// for example, from version 9 it adds trackUrl, server_location and isInChina. Only
		// upgrades to 12 from versions 8 through 11 are migrated this way.
		if (oldVersion == 11 && newVersion == 12) {

			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + inChinaFlag + " INTEGER DEFAULT -1");

		}else if(oldVersion == 10 && newVersion == 12){

			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + trackUrl + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + inChinaFlag + " INTEGER DEFAULT -1");

		}else if(oldVersion == 9 && newVersion == 12){

			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + trackUrl + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + serverLocation + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + inChinaFlag + " INTEGER DEFAULT -1");

		}else if(oldVersion == 8 && newVersion == 12){

			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + serverLocation + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + tokenMapProvider + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + trackUrl + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + inChinaFlag + " INTEGER DEFAULT -1");

		}else{
			// Any other version pair, such as 7 to 12, drops the table and recreates it, so every
			// stored setting reverts to the getters' defaults.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	/**
	 * Returns the helper's writable database; if that handle reports closed, it opens the same
	 * file directly by path, and that second handle runs none of the helper's onCreate or
	 * onUpgrade logic.
	 */
	private synchronized SQLiteDatabase obtainWritableDb() {
		SQLiteDatabase db = getWritableDatabase();
		if (!db.isOpen()) {
			return SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		}
		return db;
	}

	/**
	 * Same fallback as obtainWritableDb, starting from getReadableDatabase.
	 */
	private synchronized SQLiteDatabase obtainReadableDb() {
		SQLiteDatabase db = getReadableDatabase();
		if (!db.isOpen()) {
			return SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		}
		return db;
	}

	// Add testing info
	public void addTestingInfo(String curServer, String curFleetId, String curServerLocation) {
		SQLiteDatabase db = obtainWritableDb();
		ContentValues values = new ContentValues();
		values.put(server, curServer);
		values.put(fleetId, curFleetId);
		values.put(serverLocation, curServerLocation);
		// A null where clause updates every row, so a zero count means the table is empty and the
		// same values are inserted as its first row.
		int res = db.update(TABLE_NAME, values, null, null);
		if (res == 0) {
			db.insert(TABLE_NAME, null, values);
		}
	}

	// Add map token
	public void addMapToken(String tokenMap) {
		SQLiteDatabase db = obtainWritableDb();
		ContentValues values = new ContentValues();
		values.put(tokenMapProvider, tokenMap);
		int res = db.update(TABLE_NAME, values, null, null);
		if (res == 0) {
			db.insert(TABLE_NAME, null, values);
		}
	}

	// Add image url
	public void addImageUrl(String curServerImage, String tokenMap, String trackingUrl) {
		SQLiteDatabase db = obtainWritableDb();
		ContentValues values = new ContentValues();
		values.put(serverImage, curServerImage);
		values.put(tokenMapProvider, tokenMap);
		values.put(trackUrl, trackingUrl);
		int res = db.update(TABLE_NAME, values, null, null);
		if(res == 0) {
			// When this call creates the row, the default dispatch server and the build's fleet ID
			// are added so getServer and getFleetId return real values rather than null.
			values.put(server, "https://dispatch.taxi.example:443");
			values.put(fleetId, BuildConfig.FLEET_ID);
			db.insert(TABLE_NAME, null, values);
		}
	}

	// Add last know location
	public void addLastKnowLocation(Location lastKnowLoc) {
		SQLiteDatabase db = obtainWritableDb();
		ContentValues values = new ContentValues();
		// lastKnowLoc must be non-null because its coordinates are read directly.
		values.put(lat, lastKnowLoc.getLatitude());
		values.put(lng, lastKnowLoc.getLongitude());
		int res = db.update(TABLE_NAME, values, null, null);
		if(res == 0) {
			db.insert(TABLE_NAME, null, values);
		}
	}

	//Add fleet code
	public void addFleetCode(String curFleetCode) {
		SQLiteDatabase db = obtainWritableDb();
		ContentValues values = new ContentValues();
		values.put(fleetId, curFleetCode);
		int res = db.update(TABLE_NAME, values, null, null);
		if(res == 0) {
			// Only the server is seeded here because this call already writes the fleet column.
			values.put(server, "https://dispatch.taxi.example:443");
			db.insert(TABLE_NAME, null, values);
		}
	}
	
	//Update current version app remind user
	public void setAppUpdateReminded(){
		SQLiteDatabase db = obtainReadableDb();
		ContentValues values = new ContentValues();
		// Records which build the reminder was shown for, so a later build with a different
		// VERSION_NAME no longer matches and the reminder becomes due again.
		values.put(reminded, 1);
		values.put(remindedVersion, BuildConfig.VERSION_NAME); //current version reminded
		int res =  db.update(TABLE_NAME, values, null, null);
		if(res == 0) {
			values.put(server, "https://dispatch.taxi.example:443");
			db.insert(TABLE_NAME, null, values);
		}
	}

	//check whether the app update was reminded for the current version
	public boolean isUpdateAppReminded(){
		boolean isUpdateAppReminded = false;
		String sql = "select " + reminded + ", "
				+ remindedVersion
				+ " from " + TABLE_NAME;
		SQLiteDatabase db = obtainReadableDb();
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			// True only when the flag is 1 and the stored version equals the running build's; for
			// example, flag 1 with an older stored version name gives false.
			if(cursor.getInt(0) == 1 && cursor.getString(1).equals(BuildConfig.VERSION_NAME)){
				isUpdateAppReminded = true;
			}
		}
		cursor.close();

		return isUpdateAppReminded;
	}

	// Add PhoneNumber and country
	public void addPhoneNumberAndCountry(String curPhoneNumber, String curCountry) {
		SQLiteDatabase db = obtainWritableDb();
		ContentValues values = new ContentValues();
		values.put(phoneNumber, curPhoneNumber);
		values.put(country, curCountry);
		int res =  db.update(TABLE_NAME, values, null,null);
		if(res == 0) {
			db.insert(TABLE_NAME, null, values);
		}
	}

	// Add device token
	public void addDeviceToken(String token) {
		SQLiteDatabase db = obtainWritableDb();
		ContentValues values = new ContentValues();
		values.put(deviceToken, token);
		int res =  db.update(TABLE_NAME, values, null,null);
		if(res == 0) {
			db.insert(TABLE_NAME, null, values);
		}
	}

	// Add device IMEI
	public void addDeviceIMEI(String imei) {
		SQLiteDatabase db = obtainWritableDb();
		ContentValues values = new ContentValues();
		values.put(deviceImei, imei);
		int res =  db.update(TABLE_NAME, values, null,null);
		if(res == 0) {
			db.insert(TABLE_NAME, null, values);
		}
	}
	
	public String[] getPhoneNumberAndCountry(){
		String[] info = null;
		String sql = "select " + phoneNumber + "," + country + " from " + TABLE_NAME;
		SQLiteDatabase db = obtainReadableDb();
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			info = new String[3];
			info[0] = cursor.getString(0);
			info[1] = cursor.getString(1);
		}
		cursor.close();
		return info;
	}
	
	public String getPhoneNumber(){
		String info = null;
		String sql = "select " + phoneNumber + " from " + TABLE_NAME;
		SQLiteDatabase db = obtainReadableDb();
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			info = cursor.getString(0);
		}
		cursor.close();
		return info;
	}

	public String getDeviceToken(){
		String info = null;
		String sql = "select " + deviceToken + " from " + TABLE_NAME;
		SQLiteDatabase db = obtainReadableDb();
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			info = cursor.getString(0);
		}
		cursor.close();
		return info;
	}

	public String getDeviceIMEI(){
		String info = null;
		String sql = "select " + deviceImei + " from " + TABLE_NAME;
		SQLiteDatabase db = obtainReadableDb();
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			info = cursor.getString(0);
		}
		cursor.close();
		return info;
	}

	public String getServer(){
		// Falls back to the default server only when no row exists; an existing row's value is
		// returned as stored, which is null if the row was created by a setter that does not seed
		// it, such as addMapToken.
		String result = "https://dispatch.taxi.example:443";
		String sql = "select " + server + " from " + TABLE_NAME;
		SQLiteDatabase db = obtainReadableDb();
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}

	public String getServerLocation(){
		String result = "https://maps.taxi.example:443";
		String sql = "select " + serverLocation + " from " + TABLE_NAME;
		SQLiteDatabase db = obtainReadableDb();
		Cursor cursor = db.rawQuery(sql, null);
		// Unlike getServer, an existing row with a null or empty location still falls back to the
		// default maps server.
		if(cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))){
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}

	public String getFleetId(){
		// Same rule as getServer: the build's fleet ID is used only when the table has no row.
		String result = BuildConfig.FLEET_ID;
		String sql = "select " + fleetId + " from " + TABLE_NAME;
		SQLiteDatabase db = obtainReadableDb();
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}
	
	public synchronized String getImageUrl(){
		String result = "https://dispatch.taxi.example:443";
		String sql = "select " + serverImage + " from " + TABLE_NAME;
		SQLiteDatabase db = obtainReadableDb();
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}

	public synchronized String getTrackUrl(){
		String result = "https://dispatch.taxi.example:443";
		String sql = "select " + trackUrl + " from " + TABLE_NAME;
		SQLiteDatabase db = obtainReadableDb();
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}

	public synchronized String getTokenMap(){
		String result = null;
		String sql = "select " + tokenMapProvider + " from " + TABLE_NAME;
		SQLiteDatabase db = obtainReadableDb();
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}
	
	public String[] getTestingInfo(){
		// Slots start at the server, fleet and location defaults; when a row exists, the first two
		// are overwritten even with null, while the location keeps its default if the stored value
		// is null or empty.
		String[] result = new String[3];
		result[0] = "https://dispatch.taxi.example:443";
		result[1] = BuildConfig.FLEET_ID;
		result[2] = "https://maps.taxi.example:443";
		String sql = "select " + server + ", " + fleetId + ", " + serverLocation + " from " + TABLE_NAME;
		SQLiteDatabase db = obtainReadableDb();
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			result[0] = cursor.getString(0);
			result[1] = cursor.getString(1);
			if(!TextUtils.isEmpty(cursor.getString(2))){
				result[2] = cursor.getString(2);
			}
		}
		cursor.close();
		return result;
	}

	public Location getLastKnowLocation(){
		Location lastKnowLoc = null;
		String sql = "select " + lat + "," + lng + " from " + TABLE_NAME;
		SQLiteDatabase db = obtainReadableDb();
		Cursor cursor = db.rawQuery(sql, null);
		// Both coordinates at zero count as no stored location and yield null; (0, 12.5) still
		// returns a Location, because only one coordinate has to be non-zero.
		if(cursor.moveToFirst() && (cursor.getDouble(0) != 0 || cursor.getDouble(1) != 0)){
			lastKnowLoc = new Location("");
			lastKnowLoc.setLatitude(cursor.getDouble(0));
			lastKnowLoc.setLongitude(cursor.getDouble(1));
			cursor.close();
		}else{
			cursor.close();
		}
		return lastKnowLoc;
	}

	public void setIsInChina(boolean inChina) {
		SQLiteDatabase db = obtainWritableDb();
		ContentValues values = new ContentValues();
		// True is stored as 1 and false as -1, the same as the column default, so a never-set flag
		// and an explicit false read alike.
		values.put(inChinaFlag, inChina ? 1 : -1);
		int res = db.update(TABLE_NAME, values, null, null);
		if(res == 0) {
			values.put(server, "https://dispatch.taxi.example:443");
			db.insert(TABLE_NAME, null, values);
		}
	}

	public boolean isInChina() {
		boolean result = false;
		try {
			String sql = "select " + inChinaFlag + " from " + TABLE_NAME;
			SQLiteDatabase db = obtainReadableDb();
			Cursor cursor = db.rawQuery(sql, null);
			// Any positive value means true, so -1 and an empty table both give false.
			if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
				result = true;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
