/*
 * Caches one fleet's settings and its payment methods in a local SQLite database with two tables,
 * reached through a single helper shared by the whole process. The helper creates both tables, and
 * on a version change it either adds the columns an older schema lacks or drops and rebuilds
 * everything. addFleetInfo writes the fleet row as update-then-insert and then replaces all
 * payment rows. Each fleet getter reads only the first row and returns a default (null, 0 or
 * false) when the table is empty. Flags are stored as 0/1, the 24-hour flag as the text
 * "true"/"false", and nested settings objects as Gson JSON.
 */
package com.mivitra.taxi.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.mivitra.taxi.client.core.model.fleet.FleetInfo;
import com.mivitra.taxi.client.core.model.fleet.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * The fleet table has no key, so it is kept to a single row only by addFleetInfo updating every
 * row before it ever inserts; getters then read whatever row comes first.
 */
public class FleetInfoDB extends SQLiteOpenHelper {
    /**
     * Assigned both in the constructor and in getInstance, so the first helper built stays the one
     * every caller shares.
     */
    private static FleetInfoDB instance = null;
    private static final String DB_NAME = "fleet_info.db";
    /**
     * onUpgrade only has add-column paths from versions 8 to 15 up to 16; raising this number
     * without new paths sends every existing install into the drop-and-recreate branch, which
     * discards all cached fleet and payment data.
     */
    private static final int DB_VERSION = 16;

    /**
     * These names serve as CREATE and ALTER column names, query columns and ContentValues keys all
     * at once, so renaming one changes the stored schema and needs a matching upgrade step.
     */
    private static String fleetTable = "fleet_info";
    private String fleetIdColumn = "fleetId";
    private String nameColumn = "name";
    private String phoneColumn = "phone";
    private String tipActiveColumn = "tipActive";
    private String homeHeadingColumn = "homeHeading";
    private String unitDistanceColumn = "unitDistance";
    private String currencySymbolColumn = "C_symbol";
    private String currencyIsoColumn = "C_iso";
    private String additionalServiceColumn = "additionalService";
    private String generalSettingColumn = "generalSetting";
    private String maximumBookAheadColumn = "maximumBookAhead";
    private String googleAddressColumn = "googleAddress";
    private String format24HourColumn = "format24Hour";
    private String showTrackLinkColumn = "showTrackLink";
    private String wrongPsgColumn = "wrongPsg";
    private String bookNowLabelColumn = "bookNowLabel";
    private String bookLaterLabelColumn = "bookLaterLabel";

    /**
     * Column order here does not matter to readers: single-column getters select by name and read
     * index 0, and readPaymentMethod looks columns up by name.
     */
    private String createFleetTableSql =  "CREATE TABLE " 	+ fleetTable + "("
            + fleetIdColumn + " TEXT," + nameColumn + " TEXT," + phoneColumn + " TEXT,"
            + unitDistanceColumn + " INTEGER," + currencySymbolColumn + " TEXT," + format24HourColumn + " TEXT,"
            + currencyIsoColumn + " TEXT," + maximumBookAheadColumn + " INTEGER," + additionalServiceColumn + " TEXT,"
            + generalSettingColumn + " TEXT," + tipActiveColumn + " INTEGER," + homeHeadingColumn + " TEXT," + googleAddressColumn + " INTEGER,"
            + showTrackLinkColumn + " INTEGER," + wrongPsgColumn + " INTEGER," + bookNowLabelColumn + " TEXT,"
            + bookLaterLabelColumn + " TEXT" + ")";
    private static String paymentTable = "payment_methods";
    private String activeColumn = "P_isActive";
    private String typeColumn = "p_type";
    private String gatewayColumn = "p_gateway";
    private String corporateNameColumn = "corporateName";
    private String balanceColumn = "p_balance";

    /**
     * Payment rows have no key either; savePaymentMethods deletes them all and re-inserts the full
     * list on each save.
     */
    private String createPaymentTableSql =  "CREATE TABLE " + paymentTable  + "("
            + typeColumn + " TEXT," + gatewayColumn + " TEXT," + corporateNameColumn + " TEXT," + balanceColumn + " DOUBLE,"
            + activeColumn + " INTEGER" + ")";


