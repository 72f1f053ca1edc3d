/*
 * Stores fare receipts in a single-table SQLite database, one row per added receipt, with amounts
 * as DOUBLE and flags as 0 or 1 INTEGER. getInstance hands out one shared helper. addReceipt and
 * addListReceipts write rows, getReceipt and getReceiptOnTop read them back through readReceipt,
 * and delete, clear and updateTipAndTax change them. Writers insert without checking bookId, so
 * the table itself does not enforce one row per booking. A change of dbVersion drops and recreates
 * the table, discarding stored receipts.
 */
package com.mivitra.taxi.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.mivitra.taxi.client.core.model.Receipt;

import java.util.List;

public class ReceiptDB extends SQLiteOpenHelper {

	private static final String dbName = "receipt.db";
	private static final int dbVersion = 8;
	private static ReceiptDB instance = null;

	private final String receiptTableName = "receipt";
	/**
	 * The symbol column holds the currency ISO code; it is written from getCurrencyISO and read
	 * back into setCurrencyISO.
	 */
	private final String symbolColumn = "symbol";
	private final String totalColumn = "total";
	private final String paidByColumn = "paidBy";
	private final String tipColumn = "tip";
	private final String promoColumn = "promo";
	private final String bookIdColumn = "bookId";
	private final String fareColumn = "fare";
	private final String subTotalColumn = "subTotal";
	private final String currencyISOChargedColumn = "currencyISOCharged";
	private final String totalChargedColumn = "totalCharged";
	private final String techFeeColumn = "techFee";
	private final String taxColumn = "tax";
	private final String partnerCommissionColumn = "partnerCommission";
	private final String bookFromColumn = "bookFrom";
	private final String tipActiveColumn = "tipActive";
	private final String taxActiveColumn = "taxActive";
    private final String techFeeActiveColumn = "techFeeActive";
    private final String bookingFeeActiveColumn = "bookingFeeActive";
    private final String ratingColumn = "rating";

    public static synchronized ReceiptDB getInstance(Context context) {
        return instance == null ? new ReceiptDB(context) : instance;
    }

    private ReceiptDB(Context context) {
        super(context, dbName, null, dbVersion);
        instance = this;
    }
    
    @Override
	public void onCreate(SQLiteDatabase db) {
		// Column order here does not matter to readers, because readReceipt looks every column up
		// by name through getColumnIndex.
		String createTableSql = "CREATE TABLE " + receiptTableName + "("
                + symbolColumn + " TEXT," + totalColumn + " DOUBLE,"
				+ paidByColumn + " TEXT," + tipColumn + " DOUBLE,"
                + promoColumn + " DOUBLE,"
				+ fareColumn + " DOUBLE," + subTotalColumn + " DOUBLE,"
                + bookIdColumn + " TEXT," +
				bookingFeeActiveColumn + " INTEGER," + currencyISOChargedColumn + " TEXT," +
                totalChargedColumn + " DOUBLE," + techFeeColumn + " DOUBLE,"
                + taxColumn + " DOUBLE," + ratingColumn + " INTEGER," + partnerCommissionColumn + " DOUBLE," + bookFromColumn + " TEXT,"
                + tipActiveColumn + " INTEGER," + taxActiveColumn + " INTEGER,"
				+ techFeeActiveColumn + " INTEGER"
                + ")";
		db.execSQL(createTableSql);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
		// Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + receiptTableName);
        // Create tables again
        onCreate(db);		
	}	
	/**
	 * Every call adds a new row: adding the same bookId twice gives two rows, and getReceipt then
	 * reads whichever of them the query yields first.
	 */
	public void addReceipt(Receipt receipt) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(symbolColumn, receipt.getCurrencyISO());
        values.put(totalColumn, receipt.getTotal());
        values.put(paidByColumn, receipt.getPaidBy());
        values.put(tipColumn, receipt.getTip());
        values.put(promoColumn, receipt.getPromoAmount());
        values.put(bookIdColumn, receipt.getBookId());
        values.put(fareColumn, receipt.getFare());
        values.put(subTotalColumn, receipt.getSubTotal());
        values.put(currencyISOChargedColumn, receipt.getCurrencyISOCharged());
        values.put(totalChargedColumn, receipt.getTotalCharged());
        values.put(techFeeColumn, receipt.getTechFee());
        values.put(taxColumn, receipt.getTax());
        values.put(partnerCommissionColumn, receipt.getPartnerCommission());
        values.put(bookFromColumn, receipt.getBookFrom());
		// Flags are stored as 1 or 0 so that readReceipt can turn them back into booleans with a >
		// 0 test.
		values.put(taxActiveColumn, receipt.isTaxActive() ? 1 : 0);
		values.put(tipActiveColumn, receipt.isTipActive() ? 1 : 0);
		values.put(techFeeActiveColumn, receipt.isTechFeeActive() ? 1 : 0);
  		values.put(bookingFeeActiveColumn, receipt.isBookingFeeActive() ? 1 : 0);
        values.put(ratingColumn, receipt.isRating() ? 1 : 0);

