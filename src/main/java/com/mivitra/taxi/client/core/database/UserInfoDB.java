/*
 * Keeps the signed-in passenger's profile and saved payment cards in a local SQLite database, with
 * the default-card tokens mirrored in a SharedPreferences file. The profile table is written as if
 * it holds one row: every update has no WHERE clause, and every reader takes only the first row.
 * Card writes wipe the card table, then rebuild it from the given cards plus cash, direct billing
 * and prepaid entries built from the fleet's payment methods. Local-zone and cross-zone cards each
 * keep their own default flag, and the chosen token is saved per user so a later rebuild can
 * restore it. The FleetInfoDB, RVSSettingDB and preferences handles are static and are set up by
 * getInstance before the helper itself is built.
 */
package com.mivitra.taxi.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mivitra.taxi.client.core.app.PsgActivity;
import com.mivitra.taxi.client.core.model.Country;
import com.mivitra.taxi.client.core.model.fleet.PaymentMethod;
import com.mivitra.taxi.client.core.model.user.CreditCard;
import com.mivitra.taxi.client.core.model.user.PhoneFormat;
import com.mivitra.taxi.client.core.model.user.UserInfo;
import com.mivitra.taxi.client.core.util.NumberUtils;
import com.mivitra.taxi.client.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every reader runs a raw query and takes only the first row, so callers get the values of
 * whichever passenger row SQLite returns first.
 */
public class UserInfoDB extends SQLiteOpenHelper
{
	/**
	 * Column names of the passenger table; the avatar is stored under the column named by
	 * avatarColumn.
	 */
	private static String passengerTableName = "passenger_info";
	private static String creditCardTableName = "credit_card";
	private String userIdColumn = "userId";
	private String firstNameColumn = "firstName";
	private String lastNameColumn = "lastName";
	private String phoneColumn = "phone";
	private String countryPCodeColumn = "countryPCode";
	private String fullPhoneColumn = "fullPhone";
	private String emailColumn = "email";
	private String avatarColumn = "dataObjEncode";
	private String deviceTokenColumn = "deviceToken";
	private String fleetIdColumn = "fleetId";
	private String tipsColumn = "tips";
	private String editedProfileColumn = "editedProfile";

	/**
	 * Card columns carry a c_ prefix, except type and gateway, which were added at version 12.
	 */
	private String cardHolderColumn = "c_cardHolder";
	private String cardMaskColumn = "c_cardMask";
	private String expiredDateColumn = "c_expireddate";
	private String cvvColumn = "c_cvv";
	private String postalCodeColumn = "c_postalcode";
	private String qrcodeImageUrlColumn = "c_qrcodeImageUrl";
	private String braintreeIdColumn = "c_braintreeId";
	private String braintreeCrossTokenColumn = "c_braintreeCrossToken";
	private String localFleetIdColumn="c_localFleetId";
	private String braintreeLocalTokenColumn = "c_braintreeLocalToken";
	private String cardTypeColumn = "c_cardType";
	private String privateKeysColumn = "c_privateKeys";
	private String defaultColumn = "c_default";
	private String typeColumn = "type";
	private String gatewayColumn = "gateway";


	/**
	 * Renaming this file or changing the version below changes which database Android opens and
	 * whether onUpgrade runs.
	 */
	private static final String databaseName = "passenger_info.db";
    /**
     * Built from the instance column-name fields, so those fields must stay declared above this
     * one for the concatenation to see their values.
     */
    private String createPassengerTableSql = "CREATE TABLE " + passengerTableName + "(" + userIdColumn
			+ " TEXT," + firstNameColumn + " TEXT," + lastNameColumn + " TEXT," + phoneColumn + " TEXT,"
            + countryPCodeColumn + " TEXT,"+ fullPhoneColumn + " TEXT,"
			+ emailColumn + " TEXT," + avatarColumn + " TEXT,"
            + deviceTokenColumn + " TEXT," + fleetIdColumn + " TEXT," + tipsColumn + " INTEGER,"
			+ editedProfileColumn + " INTEGER)";