    /**
     * Private so that getInstance is the only way in; the context is handed to SQLiteOpenHelper,
     * which opens the file lazily on the first getReadableDatabase or getWritableDatabase call.
     */
    private FleetInfoDB(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
        instance = this;
    }

    /**
     * Synchronized so two threads calling at the same time cannot each build a helper; only the
     * context from the first call is used, and later contexts are ignored.
     */
    public static synchronized FleetInfoDB getInstance(Context context)
    {
        if(instance == null)
            instance =  new FleetInfoDB(context);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createFleetTableSql);
        db.execSQL(createPaymentTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 15 && newVersion == 16)
        {
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + generalSettingColumn  + " TEXT");
        }
        else if (oldVersion == 14 && newVersion == 16)
        {
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + wrongPsgColumn  + " INTEGER");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + generalSettingColumn  + " TEXT");
        }
        else if (oldVersion == 13 && newVersion == 16)
        {
            db.execSQL("ALTER TABLE " + paymentTable + " ADD COLUMN " + balanceColumn  + " DOUBLE");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + wrongPsgColumn  + " INTEGER");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + generalSettingColumn  + " TEXT");
        }
        else if (oldVersion == 12 && newVersion == 16)
        {
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + showTrackLinkColumn  + " INTEGER");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + bookNowLabelColumn  + " TEXT");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + bookLaterLabelColumn  + " TEXT");
            db.execSQL("ALTER TABLE " + paymentTable + " ADD COLUMN " + balanceColumn  + " DOUBLE");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + wrongPsgColumn  + " INTEGER");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + generalSettingColumn  + " TEXT");
        }
        else if (oldVersion == 11 && newVersion == 16)
        {
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + format24HourColumn  + " TEXT");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + showTrackLinkColumn  + " INTEGER");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + bookNowLabelColumn  + " TEXT");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + bookLaterLabelColumn  + " TEXT");
            db.execSQL("ALTER TABLE " + paymentTable + " ADD COLUMN " + balanceColumn  + " DOUBLE");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + wrongPsgColumn  + " INTEGER");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + generalSettingColumn  + " TEXT");
        }
        else if (oldVersion == 10 && newVersion == 16)
        {
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + googleAddressColumn  + " INTEGER");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + format24HourColumn  + " TEXT");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + showTrackLinkColumn  + " INTEGER");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + bookNowLabelColumn  + " TEXT");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + bookLaterLabelColumn  + " TEXT");
            db.execSQL("ALTER TABLE " + paymentTable + " ADD COLUMN " + balanceColumn  + " DOUBLE");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + wrongPsgColumn  + " INTEGER");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + generalSettingColumn  + " TEXT");
        }
        else if (oldVersion == 9 && newVersion == 16)
        {
            db.execSQL("ALTER TABLE " + paymentTable + " ADD COLUMN " + corporateNameColumn  + " INTEGER");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + googleAddressColumn  + " INTEGER");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + format24HourColumn  + " TEXT");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + showTrackLinkColumn  + " INTEGER");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + bookNowLabelColumn  + " TEXT");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + bookLaterLabelColumn  + " TEXT");
            db.execSQL("ALTER TABLE " + paymentTable + " ADD COLUMN " + balanceColumn  + " DOUBLE");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + wrongPsgColumn  + " INTEGER");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + generalSettingColumn  + " TEXT");
        }
        else if (oldVersion == 8 && newVersion == 16)
        {
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + tipActiveColumn  + " INTEGER");
            db.execSQL("ALTER TABLE " + paymentTable + " ADD COLUMN " + corporateNameColumn  + " INTEGER");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + homeHeadingColumn  + " TEXT");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + googleAddressColumn  + " INTEGER");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + format24HourColumn  + " TEXT");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + showTrackLinkColumn  + " INTEGER");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + bookNowLabelColumn  + " TEXT");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + bookLaterLabelColumn  + " TEXT");
            db.execSQL("ALTER TABLE " + paymentTable + " ADD COLUMN " + balanceColumn  + " DOUBLE");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + wrongPsgColumn  + " INTEGER");
            db.execSQL("ALTER TABLE " + fleetTable + " ADD COLUMN " + generalSettingColumn  + " TEXT");
        }
        else
        {
            db.execSQL("DROP TABLE IF EXISTS "+ fleetTable);
            db.execSQL("DROP TABLE IF EXISTS "+ paymentTable);
            onCreate(db);
        }
    }

    public String getCurrencyISO()
    {
        // Stays null when the fleet table has no row, for example before the first addFleetInfo or
        // after clear.
        String currencyIso = null;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " + currencyIsoColumn + " FROM " + fleetTable;
        if(!db.isOpen())
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor.moveToFirst())
            currencyIso = cursor.getString(0);
        cursor.close();
        return currencyIso;
    }

    public long getMaximumBookAhead()
    {
        // getInt reads the stored INTEGER and is widened to long. A missing row leaves 0, and a
        // NULL column, as after an upgrade, also reads as 0.
        long maximumMinutes = 0;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " + maximumBookAheadColumn + " FROM " + fleetTable;
        if(!db.isOpen())
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor.moveToFirst())
            maximumMinutes = cursor.getInt(0);
        cursor.close();
        return maximumMinutes;
    }

    public int getGoogleAddressFormat()
    {
        // Returns the raw integer stored from FleetInfo.getGoogleAddress, or 0 when there is no
        // row or the column is NULL.
        int googleAddress = 0;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " + googleAddressColumn + " FROM " + fleetTable;
        if(!db.isOpen())
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor.moveToFirst())
            googleAddress = cursor.getInt(0);
        cursor.close();
        return googleAddress;
    }

    public String getPhone()
    {
        String phone = null;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " + phoneColumn + " FROM " + fleetTable;
        if(!db.isOpen())
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor.moveToFirst())
            phone = cursor.getString(0);
        cursor.close();
        return phone;
    }

    public String getHomeHeading()
    {
        String heading = null;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " + homeHeadingColumn + " FROM " + fleetTable;
        if(!db.isOpen())
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);

        Cursor cursor = db.rawQuery(sql, null);
        if(cursor.moveToFirst())
            heading = cursor.getString(0);
        cursor.close();
        return heading;
    }

    /**
     * Reads both labels in one query and returns null when no fleet row exists. Otherwise index 0
     * holds the book-now label and index 1 the book-later label, either of which may be null. The
     * array has three slots, but only indices 0 and 1 are set.
     */
    public String[] getTextButtonBook()
    {
        String[] bookBtns = null;
        String query = "select "+ bookNowLabelColumn + "," + bookLaterLabelColumn + " from " + fleetTable;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            bookBtns = new String[3];
            bookBtns[0] = cursor.getString(0);
            bookBtns[1] = cursor.getString(1);
        }
        cursor.close();
        return bookBtns;
    }

    public boolean isTipActive()
    {
        // Stored as 1 or 0 by addFleetInfo. Any positive value reads as true, and NULL or no row
        // reads as false.
        boolean tipActive = false;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " + tipActiveColumn + " FROM " + fleetTable;
        if(!db.isOpen())
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor.moveToFirst())
            tipActive = cursor.getInt(0)> 0;
        cursor.close();
        return tipActive;
    }

    public boolean isShowButtonTrack()
    {
        boolean showTrackLink = false;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " + showTrackLinkColumn + " FROM " + fleetTable;
        if(!db.isOpen())
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor.moveToFirst())
            showTrackLink = cursor.getInt(0)> 0;
        cursor.close();
        return showTrackLink;
    }

    /**
     * Reads both flags in one query. Index 0 is the track-link flag and index 1 the
     * wrong-passenger flag, and both stay false when there is no row.
     */
    public boolean[] isShowTrackAndWrongPsg()
    {
        boolean trackAndWrongPsg[] = new boolean[2];
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " + showTrackLinkColumn + ","+ wrongPsgColumn + " FROM " + fleetTable;
        if(!db.isOpen())
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor.moveToFirst())
        {
            trackAndWrongPsg[0] = cursor.getInt(0)> 0;
            trackAndWrongPsg[1] = cursor.getInt(1)> 0;
        }
        cursor.close();
        return trackAndWrongPsg;
    }

    public boolean is24h()
    {
        // The column holds the text "true" or "false", not 0/1. Only an exact "true" gives true,
        // so NULL, which is what an upgraded row holds until it is rewritten, reads as false.
        boolean is24h = false;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " + format24HourColumn + " FROM " + fleetTable;
        if(!db.isOpen())
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor.moveToFirst())
            is24h = "true".equals(cursor.getString(0));
        cursor.close();
        return is24h;
    }

    /**
     * Parses the stored general-setting JSON on every call. It returns false when there is no row,
     * when the JSON is NULL or empty, or when the flag inside is false. Gson throws on malformed
     * JSON, and this method does not catch it.
     */
    public boolean isSwitchMap()
    {
        FleetInfo.GeneralSetting generalSetting = null;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " + generalSettingColumn + " FROM " + fleetTable;
        if(!db.isOpen())
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            String generalSettingJson = cursor.getString(0);
            if (!TextUtils.isEmpty(generalSettingJson))
            {
                generalSetting = new Gson().fromJson(generalSettingJson, FleetInfo.GeneralSetting.class);
            }
        }
        cursor.close();
        return generalSetting != null && generalSetting.isSwitchMapProvider();
    }

    public void addFleetInfo(FleetInfo fleetInfo)
    {
        // getCurrency() is dereferenced without a check, so a FleetInfo whose currency is null
        // fails here before anything is written.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(currencySymbolColumn, fleetInfo.getCurrency().getSymbol());
        values.put(currencyIsoColumn, fleetInfo.getCurrency().getIso());
        values.put(nameColumn, fleetInfo.getName());
        values.put(phoneColumn, fleetInfo.getPhone());
        values.put(maximumBookAheadColumn, fleetInfo.getMaximumBookAhead());
        values.put(tipActiveColumn, fleetInfo.isTipActive() ? 1:0);
        values.put(homeHeadingColumn, fleetInfo.getHomeHeading());
        values.put(googleAddressColumn, fleetInfo.getGoogleAddress());
        values.put(format24HourColumn, fleetInfo.isFormat24Hour() ? "true" : "false");
        values.put(showTrackLinkColumn, fleetInfo.isShowTrackLink() ? 1:0);
        values.put(wrongPsgColumn, fleetInfo.isWrongPax() ? 1:0);
        values.put(bookNowLabelColumn, fleetInfo.getBookNowLabel());
        values.put(bookLaterLabelColumn, fleetInfo.getBookLaterLabel());

        // The two JSON columns are only put when their object is non-null. An update with a null
        // object leaves the previously stored JSON in place, while a first insert leaves the
        // column NULL.
        if(fleetInfo.getAdditionalService() != null)
        {
            Gson gson = new Gson();
            String json = gson.toJson(fleetInfo.getAdditionalService());
            values.put(additionalServiceColumn, json);
        }

        if (fleetInfo.getGeneralSetting() != null) {
            Gson gson = new Gson();
            String json = gson.toJson(fleetInfo.getGeneralSetting());
            values.put(generalSettingColumn, json);
        }
        // update with a null where clause rewrites every fleet row and returns the number changed.
        // Zero means the table is empty, so one row is inserted; this keeps the table to one row
        // as long as this method is its only writer.
        if(db.update(fleetTable, values, null, null) == 0)
            db.insert(fleetTable, null, values);
        // A null payment list keeps the payment rows already stored, while a non-null list, even
        // an empty one, replaces them.
        if(fleetInfo.getPaymentClearanceHouses() != null)
            savePaymentMethods(fleetInfo.getPaymentClearanceHouses());
    }

    public FleetInfo.AdditionalService getAdditionalService()
    {
        // Null when there is no fleet row or the stored JSON is NULL or empty. Otherwise the JSON
        // is deserialised again on each call.
        FleetInfo.AdditionalService additionalService = null;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " + additionalServiceColumn + " FROM " + fleetTable;
        if(!db.isOpen())
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor.moveToFirst()) {

            String additionalServiceJson = cursor.getString(0);
            if(!TextUtils.isEmpty(additionalServiceJson))
            {
                Gson gson = new Gson();
                additionalService = gson.fromJson(additionalServiceJson, FleetInfo.AdditionalService.class);
            }

        }
        cursor.close();
        return additionalService;
    }

    public boolean isRequireCreditCardBooking()
    {
        // True when at least one active payment row has the type 'credit'. No other types or
        // gateway values affect the result.
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM " + paymentTable + " WHERE " + activeColumn + " =1 and " + typeColumn + "='credit'";
        if(!db.isOpen())
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(sql, null);
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /**
     * Deletes every payment row first and then inserts one row per element, so an empty list
     * leaves the table empty. The single ContentValues is reused, which is safe because each pass
     * overwrites all five keys.
     */
    void savePaymentMethods(List<PaymentMethod> paymentMethods)
    {
        SQLiteDatabase db = getWritableDatabase();
        // Passing "1" as the where clause matches every row; clear uses the same form.
        db.delete(paymentTable, "1", null);
        ContentValues values = new ContentValues();
        for(PaymentMethod pm: paymentMethods) {
            values.put(typeColumn, pm.getType());
            values.put(activeColumn, pm.isActive() ? 1 : 0);
            values.put(gatewayColumn, pm.getGateway());
            values.put(corporateNameColumn, pm.getCorporateName());
            values.put(balanceColumn, pm.getBalance());
            db.insert(paymentTable, null, values);
        }
    }

    public List<PaymentMethod> getListPaymentMethod()
    {
        // Stays null rather than an empty list when no active rows exist, so callers need to check
        // for null before iterating.
        List<PaymentMethod> paymentMethods = null;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM " + paymentTable + " WHERE " + activeColumn + " = 1";
        if(!db.isOpen())
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(sql, null);

        if(cursor.moveToFirst())
        {
            paymentMethods = new ArrayList<>();
            // moveToFirst has already placed the cursor on the first row, so the loop reads it
            // before advancing and stops once the cursor moves past the last row.
            while (!cursor.isAfterLast()) {
                PaymentMethod paymentMethod = readPaymentMethod(cursor);
                paymentMethods.add(paymentMethod);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return paymentMethods;
    }

    @NonNull
    private PaymentMethod readPaymentMethod(Cursor cursor) {
        PaymentMethod paymentMethod = new PaymentMethod();
        int index = cursor.getColumnIndex(typeColumn);
        paymentMethod.setType(cursor.getString(index));
        index = cursor.getColumnIndex(gatewayColumn);
        paymentMethod.setGateway(cursor.getString(index));
        index = cursor.getColumnIndex(corporateNameColumn);
        paymentMethod.setCorporateName(cursor.getString(index));
        index = cursor.getColumnIndex(balanceColumn);
        paymentMethod.setBalance(cursor.getDouble(index));
        paymentMethod.setActive(true);
        return paymentMethod;
    }

    /**
     * Returns the first active payment method of the given type, or null when none matches.
     * String.valueOf turns a null type into the text "null", so such a call only matches a row
     * whose stored type is that text.
     */
    public PaymentMethod getPaymentMethods(String type)
    {
        PaymentMethod paymentMethod = null;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM " + paymentTable + " WHERE " + typeColumn + " =? and " + activeColumn + " = 1";
        if(!db.isOpen())
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(type)});

        if(cursor.moveToFirst())
        {
            paymentMethod = readPaymentMethod(cursor);
            cursor.close();
        }else
            cursor.close();
        return paymentMethod;
    }

    /**
     * Empties both tables but keeps their schema, so every getter afterwards returns its empty
     * default until addFleetInfo runs again.
     */
    public void clear()
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(fleetTable, "1", null);
        db.delete(paymentTable, "1", null);
    }

    /**
     * Writes the given text as-is into the additional-service column of every fleet row. It never
     * inserts, so it returns false when no fleet row exists yet.
     */
    public boolean updateAdditionService(String additionalService)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(additionalServiceColumn, additionalService);
        return db.update(fleetTable, values, null, null) != 0;
    }

    /**
     * Serialises the object to JSON and passes it to the String overload. A null argument does
     * nothing, which leaves the stored value unchanged rather than clearing it.
     */
    public void updateAdditionService(FleetInfo.AdditionalService additionalService){
        if(additionalService != null) {
            Gson gson = new Gson();
            String json = gson.toJson(additionalService);
            updateAdditionService(json);
        }
    }
}
