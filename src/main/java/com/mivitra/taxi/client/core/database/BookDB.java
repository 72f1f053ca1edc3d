/*
 * Keeps a local SQLite store of bookings and chat messages behind one shared helper. Every booking
 * write goes through bookValues, which serializes the whole Book and recomputes the reservation
 * flag from its status. The single-field updates (status, destination, note) load the booking with
 * getBooking, change that field and write the whole object back. Messages are rows of their own
 * table keyed by booking id, and deleteBooking removes a booking together with its messages. List
 * reads return null, not an empty list, when nothing matches.
 */
package com.mivitra.taxi.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.taxi.client.core.model.book.Book;
import com.mivitra.taxi.client.core.model.book.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Local copy of the passenger's bookings and of their chat messages. A booking is kept whole as
 * plain Gson JSON in the data column, next to its id, status and reservation flag (status PRE or
 * CONFIRM_PRE). Lists are newest first (highest booking id first).
 */
public class BookDB extends SQLiteOpenHelper {
	private static final String dbName = "book.db";
	/**
	 * Raising this runs onUpgrade, which drops both tables and every stored row.
	 */
	private static final int dbVersion = 1;
	/**
	 * Set by the constructor, so getInstance keeps returning the first helper built.
	 */
	private static BookDB instance = null;

	private final String bookTableName = "book";
	private final String bookIdColumn = "bookId";
	private final String statusColumn = "status";
	private final String reservationColumn = "reservation";
	private final String dataColumn = "data";

	private final String messageTableName = "message";
	private final String idColumn = "id";
	private final String messageColumn = "message";
	private final String createTimeColumn = "createTime";
	private final String isSenderColumn = "isSender";

	/**
	 * The table has no key or unique constraint; one row per id holds only because addBook updates
	 * before it inserts.
	 */
	final String createBookTableSql = "CREATE TABLE " + bookTableName + "("
			+ bookIdColumn + " TEXT," + statusColumn + " INTEGER,"
			+ reservationColumn + " INTEGER," + dataColumn + " TEXT)";
	/**
	 * Message rows have no key either; updateMessageStatus finds them by the id column.
	 */
	final String createMessageTableSql = "CREATE TABLE " + messageTableName + "("
			+ idColumn + " TEXT," + bookIdColumn + " TEXT," + messageColumn + " TEXT,"
			+ createTimeColumn + " TEXT," + isSenderColumn + " INTEGER," + statusColumn + " INTEGER)";

	public static synchronized BookDB getInstance(Context context) {
		return instance == null ? new BookDB(context) : instance;
	}

	private BookDB(Context context) {
		// The file is opened on the first get...Database call, not here; that call also runs
		// onCreate for a new file.
		super(context, dbName, null, dbVersion);
		instance = this;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createBookTableSql);
		db.execSQL(createMessageTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops and recreates both tables, so an upgrade loses every stored booking and message.
		db.execSQL("DROP TABLE IF EXISTS " + bookTableName);
		db.execSQL("DROP TABLE IF EXISTS " + messageTableName);
		onCreate(db);
	}

	/**
	 * Empties both tables.
	 */
	public void clear() {
		SQLiteDatabase db = this.getWritableDatabase();
		// A where clause of "1" matches every row and makes delete return the number of rows
		// removed, which null would not.
		db.delete(bookTableName, "1", null);
		db.delete(messageTableName, "1", null);
	}

	public boolean isNotEmpty() {
		SQLiteDatabase db = this.getReadableDatabase();
		if (!db.isOpen())
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		Cursor cursor = db.rawQuery("SELECT " + bookIdColumn + " FROM " + bookTableName, null);
		// True only when at least one booking row exists.
		boolean notEmpty = cursor.moveToFirst();
		cursor.close();
		return notEmpty;
	}