        db.insert(receiptTableName, null, values);
    }

    /**
     * Each receipt is inserted by its own addReceipt call with no shared transaction, so rows
     * already added stay if a later element throws.
     */
    public void addListReceipts(List<Receipt> receipts){
		for(Receipt receipt : receipts){
			addReceipt(receipt);
		}
	}

	public void updateTipAndTax(boolean tipActive, boolean taxActive, boolean techFeeActive){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(tipActiveColumn,tipActive);
		values.put(taxActiveColumn,taxActive);
		values.put(techFeeActiveColumn,techFeeActive);
		// The null where clause applies the three flags to every stored receipt, not to one
		// booking.
		db.update(receiptTableName,values,null,null);
	}


    public Receipt getReceipt(String bookId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String getQuery = "select * from " + receiptTableName + " where bookId=?";
        // bookId is bound as an argument instead of being joined into the SQL text; String.valueOf
        // turns a null id into the text "null".
        Cursor cursor = db.rawQuery(getQuery, new String[]{String.valueOf(bookId)});

        Receipt receipt = null;
        // The result stays null when no row has this bookId; when several rows match, only the
        // first is read.
        if (cursor.moveToFirst()) {
            receipt = readReceipt(cursor);
        }
        cursor.close();
        return receipt;
    }

    public Receipt getReceiptOnTop() {
		// Any exception, including one raised while opening the database, is printed and turned
		// into a null result.
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			String getQuery = "select * from " + receiptTableName;
			// There is no ORDER BY, so the row returned is simply the first one SQLite yields for
			// a plain table scan.
			Cursor cursor = db.rawQuery(getQuery, null);
			try {
				if (cursor.moveToFirst()) {
					return readReceipt(cursor);
				}
			} finally {
				cursor.close();
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return null;

	}

    @NonNull
    private Receipt readReceipt(Cursor cursor) {
        Receipt receipt = new Receipt();
        receipt.setPaidBy(cursor.getString(cursor.getColumnIndex(paidByColumn)));
        receipt.setBookId(cursor.getString(cursor.getColumnIndex(bookIdColumn)));
        receipt.setCurrencyISO(cursor.getString(cursor.getColumnIndex(symbolColumn)));
        receipt.setTotal(cursor.getDouble(cursor.getColumnIndex(totalColumn)));
        receipt.setSubTotal(cursor.getDouble(cursor.getColumnIndex(subTotalColumn)));
        receipt.setFare(cursor.getDouble(cursor.getColumnIndex(fareColumn)));
        receipt.setTip(cursor.getDouble(cursor.getColumnIndex(tipColumn)));
        receipt.setPromoAmount(cursor.getDouble(cursor.getColumnIndex(promoColumn)));
        receipt.setCurrencyISOCharged(cursor.getString(cursor.getColumnIndex(currencyISOChargedColumn)));
        receipt.setTotalCharged(cursor.getDouble(cursor.getColumnIndex(totalChargedColumn)));
        receipt.setTechFee(cursor.getDouble(cursor.getColumnIndex(techFeeColumn)));
        receipt.setTax(cursor.getDouble(cursor.getColumnIndex(taxColumn)));
        receipt.setPartnerCommission(cursor.getDouble(cursor.getColumnIndex(partnerCommissionColumn)));
        receipt.setBookFrom(cursor.getString(cursor.getColumnIndex(bookFromColumn)));
        receipt.setTaxActive(cursor.getInt(cursor.getColumnIndex(taxActiveColumn)) > 0);
        receipt.setTipActive(cursor.getInt(cursor.getColumnIndex(tipActiveColumn)) > 0);
		receipt.setTechFeeActive(cursor.getInt(cursor.getColumnIndex(techFeeActiveColumn)) > 0);
        receipt.setRating(cursor.getInt(cursor.getColumnIndex(ratingColumn)) > 0);
		receipt.setBookingFeeActive(cursor.getInt(cursor.getColumnIndex(bookingFeeActiveColumn)));
        return receipt;
    }


    public void delete(String bookId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row with this bookId, including duplicates left by repeated addReceipt
        // calls.
        db.delete(receiptTableName, "bookId=?", new String[]{String.valueOf(bookId)});
    }

    public void clear(){
		SQLiteDatabase db = this.getWritableDatabase();
		// The where clause "1" matches all rows, so every receipt is removed while the table stays
		// in place.
		db.delete(receiptTableName, "1", null);
	}

}