	/**
	 * Creates the credit_card table
	 */
	private String createCreditCardTableSql = "CREATE TABLE " + creditCardTableName + "(" + cardMaskColumn+ " TEXT,"+ cardHolderColumn+ " TEXT,"
			+ expiredDateColumn+ " TEXT,"+ cvvColumn+ " TEXT,"+ postalCodeColumn+ " TEXT,"+ qrcodeImageUrlColumn+ " TEXT,"
			+ braintreeIdColumn+ " TEXT,"+ braintreeCrossTokenColumn+ " TEXT,"+ localFleetIdColumn+ " TEXT,"+ braintreeLocalTokenColumn+ " TEXT,"
			+cardTypeColumn+ " TEXT,"+ privateKeysColumn+ " TEXT,"+ typeColumn+ " INTEGER,"+ gatewayColumn+" TEXT,"+ defaultColumn+ " INTEGER)";

	/**
	 * Raising this makes Android call onUpgrade with the old number, and onUpgrade only migrates
	 * from 10 or 11.
	 */
	private final static int databaseVersion = 12;

    private static UserInfoDB instance = null;

	/**
	 * Holds the saved local and cross-zone default tokens and the id of the user they were saved
	 * for.
	 */
	private static SharedPreferences preferences;

	private static FleetInfoDB fleetInfoDb = null;

	private static RVSSettingDB rvsSettingDb = null;

    /**
     * Synchronized so that two threads cannot build two helpers, and the static dependencies are
     * filled before the first helper exists.
     */
    public static synchronized UserInfoDB getInstance(Context context) {
    	if(fleetInfoDb == null)
    	{
    		fleetInfoDb = FleetInfoDB.getInstance(context);
    	}
		if(rvsSettingDb == null)
		{
			rvsSettingDb = RVSSettingDB.getInstance(context);
		}
		if(preferences == null)
		{
			// Mode 0 opens the file private to the app.
			preferences = context.getSharedPreferences("UserDB", 0);
		}	
		// The constructor stores itself in instance, so only the first call builds a helper.
		return instance == null ? new UserInfoDB(context) : instance;
    }
    
    private UserInfoDB(Context context) 
    {
    	super(context, databaseName, null, databaseVersion);
    	// Set here rather than in getInstance, so the singleton is registered as soon as it is
    	// built.
    	UserInfoDB.instance = this;
    }

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// Passenger table first, then cards; onUpgrade calls this after dropping both tables.
		db.execSQL(createPassengerTableSql);
		db.execSQL(createCreditCardTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Only the two known source versions keep their data: 11 lacks the two phone columns, and
		// 10 also lacks the card type and gateway columns. Any other pair drops and rebuilds both
		// tables.
		if(oldVersion==11 && newVersion==12)
		{
			db.execSQL("ALTER TABLE " + passengerTableName
					+ " ADD COLUMN " + countryPCodeColumn + " TEXT");
			db.execSQL("ALTER TABLE " + passengerTableName
					+ " ADD COLUMN " + fullPhoneColumn + " TEXT");
		}
		else if(oldVersion==10 && newVersion==12)
		{
			db.execSQL("ALTER TABLE " + passengerTableName
					+ " ADD COLUMN " + countryPCodeColumn + " TEXT");
			db.execSQL("ALTER TABLE " + passengerTableName
					+ " ADD COLUMN " + fullPhoneColumn + " TEXT");
			db.execSQL("ALTER TABLE " + creditCardTableName
					+ " ADD COLUMN " + typeColumn + " INTEGER");
			db.execSQL("ALTER TABLE " + creditCardTableName
					+ " ADD COLUMN " + gatewayColumn + " TEXT");
		}
		else {
			db.execSQL("DROP TABLE IF EXISTS " + passengerTableName);
			db.execSQL("DROP TABLE IF EXISTS " + creditCardTableName);
			onCreate(db);
		}

		// split the stored phone into country code, national number and full number
		if(oldVersion < 12) {
			// Runs after every branch above for sources below 12, including the drop branch, where
			// the new table is empty and the cursor finds no row.
			String query = "SELECT " + phoneColumn + " FROM "
					+ passengerTableName;

			if (!db.isOpen()) {
				SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
			}

			Cursor cursor = db.rawQuery(query, null);
			String phoneInDB = null;

			// Only the first stored phone is read, but the update below has no WHERE clause, so
			// every row gets that phone's split values.
			if (cursor.moveToFirst()) {
				phoneInDB = cursor.getString(0);
				try {
					PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
					// With a null region, libphonenumber only parses numbers written in
					// international form with a leading plus; anything else throws and falls into
					// the catch.
					Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(phoneInDB, null);
					// No country means the row is left as it was, with the new phone columns still
					// NULL.
					Country country = PhoneUtils.getCountryByCode(phoneNumber, PsgActivity.getInstance());
					if (country != null) {
						ContentValues cv = new ContentValues();
						cv.put(countryPCodeColumn, country.getCountryISO());
						cv.put(phoneColumn, phoneNumber.getNationalNumber());
						// Rebuilt as plus, calling code and national number, e.g. code 1 and
						// number 5551234 give "+15551234".
						cv.put(fullPhoneColumn, "+" + phoneNumber.getCountryCode() + phoneNumber.getNationalNumber());
						db.update(passengerTableName, cv, null, null);
					}
				} catch (Exception ex) {
					// A phone that cannot be parsed discards the stored profile and cards and
					// clears RVS settings, so the user starts with no local data.
					db.execSQL("DROP TABLE IF EXISTS " + passengerTableName);
					db.execSQL("DROP TABLE IF EXISTS " + creditCardTableName);
					onCreate(db);
					rvsSettingDb.clear();
				}
			}
			cursor.close();
		}

	}