	/**
	 * Stores the booking, replacing a stored one with the same id.
	 */
	public void addBook(Book book) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = bookValues(book);
		// update returns the number of changed rows; 0 means the id is new and the row is
		// inserted. So calling addBook twice with id "12" leaves one row holding the second copy.
		if (db.update(bookTableName, values, bookIdColumn + "=?", new String[]{String.valueOf(book.getBookId())}) == 0)
			db.insert(bookTableName, null, values);
	}

	public void addListBooking(List<Book> books) {
		// Each book is written on its own, in list order, through addBook's update-or-insert.
		for (Book book : books) {
			addBook(book);
		}
	}

	/**
	 * Returns null when the booking is not stored.
	 */
	public Book getBooking(String bookId) {
		Book book = null;
		SQLiteDatabase db = this.getReadableDatabase();
		if (!db.isOpen())
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		Cursor cursor = db.rawQuery("SELECT " + dataColumn + " FROM " + bookTableName + " WHERE " + bookIdColumn + "=?",
				new String[]{String.valueOf(bookId)});
		if (cursor.moveToFirst()) {
			// Only the data column is read, so callers get the booking's JSON, not the status
			// column.
			book = new Gson().fromJson(cursor.getString(0), Book.class);
		}
		cursor.close();
		return book;
	}

	/**
	 * One page of the current bookings, or of the reservations. Returns null when the page is
	 * empty.
	 */
	public List<Book> getListBooking(int offset, int limit, boolean reservation) {
		List<Book> books = null;
		SQLiteDatabase db = this.getReadableDatabase();
		if (!db.isOpen())
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		Cursor cursor = db.query(bookTableName, new String[]{dataColumn}, reservationColumn + "=?",
				new String[]{reservation ? "1" : "0"}, null, null,
				"CAST(" + bookIdColumn + " AS INTEGER) DESC", offset + "," + limit);
		// No rows gives null, so callers must check before iterating.
		if (cursor.moveToFirst()) {
			books = new ArrayList<>();
			Gson gson = new Gson();
			while (!cursor.isAfterLast()) {
				books.add(gson.fromJson(cursor.getString(0), Book.class));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return books;
	}

	/**
	 * Replaces the stored booking with the same id. Nothing is stored when there is none.
	 */
	public void updateBook(Book book) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Rewrites the status, the reservation flag and the JSON together, so the three columns
		// stay in step.
		db.update(bookTableName, bookValues(book), bookIdColumn + "=?", new String[]{String.valueOf(book.getBookId())});
	}

	/**
	 * Stores the booking as accepted: driver, currency, token and status.
	 */
	public void updateBookRequest(Book book) {
		updateBook(book);
	}

	public void updateStatus(String bookId, int status) {
		// Loads the stored copy, so every field except status keeps its stored value rather than
		// any value the caller holds.
		Book book = getBooking(bookId);
		if (book != null) {
			book.setStatus(status);
			updateBook(book);
		}
	}

	/**
	 * The trip is over: stores its final destination with the status DROP_OFF.
	 */
	public void updateStatusDropOff(String bookId, BookingLocation destination) {
		Book book = getBooking(bookId);
		// Does nothing when the booking is not stored.
		if (book != null) {
			book.setDestination(destination);
			book.setStatus(Book.DROP_OFF);
			updateBook(book);
		}
	}

	public void updateDestination(String bookId, BookingLocation destination) {
		Book book = getBooking(bookId);
		if (book != null) {
			book.setDestination(destination);
			updateBook(book);
		}
	}

	public void updateNote(String bookId, String note) {
		Book book = getBooking(bookId);
		if (book != null) {
			book.setNote(note);
			updateBook(book);
		}
	}

	/**
	 * Removes the booking and its messages.
	 */
	public void deleteBooking(String bookId) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Messages are removed by the same id, so the booking's chat goes with it.
		db.delete(bookTableName, bookIdColumn + "=?", new String[]{String.valueOf(bookId)});
		db.delete(messageTableName, bookIdColumn + "=?", new String[]{String.valueOf(bookId)});
	}

	private ContentValues bookValues(Book book) {
		ContentValues values = new ContentValues();
		values.put(bookIdColumn, book.getBookId());
		values.put(statusColumn, book.getStatus());
		// Recomputed on every write, so a status moving into or out of PRE or CONFIRM_PRE moves
		// the booking between getListBooking's reservation list and its current list.
		values.put(reservationColumn, book.getStatus() == Book.PRE || book.getStatus() == Book.CONFIRM_PRE ? 1 : 0);
		// The whole object is stored, and this JSON is what every read returns.
		values.put(dataColumn, new Gson().toJson(book));
		return values;
	}

	/**
	 * A message the passenger sends; it starts as sending (2).
	 */
	public void addMessageSend(Message message, String bookId) {
		addMessage(message, bookId, true);
	}

	/**
	 * A message received from the driver.
	 */
	public void addMessageReceiver(Message message, String bookId) {
		addMessage(message, bookId, false);
	}

	private void addMessage(Message message, String bookId, boolean isSender) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(idColumn, message.getId());
		values.put(bookIdColumn, bookId);
		values.put(messageColumn, message.getMessage());
		values.put(createTimeColumn, message.getCreateTime());
		// 1 marks the passenger's own messages and 0 the driver's; getMessages turns it back into
		// a boolean.
		values.put(isSenderColumn, isSender ? 1 : 0);
		values.put(statusColumn, message.getStatus());
		// A plain insert, so storing the same message id twice gives two rows.
		db.insert(messageTableName, null, values);
	}

	/**
	 * The booking's messages in the order they were stored, or null when there are none.
	 */
	public ArrayList<Message> getMessages(String bookId) {
		ArrayList<Message> messages = null;
		SQLiteDatabase db = this.getReadableDatabase();
		if (!db.isOpen())
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		// SELECT * lets the loop below find each column by name rather than by position.
		Cursor cursor = db.rawQuery("SELECT * FROM " + messageTableName + " WHERE " + bookIdColumn + "=? ORDER BY rowid",
				new String[]{String.valueOf(bookId)});
		if (cursor.moveToFirst()) {
			messages = new ArrayList<>();
			while (!cursor.isAfterLast()) {
				Message message = new Message(cursor.getString(cursor.getColumnIndex(idColumn)),
						cursor.getInt(cursor.getColumnIndex(isSenderColumn)) > 0,
						cursor.getString(cursor.getColumnIndex(messageColumn)),
						cursor.getString(cursor.getColumnIndex(createTimeColumn)),
						cursor.getInt(cursor.getColumnIndex(statusColumn)));
				// The booking id is not a constructor argument, so it is set afterwards from the
				// row.
				message.setBookId(cursor.getString(cursor.getColumnIndex(bookIdColumn)));
				messages.add(message);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return messages;
	}

	public void updateMessageStatus(String messageId, int status) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(statusColumn, status);
		// Every row with this message id gets the new status, whichever booking it belongs to.
		db.update(messageTableName, values, idColumn + "=?", new String[]{String.valueOf(messageId)});
	}
}