	/**
	 * Returns null when the table is empty; otherwise a UserInfo filled column by column, with
	 * credit cards not loaded.
	 */
	public UserInfo getPassengerInfo() {
		UserInfo passengerInfo = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT * FROM " + passengerTableName;
		if (!db.isOpen())
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			passengerInfo = new UserInfo();
			PhoneFormat phoneFormat = new PhoneFormat(cursor.getString(cursor
					.getColumnIndex(countryPCodeColumn)),
					cursor.getString(cursor
							.getColumnIndex(phoneColumn)),
					cursor.getString(cursor
							.getColumnIndex(fullPhoneColumn)));
			passengerInfo.setPhoneFormat(phoneFormat);
			passengerInfo.setUserId(cursor.getString(cursor
					.getColumnIndex(userIdColumn)));
			passengerInfo
					.setLastName(cursor.getString(cursor
							.getColumnIndex(lastNameColumn)));
			passengerInfo.setFirstName(cursor.getString(cursor
					.getColumnIndex(firstNameColumn)));
			passengerInfo.setAvatar(cursor.getString(cursor
					.getColumnIndex(avatarColumn)));
			passengerInfo.setEmail(cursor.getString(cursor
					.getColumnIndex(emailColumn)));
			passengerInfo.setDeviceToken(cursor.getString(cursor
					.getColumnIndex(deviceTokenColumn)));
			passengerInfo.setFleetId(cursor.getString(cursor
					.getColumnIndex(fleetIdColumn)));
			passengerInfo.setTips(cursor.getInt(cursor
					.getColumnIndex(tipsColumn)));

			// The flag is stored as an INTEGER, so any nonzero value reads as true.
			passengerInfo.setEditedProfile(cursor.getInt(cursor
					.getColumnIndex(editedProfileColumn)) != 0);

		    cursor.close();
        } else {
			cursor.close();
		}
		return passengerInfo;
	}



	/**
	 * Starts from an empty string rather than null, so callers get "" when there is no passenger
	 * row.
	 */
	public String getDeviceToken() {
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT " + deviceTokenColumn + " FROM "
				+ passengerTableName;
		String deviceToken = "";
		if (!db.isOpen())
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			deviceToken = cursor.getString(0);
		}

		cursor.close();
		return deviceToken;
	}

	public String getFullPhone() {
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT " + fullPhoneColumn + " FROM "
				+ passengerTableName;
		String phone = null;
		if (!db.isOpen())
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			phone = cursor.getString(0);
		}

		cursor.close();
		return phone;
	}
    
    /**
     * True when any passenger row exists, even one whose userId is NULL.
     */
    public boolean isHaveUserData()
    {
        boolean isHavePassengerInDB = false;
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT " + userIdColumn + " FROM "
				+ passengerTableName;
		if (!db.isOpen()){
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		}

		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
            isHavePassengerInDB = true;
		}
		cursor.close();
        return isHavePassengerInDB;
    }
    
    public synchronized String getUserId()
    {
    	String userId = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT " + userIdColumn + " from " + passengerTableName;
		
		if (!db.isOpen())
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst())
			userId = cursor.getString(0);
		cursor.close();
		return userId;
    }

	/**
	 * Returns 0 both when there is no row and when the stored tips value is NULL, since
	 * Cursor.getInt reads NULL as 0.
	 */
	public synchronized int getTip()
	{
		int tips = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT " + tipsColumn + " from " + passengerTableName;
		
		if (!db.isOpen())
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst())
		{
			tips = cursor.getInt(0);
			cursor.close();
		}
		else{
			cursor.close();
		}
		return tips;
	}
	
	public synchronized String getFleetId()
	{
		String fleetId = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT " + fleetIdColumn + " from " + passengerTableName;
		if (!db.isOpen())
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst())
		{
			fleetId = cursor.getString(0);
			cursor.close();
		}
		else{
			cursor.close();
		}
		return fleetId;
	}
	
	public synchronized String getAvatar()
	{
		String avatar = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT " + avatarColumn + " from " + passengerTableName;

		if (!db.isOpen())
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst())
		{
			avatar = cursor.getString(0);
			cursor.close();
		}
		else{
			cursor.close();
		}
		return avatar;
	}
	
	public synchronized String getEmail()
	{
		String email = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT " + emailColumn + " from " + passengerTableName;

		if (!db.isOpen())
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst())
		{
			email = cursor.getString(0);
			cursor.close();
		}
		else{
			cursor.close();
		}
		return email;
	}

	/**
	 * Joined with one space; String.format writes a null name part as the text "null".
	 */
	public synchronized String getFullName()
	{
		String fullName = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT " + firstNameColumn + ", " + lastNameColumn + " from " + passengerTableName;

		if (!db.isOpen())
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst())
		{
			fullName = String.format("%s %s", cursor.getString(0), cursor.getString(1));
			cursor.close();
		}
		else{
			cursor.close();
		}
		return fullName;
	}

	/**
	 * Returns an empty map, not null, when no row exists; the keys are "userId" and "fleetId".
	 */
	public synchronized HashMap<String, String> getUserIdAndFleetId() {
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT " + userIdColumn + "," +fleetIdColumn + " from " + passengerTableName;

		if (!db.isOpen())
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		Cursor cursor = db.rawQuery(query, null);

		HashMap<String, String> ids = new HashMap<String, String>();

		if (cursor.moveToFirst()) {
			ids.put("userId", cursor.getString(0));
			ids.put("fleetId", cursor.getString(1));
		}
		cursor.close();
		return ids;
	}

	/**
	 * Writes the profile and then replaces the whole card table through addCreditCards, which
	 * needs the fleet payment methods to be readable.
	 */
	public void addPassengerInfo(UserInfo passengerInfo) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(phoneColumn, passengerInfo.getPhoneFormat().getNumber());
		cv.put(countryPCodeColumn, passengerInfo.getPhoneFormat().getCountry());
		cv.put(fullPhoneColumn, passengerInfo.getPhoneFormat().getFull());

		cv.put(userIdColumn, passengerInfo.getUserId());
		cv.put(lastNameColumn, passengerInfo.getLastName());
		cv.put(firstNameColumn, passengerInfo.getFirstName());
		cv.put(avatarColumn, passengerInfo.getAvatar());
		cv.put(emailColumn, passengerInfo.getEmail());
		// An empty token is left out of the values, so an update keeps the device token already
		// stored.
		if (!TextUtils.isEmpty(passengerInfo.getDeviceToken())) {
			cv.put(deviceTokenColumn, passengerInfo.getDeviceToken());
		}
		cv.put(fleetIdColumn, passengerInfo.getFleetId());
		cv.put(tipsColumn, passengerInfo.getTips());
		cv.put(editedProfileColumn, passengerInfo.isEditedProfile() ? 1 : 0);
		
		// if already have passenger in db -> update
		if (db.update(passengerTableName, cv, null, null) == 0) {
			// Insert only when the unfiltered update touched no rows, which keeps the table at one
			// row.
			db.insert(passengerTableName, null, cv);
		}
		// getCredits must not return null, since addCreditCards appends to the list and calls
		// isEmpty on it.
		addCreditCards(passengerInfo.getCredits());
	}

	/**
	 * Updates every row; with no passenger row nothing is written.
	 */
	public void updateToken(String token) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(deviceTokenColumn, token);
		db.update(passengerTableName, cv, null, null);
	}

	/**
	 * Only the editable profile fields are written; phone, ids, fleet and token stay as they are.
	 */
	public void updatePassengerInfo(UserInfo passengerInfo) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(emailColumn, passengerInfo.getEmail());
		cv.put(firstNameColumn, passengerInfo.getFirstName());
		cv.put(avatarColumn, passengerInfo.getAvatar());
		cv.put(lastNameColumn, passengerInfo.getLastName());
		cv.put(tipsColumn, passengerInfo.getTips());
		cv.put(editedProfileColumn, passengerInfo.isEditedProfile() ? 1 : 0);
		db.update(passengerTableName, cv, null, null);
	}

	/**
	 * Saves the cards together with the fleet's cash, direct billing and prepaid payment methods
	 */
	public String addCreditCards(List<CreditCard> list) {
		// Appends entries to the caller's list, so that list must be mutable and will contain the
		// added entries afterwards.
		SQLiteDatabase db = this.getWritableDatabase();
		List<PaymentMethod> listPayment = fleetInfoDb.getListPaymentMethod();
		// A where clause of "1" matches every row, so all cards are removed before the rebuild.
		db.delete(creditCardTableName, "1", null); //* --> operator all

		// add cash, direct billing and prepaid entries from the payment methods
		if(listPayment != null && !listPayment.isEmpty())
		{
			// Every payment method of these three types is added whether active or not; any other
			// type string is skipped.
			for(PaymentMethod pm : listPayment)
			{
				switch(pm.getType())
				{
					case "directBilling":
						CreditCard creditCard = createDirectBillingCard(pm.getCorporateName());
						list.add(creditCard);
						break;
					case "cash":
						CreditCard cashCard = createCashCard();
						list.add(cashCard);
						break;
					case "prepaid":
						CreditCard prepaid = createPrepaidCard(pm.getBalance());
						list.add(prepaid);
						break;
				}
			}
		}

		// With no cards and no payment entries, nothing is inserted and null is returned.
		if (!list.isEmpty()) {
			return saveCreditCards(list, db);
		}

		return null;
	}

	/**
	 * Stores the payment methods and saves the cards with the active direct billing, prepaid and cash methods
	 */
	public String addCreditCards(List<CreditCard> list, List<PaymentMethod> listPayment)
	{
		// Like the single-argument version, but it first stores the given payment methods in
		// FleetInfoDB and skips inactive ones.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(creditCardTableName, "1", null); //* --> operator all

		// add active cash, direct billing and prepaid entries from the payment methods
		if(listPayment != null && !listPayment.isEmpty())
		{
			// Saved before the loop, so later calls to the single-argument version and
			// getCurrencyISO read these methods.
			fleetInfoDb.savePaymentMethods(listPayment);
			for(PaymentMethod pm : listPayment)
			{
				// An inactive method adds no entry to the card list.
				if(pm.isActive()) {
					switch (pm.getType()) {
						case "directBilling":
							CreditCard creditCard = createDirectBillingCard(pm.getCorporateName());
							list.add(creditCard);
							break;
						case "cash":
							CreditCard cashCard = createCashCard();
							list.add(cashCard);
							break;
						case "prepaid":
							CreditCard prepaid = createPrepaidCard(pm.getBalance());
							list.add(prepaid);
							break;
					}
				}
			}
		}

		if (!list.isEmpty()) {
			return saveCreditCards(list, db);
		}

		return null;
	}

	/**
	 * Inserts every card, then makes sure each zone has one default. It returns the id of the last
	 * default it chose: the cross-zone pick is made last, so it wins when both zones have cards.
	 */
	private String saveCreditCards(List<CreditCard> list, SQLiteDatabase db) {
		boolean hasDefaultLocal = false;
		boolean hasDefaultCross = false;
		String defaultTokenId = null;
		String tokenLocal = getSavedToken();
		String tokenCross = getSavedCrossToken();
		// A card whose token equals the token saved for the current user is flagged default before
		// insert, so the user's earlier choice survives the rebuild.
		for (CreditCard creditCard : list) {
			if (creditCard.isCrossZone()) {
				// getCrossToken is called without a null check, so every cross-zone card needs a
				// cross token.
				if (creditCard.getCrossToken().equals(tokenCross)) {
					hasDefaultCross = true;
					defaultTokenId = creditCard.getId();
					creditCard.setDefault(true);
				}
			} else {
				// The isEmpty check keeps a card with no local token from matching when no token
				// is saved.
				if (!TextUtils.isEmpty(creditCard.getLocalToken()) && creditCard.getLocalToken().equals(tokenLocal)) {
					hasDefaultLocal = true;
					defaultTokenId = creditCard.getId();
					creditCard.setDefault(true);
				}
			}
			ContentValues cv = toContentValues(creditCard);
			db.insert(creditCardTableName, null, cv);
		}
		// no default -> get first in list
		if (!hasDefaultLocal) {
			// No saved local match: the first non-cross card becomes the default. Cash, direct
			// billing and prepaid entries count here, since they are not cross-zone.
			for (CreditCard creditCard : list) {
				if (!creditCard.isCrossZone()) {
					defaultTokenId = creditCard.getId();
					updateCreditCardDefault(creditCard.getLocalToken());
					break;
				}
			}
		}

		// The same fallback for cross-zone cards, which also saves that cross token to
		// preferences.
		if (!hasDefaultCross) {
			for (CreditCard creditCard : list) {
				if (creditCard.isCrossZone()) {
					defaultTokenId = creditCard.getId();
					updateCreditCardDefaultCross(creditCard.getCrossToken());
					break;
				}
			}
		}
		return defaultTokenId;
	}

	// cash payment entry
	private CreditCard createCashCard()
	{
		// The fixed local token "cash" is what lets updateCreditCardDefault and deleteCreditCard
		// find this row by token.
		CreditCard cash = new CreditCard();
		cash.setLocalToken("cash");
		cash.setCardType("cash");
		cash.setType(CreditCard.CASH);
		return cash;
	}

	/**
	 * The mask holds the balance rounded in the fleet currency, so FleetInfoDB must already have a
	 * currency.
	 */
	private CreditCard createPrepaidCard(double balance)
	{
		CreditCard prepaid = new CreditCard();
		prepaid.setLocalToken("prepaid");
		prepaid.setCardType("prepaid");
		prepaid.setType(CreditCard.PRE_PAID);
		prepaid.setCardMask(NumberUtils.roundNumber(fleetInfoDb.getCurrencyISO(), balance));
		return prepaid;
	}

	/**
	 * The corporate name is shown in place of a card mask.
	 */
	private CreditCard createDirectBillingCard(String corporateName)
	{
		CreditCard directBilling = new CreditCard();
		directBilling.setLocalToken("directBilling");
		directBilling.setCardType("directBilling");
		directBilling.setType(CreditCard.DIRECT_BILLING);
		directBilling.setCardMask(corporateName);
		return directBilling;
	}

	// save default token to preferences
	private void saveToken(String token)
	{
		// The token and the current user id are stored together, so getSavedToken can ignore a
		// token saved for another user.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("token", token);
		// getUserId queries the passenger table, so the profile must be saved before a default is
		// stored.
		editor.putString("userId", getUserId());
		editor.apply();
	}

	/**
	 * Same as saveToken, under the key "tokenCross", with the same user id.
	 */
	private void saveCrossToken(String tokenCross)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("tokenCross", tokenCross);
		editor.putString("userId", getUserId());
		editor.apply();
	}

	private String getSavedToken()
	{
		String userId = preferences.getString("userId", null);
		// Returns the saved token only when it was saved for the user now in the table. getUserId
		// is dereferenced first, so a passenger row with a userId must exist.
		return getUserId().equals(userId) ? preferences.getString("token", null) : null;
	}

	private String getSavedCrossToken() {
		String userId = preferences.getString("userId", null);
		return getUserId().equals(userId) ? preferences.getString("tokenCross", null) : null;
	}

	/**
	 * Check for a default credit card with a non-empty token in db
	 */
	private boolean hasCreditCardWithToken(boolean isCrossZone) {
		// True when the given zone already has a default card with a non-empty token in that
		// zone's token column.
		boolean hasCreditCard = false;
		SQLiteDatabase db = this.getReadableDatabase();
		String tokenColumn = null;
		if (isCrossZone) {
			tokenColumn = braintreeCrossTokenColumn;
		} else {
			tokenColumn = braintreeLocalTokenColumn;
		}

		// The condition matches getCreditCardDefault, so both methods treat the same row as the
		// zone's default.
		String query = "select * from " + creditCardTableName + " where " + defaultColumn+"=" + 1 +" and " + tokenColumn + " IS NOT NULL and " + tokenColumn + "!=''";
		if (!db.isOpen()) {
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		}
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			hasCreditCard = true;
		}
		cursor.close();
		return hasCreditCard;
	}

	/**
	 * Returns true when the new card becomes its zone's default, which happens only if that zone
	 * has no default card with a token.
	 */
	public boolean addCreditCard(CreditCard creditCard) {
		boolean isDefault = true;
		SQLiteDatabase db = this.getWritableDatabase();
		// Checked before the insert, so the card being added never counts as the existing default.
		if (!hasCreditCardWithToken(creditCard.isCrossZone())) {
			creditCard.setDefault(true);
			if (creditCard.isCrossZone()) {
				saveCrossToken(creditCard.getCrossToken());
			} else {
				saveToken(creditCard.getLocalToken());
			}
		} else {
			isDefault = false;
		}
		ContentValues cv = toContentValues(creditCard);
		db.insert(creditCardTableName, null, cv);
		return isDefault;
	}

	/**
	 * Maps every card field except the CVV to its column; cursorToCreditCard reads the CVV column
	 * back, which stays NULL for rows written here.
	 */
	private ContentValues toContentValues(CreditCard creditCard) {
		ContentValues cv = new ContentValues();
		cv.put(cardMaskColumn, creditCard.getCardMask());
		cv.put(cardHolderColumn, creditCard.getCardHolder());
		cv.put(expiredDateColumn, creditCard.getExpiredDate());
		cv.put(postalCodeColumn, creditCard.getPostalCode());
		cv.put(qrcodeImageUrlColumn, creditCard.getQrcodeImageUrl());
		cv.put(braintreeIdColumn, creditCard.getId());
		cv.put(braintreeCrossTokenColumn, creditCard.getCrossToken());
		cv.put(localFleetIdColumn, creditCard.getLocalFleetId());
		cv.put(braintreeLocalTokenColumn, creditCard.getLocalToken());
		cv.put(cardTypeColumn, creditCard.getCardType());
		cv.put(privateKeysColumn, creditCard.getPrivateKeys());
		// Booleans are stored as 1 or 0 for the INTEGER column.
		cv.put(defaultColumn, creditCard.isDefault() ? 1 : 0);
		cv.put(gatewayColumn, creditCard.getGateway());
		cv.put(typeColumn, creditCard.getType());
		return cv;
	}
	/**
	 * Returns null, not an empty list, when the zone has no card with a token; callers must check
	 * for null.
	 */
	public List<CreditCard> getCreditCards(boolean isCrossZone) {
		SQLiteDatabase db = this.getReadableDatabase();
		List<CreditCard> list = null;
		String tokenColumn = null;
		if (isCrossZone) {
			tokenColumn = braintreeCrossTokenColumn;
		} else {
			tokenColumn = braintreeLocalTokenColumn;
		}

		// A card belongs to a zone when that zone's token is neither NULL nor empty, so one card
		// can belong to both zones.
		String query = "SELECT * FROM " + creditCardTableName + " where " + tokenColumn + " IS NOT NULL and " + tokenColumn + "!=''";
		if (!db.isOpen())
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			list = new ArrayList<CreditCard>();
			while (!cursor.isAfterLast()) {
				CreditCard creditCard = cursorToCreditCard(cursor);
				list.add(creditCard);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return list;
	}

	public boolean hasCards(boolean isCrossZone) {
		SQLiteDatabase db = this.getWritableDatabase();
		String tokenColumn = null;
		if (isCrossZone) {
			tokenColumn = braintreeCrossTokenColumn;
		} else {
			tokenColumn = braintreeLocalTokenColumn;
		}
		// Uses the same zone filter as getCreditCards but counts rows instead of reading them.
		String query = "SELECT count(*) FROM " + creditCardTableName + " WHERE " + tokenColumn + " IS NOT NULL and " + tokenColumn + "!=''";
		Cursor cursor = db.rawQuery(query, null);
		boolean hasCards = false;
		if (cursor.moveToFirst()) {
			hasCards = cursor.getInt(0) > 0;
		}
		cursor.close();
		return hasCards;
	}

	/**
	 * Columns are found by name, so the query must select every card column, as the SELECT *
	 * queries here do.
	 */
	private CreditCard cursorToCreditCard(Cursor cursor) {
		CreditCard creditCard = new CreditCard();
		creditCard.setCardMask(cursor.getString(cursor.getColumnIndex(cardMaskColumn)));
		creditCard.setCardHolder(cursor.getString(cursor.getColumnIndex(cardHolderColumn)));
		creditCard.setExpiredDate(cursor.getString(cursor.getColumnIndex(expiredDateColumn)));
		creditCard.setCvv(cursor.getString(cursor.getColumnIndex(cvvColumn)));
		creditCard.setPostalCode(cursor.getString(cursor.getColumnIndex(postalCodeColumn)));
		creditCard.setQrcodeImageUrl(cursor.getString(cursor.getColumnIndex(qrcodeImageUrlColumn)));
		creditCard.setId(cursor.getString(cursor.getColumnIndex(braintreeIdColumn)));
		creditCard.setCrossToken(cursor.getString(cursor.getColumnIndex(braintreeCrossTokenColumn)));
		creditCard.setLocalFleetId(cursor.getString(cursor.getColumnIndex(localFleetIdColumn)));
		creditCard.setLocalToken(cursor.getString(cursor.getColumnIndex(braintreeLocalTokenColumn)));
		creditCard.setCardType(cursor.getString(cursor.getColumnIndex(cardTypeColumn)));
		creditCard.setPrivateKeys(cursor.getString(cursor.getColumnIndex(privateKeysColumn)));
		creditCard.setDefault(cursor.getInt(cursor.getColumnIndex(defaultColumn))!=0);
		creditCard.setType(cursor.getInt(cursor.getColumnIndex(typeColumn)));
		creditCard.setGateway(cursor.getString(cursor.getColumnIndex(gatewayColumn)));
		return creditCard;
	}

	/**
	 * Returns the first default row that has a token in the requested zone, or null if there is
	 * none.
	 */
	public CreditCard getCreditCardDefault(boolean isCrossZone) {
		SQLiteDatabase db = this.getReadableDatabase();
		CreditCard creditCard = null;
		String tokenColumn = null;
		if (isCrossZone) {
			tokenColumn = braintreeCrossTokenColumn;
		} else {
			tokenColumn = braintreeLocalTokenColumn;
		}
		String query = "select * from " + creditCardTableName + " where " + defaultColumn+"=" + 1 +" and " + tokenColumn + " IS NOT NULL and " + tokenColumn + "!=''";
		if (!db.isOpen()) {
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		}
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			creditCard = cursorToCreditCard(cursor);
			cursor.close();
		} else {
			cursor.close();
		}
		return creditCard;
	}

	public void editCreditCard(CreditCard creditCard) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = toContentValues(creditCard);
		// Rows are matched by local token, so a card can only be edited through its local token
		// and every row with that token is rewritten.
		db.update(creditCardTableName, cv, braintreeLocalTokenColumn + "=?", new String[]{String.valueOf(creditCard.getLocalToken())});
	}

	/**
	 * Deletes by the card's local token. If that card was the default, the row holding localToken
	 * is made default and localToken is saved to preferences as the new default.
	 */
	public void deleteCreditCard(CreditCard creditCard, String localToken) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(creditCardTableName,
				braintreeLocalTokenColumn + "=?", new String[]{String.valueOf(creditCard.getLocalToken())});
		if (creditCard.isDefault()) {
			ContentValues value = new ContentValues();
			value.put(defaultColumn, 1);
			db.update(creditCardTableName, value, braintreeLocalTokenColumn + "=?", new String[]{String.valueOf(localToken)});
			saveToken(localToken);
		}
	}

	/**
	 * set credit card default for local zone fleet
	 */
	public void updateCreditCardDefault(String selectedToken)
	{
		// Sets the row with this local token as default, then clears the flag on the other
		// local-only cards; cards that have a cross token keep their flag.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(defaultColumn, 1);

		db.update(creditCardTableName, cv, braintreeLocalTokenColumn + "=?", new String[]{String.valueOf(selectedToken)});

		cv.put(defaultColumn, 0);
		// The cross-token condition keeps this from clearing the default of cross-zone cards,
		// which updateCreditCardDefaultCross manages.
		db.update(creditCardTableName, cv, braintreeLocalTokenColumn + "!=? and (" + braintreeCrossTokenColumn + " IS NULL OR " + braintreeCrossTokenColumn + "==''" + ")", new String[]{String.valueOf(selectedToken)});
		saveToken(selectedToken);
	}

	/**
	 * set credit card default for cross zone fleet
	 */
	public void updateCreditCardDefaultCross(String selectedToken)
	{
		// Mirror of updateCreditCardDefault: marks the cross-token match and clears the other
		// cards that have no local token.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(defaultColumn, 1);

		db.update(creditCardTableName, cv, braintreeCrossTokenColumn + "=?", new String[]{String.valueOf(selectedToken)});

		cv.put(defaultColumn, 0);
		db.update(creditCardTableName, cv, braintreeCrossTokenColumn + "!=? and (" + braintreeLocalTokenColumn + " IS NULL OR " + braintreeLocalTokenColumn + "==''" + ")", new String[]{String.valueOf(selectedToken)});
		saveCrossToken(selectedToken);
	}

	/**
	 * Empties both tables but leaves the saved tokens in preferences; they are ignored only if a
	 * different user id is stored later.
	 */
	public void clear() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(passengerTableName, "1", null); //* --> operator all
		db.delete(creditCardTableName, "1", null); //* --> operator all
	}

}
