/*
 * Applies booking events pushed by the server to the local booking store and raises the matching
 * user notification. Most handlers read "bookId" and load the booking from the BookDB singleton.
 * When no local booking exists they do nothing. Otherwise they update or delete the record and
 * hand the booking or a Gson-built Receipt to QUpNotificationManager. A JSONException is caught
 * and printed, which ends that handler without notifying. addRemind and deleteRemind pair up
 * through an identical event title built from the booking id: a calendar event is created when a
 * PRE booking is accepted and removed when the trip starts or is cancelled.
 */
package com.mivitra.taxi.client.core.service;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.database.BookDB;
import com.mivitra.taxi.client.core.database.RVSSettingDB;
import com.mivitra.taxi.client.core.model.Inbox;
import com.mivitra.taxi.client.core.model.Receipt;
import com.mivitra.taxi.client.core.model.book.Book;
import com.mivitra.taxi.client.core.util.DateUtils;
import com.mivitra.taxi.client.core.util.NumberUtils;
import com.mivitra.taxi.client.feature.notification.QUpNotificationManager;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Server Actions
 *
 */
public class HandleServerAction {

	/**
	 * Handles a driver accepting a booking. Driver, currency and token fields are copied onto the
	 * stored booking, then its status is replaced by the server's status string and the booking is
	 * saved. Status checks that need the old value run before setStatus.
	 */
	public static void onAcceptJob(JSONObject obj, int reminderMinutes,
			Context context, QUpNotificationManager notificationManager) {
		try {
			String bookId = obj.getString("bookId");
			BookDB bookDB = BookDB.getInstance(context);
			Book book = bookDB.getBooking(bookId);
			if (book != null) {
				// A booking already in CONFIRM, CONFIRM_PRE or ARRIVED gets the re-accepted text
				// instead, so a repeated accept is worded differently for the user.
				String message = context.getString(R.string.booking_accepted);
				if(book.getStatus() == Book.CONFIRM
						|| book.getStatus() == Book.CONFIRM_PRE
						|| book.getStatus() == Book.ARRIVED){
					message = context.getString(R.string.booking_re_accepted);
				}
				if(obj.has("drvInfo")){
					JSONObject drvInfo = obj.getJSONObject("drvInfo");
					// These nine keys are read with getString, so a missing one throws and aborts
					// the whole handler before anything is saved. fleetId, userId and vhcId are
					// optional.
					book.setLiked(drvInfo.getString("liked"));
					book.setPlateNumber(drvInfo.getString("plateNumber"));
					book.setDriverFirstName(drvInfo.getString("firstName"));
					book.setDriverLastName(drvInfo.getString("lastName"));
					// Appending the current time gives the avatar URL a different value on every
					// accept.
					book.setDriverAvatar(drvInfo.getString("avatar")+ "?&amp;" + System.currentTimeMillis());
					book.setDriverPhone(drvInfo.getString("phone"));
					book.setVehicleAvatar(drvInfo.getString("vehicleAvatar"));
					book.setVehicleMakeName(drvInfo.getString("vehicleMakeName"));
					book.setVehicleModelName(drvInfo.getString("vehicleModelName"));
					if(drvInfo.has("fleetId")){
						book.setFleetId(drvInfo.getString("fleetId"));
					}
					if(drvInfo.has("userId")){
						book.setDriverUserId(drvInfo.getString("userId"));
					}
					if(drvInfo.has("vhcId")){
						book.setVhcId(drvInfo.getString("vhcId"));
					}
				}
				if(obj.has("currencySymbol")){
					book.setCurrencySymbol(obj.getString("currencySymbol"));
				}
				if(obj.has("token")){
					book.setToken(obj.getString("token"));
				}
				if(obj.has("currencyISO")){
					book.setCurrencyISO(obj.getString("currencyISO"));
				}
				// The reminder is only created while the booking is still a PRE booking, judged on
				// the status before the update below.
				if(book.getStatus() == Book.PRE){
					addRemind(context, reminderMinutes, book);
				}
				// status before the update: 1 or 6
				boolean isFirstTime = book.getStatus() == Book.CONFIRM
						|| book.getStatus() == Book.ARRIVED;
				book.setStatus(obj.getString("status"));
				bookDB.updateBookRequest(book);
				// The REMOVE_ADD flag is set after updateBookRequest has run. It therefore only
				// travels on the in-memory booking passed to the notification manager.
				if(isFirstTime && book.getStatus() == Book.CONFIRM_PRE){
					book.setUpdateStatus(Book.REMOVE_ADD);
				}
				notificationManager.pushNotificationBook(book, message);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void onNoShowJob(JSONObject obj, Context context,
			QUpNotificationManager notificationManager) {
		try {
			String bookId = obj.getString("bookId");
			BookDB bookDB = BookDB.getInstance(context);
			Book book = bookDB.getBooking(bookId);
			if (book != null) {
				// The local booking is removed before the ticket is read. A JSONException from a
				// missing "ticketDetail" or "charge" still leaves it removed and skips the
				// notification.
				bookDB.deleteBooking(bookId);
				Gson gson = new Gson();
				Receipt receipt = gson.fromJson(obj.getString("ticketDetail"),
						Receipt.class);
				String message = context.getString(R.string.inform_no_show);
				// When charged, the message embeds the receipt total, rounded by NumberUtils for
				// the receipt's currency.
				if (obj.getBoolean("charge")) {
					message = context.getString(R.string.inform_no_show_charged,
							NumberUtils.roundNumber(receipt.getCurrencyISO(), receipt.getTotal()));
				}
				receipt.setPaidBy("No show");
				notificationManager.pushNotificationReceipt(receipt, message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void onArrived(JSONObject obj, Context context,
			QUpNotificationManager notificationManager) {
		try {
			String bookId = obj.getString("bookId");
			BookDB bookDB = BookDB.getInstance(context);
			Book book = bookDB.getBooking(bookId);
			if (book != null) {
				// Status is set both on the in-memory copy, which is used for the notification,
				// and in the database.
				book.setStatus(Book.ARRIVED);
				bookDB.updateStatus(book.getBookId(), Book.ARRIVED);
				String message = context.getString(R.string.booking_arrived);
				notificationManager.pushNotificationBook(book, message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void onNoDriver(JSONObject obj, Context context,
			QUpNotificationManager notificationManager) {
		try {
			String bookId = obj.getString("bookId");
			BookDB bookDB = BookDB.getInstance(context);
			Book book = bookDB.getBooking(bookId);
			if (book != null) {
				// Only a PRE booking is reverted to PENDING and flagged REMOVE_ADD. Any other
				// booking keeps its status, but the retry-dispatch message is pushed in every
				// case.
				if (book.getStatus() == Book.PRE) {
					book.setStatus(Book.PENDING);
					bookDB.updateBook(book);
					book.setUpdateStatus(Book.REMOVE_ADD);
				}
				String message = context.getString(R.string.try_dispatch);
				notificationManager.pushNotificationBook(book, message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs no local booking: the message is chosen and the raw "ticket" object is forwarded.
	 * isReceiptComplete is passed through unchanged.
	 */
	public static void onCompleteJob(JSONObject obj, Context context,
			QUpNotificationManager notificationManager, boolean isReceiptComplete) {
		try {
			String message = context.getString(R.string.success_payment);
			if(obj.has("paymentBy")) {
				int paymentType = obj.getInt("paymentBy");
				// A paymentBy value of 0 selects the card-payment wording. Any other value, or no
				// key at all, keeps the generic success text.
				if(paymentType == 0){
					message = context.getString(R.string.success_payment_cc);
				}
			}
			JSONObject objTkt = obj.getJSONObject("ticket");
			// the ticket must carry a booking id
			objTkt.getString("bookId");
			notificationManager.pushNotificationReceiptComplete(message, isReceiptComplete, objTkt);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * No JSON parsing errors are caught here. Gson failures on content.toString() propagate to the
	 * caller before the inbox counter is touched.
	 */
	public static void onNewInbox(Object content,Context context,QUpNotificationManager notificationManager){
		String message = String.format(context.getString(R.string.new_inbox), context.getString(R.string.app_name));
		Gson gson = new Gson();
		Inbox inbox = gson.fromJson(content.toString(), Inbox.class);
		/*
		 * update new inbox number
		 */
		RVSSettingDB settingDB = RVSSettingDB.getInstance(context);
		settingDB.updateInboxNumber(true);
		notificationManager.pushNotificationNewInbox(inbox, message);
	}

	public static void onCancelJob(JSONObject obj, Context context, QUpNotificationManager notificationManager){
		try {
			String bookId = obj.getString("bookId");
			// canceller is read with getString, so a missing key throws before the booking is
			// looked up.
			String canceller = obj.getString("canceller");
			BookDB bookDB = BookDB.getInstance(context);
			Book book = bookDB.getBooking(bookId);
			if (book != null) {
				bookDB.deleteBooking(bookId);
				Gson gson = new Gson();
				Receipt receipt = gson.fromJson(obj.getString("ticketDetail"),Receipt.class);
				// Pickup and, when present, destination addresses come from the stored booking,
				// not the ticket, so they are captured before this method returns.
				receipt.setPickup(book.getPickup().getAddress());
				if(book.getDestination() != null){
					receipt.setDestination(book.getDestination().getAddress());
				}
				// Null when both names are empty. Otherwise it is the first name, the last name,
				// or both joined with a space.
				String driverName = null;
				if(!TextUtils.isEmpty(book.getDriverFirstName())){
					driverName = book.getDriverFirstName();
				}
				if(!TextUtils.isEmpty(book.getDriverLastName())){
					driverName = driverName == null ? book.getDriverLastName() : driverName + " " + book.getDriverLastName();
				}
				receipt.setDriverName(driverName);
				String message;
				// Only the exact value "CC" selects the operator branch. Any other canceller is
				// treated as a driver cancellation.
				if(canceller != null && canceller.equals("CC")){
					receipt.setPaidBy("Canceled by CC");
					message = context.getString(R.string.operator_cancel_request);
				}else{
					receipt.setPaidBy("Canceled by driver");
					if (obj.getBoolean("charge")) {
						// The tech fee is taken out of the total to give both subtotal and fare.
						// For example, total 20.0 and techFee 2.0 set subTotal and fare to 18.0.
						receipt.setTechFee(obj.getDouble("techFee"));
						receipt.setSubTotal(receipt.getTotal() - receipt.getTechFee());
						receipt.setFare(receipt.getTotal() - receipt.getTechFee());
						message = context.getString(R.string.confirm_cancel_book_charge,
								NumberUtils.roundNumber(receipt.getCurrencyISO(), receipt.getTotal()));
					}
					else
						message = context.getString(R.string.inform_job_cancel);
				}
				// The calendar reminder is removed for either cancellation path.
				deleteRemind(context, bookId);
				notificationManager.pushNotificationReceipt(receipt, message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The booking is deleted locally and the user is notified through the home-screen path with a
	 * completed-without-payment message.
	 */
	public static void onIncident(JSONObject obj, Context context, QUpNotificationManager notificationManager){
		try {
			String bookId = obj.getString("bookId");
			BookDB bookDB = BookDB.getInstance(context);
			Book book = bookDB.getBooking(bookId);
			if (book != null) {
				bookDB.deleteBooking(bookId);
				String message = context.getString(R.string.receipt_complete_without_payment);
				notificationManager.pushNotificationToHome(book,message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies an operator edit from the "dt" object. Only keys present under "request" and "time"
	 * overwrite booking fields, and absent keys leave the stored values as they were.
	 */
	public static void onEditBookCC(JSONObject obj, Context context, QUpNotificationManager notificationManager){
		try {
			String bookId = obj.getString("bookId");
			BookDB bookDB = BookDB.getInstance(context);
			Book book = bookDB.getBooking(bookId);
			if (book != null) {
				JSONObject changes = obj.getJSONObject("dt");
				if(changes.has("request")){
					JSONObject content = changes.getJSONObject("request");
					if(content.has("destination")){
						Gson gson = new Gson();
						BookingLocation location = gson.fromJson(content.getJSONObject("destination").toString(), BookingLocation.class);
						book.setDestination(location);
					}
					if(content.has("pickup")){
						Gson gson = new Gson();
						BookingLocation location = gson.fromJson(content.getJSONObject("pickup").toString(), BookingLocation.class);
						book.setPickup(location);
					}
					if(content.has("vehicleTypeRequest")){
						book.setVehicleTypeRequest(content.getString("vehicleTypeRequest"));
					}
					if(content.has("note")){
						book.setNote(content.getString("note"));
					}
					// Vehicle-type parsing has its own catch-all, so a malformed value only loses
					// this field. The other edits are still saved and notified.
					try {
						if(content.has("vehicleType") && content.get("vehicleType")!=null){
							JSONArray vehicleTypes = content.getJSONArray("vehicleType");
							// The array is stored as its JSON text, not as parsed values.
							book.setVehicleType(vehicleTypes.toString());
						}
					} catch (Exception ex){
						ex.printStackTrace();
					}
				}
				if(changes.has("time")){
					JSONObject time = changes.getJSONObject("time");
					if(time.has("pickUpTime")){
						book.setPickUpTime(time.getString("pickUpTime"));
					}
				}
				bookDB.updateBook(book);
				// The booking id is formatted into the notification message.
				String message = context.getString(R.string.edit_booking_by_cc,bookId);
				notificationManager.pushNotificationBook(book, message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the same request and time edits as onEditBookCC, except vehicleType, and saves them
	 * without any notification.
	 */
	public static void onUpdateBookReservation(JSONObject obj, Context context){
		try {
			String bookId = obj.getString("bookId");
			BookDB bookDB = BookDB.getInstance(context);
			Book book = bookDB.getBooking(bookId);
			if (book != null) {
				JSONObject changes = obj.getJSONObject("dt");
				if(changes.has("request")){
					JSONObject content = changes.getJSONObject("request");
					if(content.has("destination")){
						Gson gson = new Gson();
						BookingLocation location = gson.fromJson(content.getJSONObject("destination").toString(), BookingLocation.class);
						book.setDestination(location);
					}
					if(content.has("pickup")){
						Gson gson = new Gson();
						BookingLocation location = gson.fromJson(content.getJSONObject("pickup").toString(), BookingLocation.class);
						book.setPickup(location);
					}
					if(content.has("vehicleTypeRequest")){
						book.setVehicleTypeRequest(content.getString("vehicleTypeRequest"));
					}
					if(content.has("note")){
						book.setNote(content.getString("note"));
					}
				}
				if(changes.has("time")){
					JSONObject time = changes.getJSONObject("time");
					if(time.has("pickUpTime")){
						book.setPickUpTime(time.getString("pickUpTime"));
					}
				}
				bookDB.updateBook(book);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void onStartTrips(JSONObject obj, Context context, QUpNotificationManager notificationManager){
		try {
			String bookId = obj.getString("bookId");
			BookDB bookDB = BookDB.getInstance(context);
			Book book = bookDB.getBooking(bookId);
			if (book != null) {
				String message = context.getString(R.string.booking_started);
				// The status goes to CONFIRM in the database and on the in-memory copy. The
				// pending reminder is then removed and REMOVE_ADD is flagged for the notification
				// manager.
				bookDB.updateStatus(book.getBookId(), Book.CONFIRM);
				book.setStatus(Book.CONFIRM);

				deleteRemind(context, book.getBookId());
				book.setUpdateStatus(Book.REMOVE_ADD);
				notificationManager.pushNotificationBook(book, message);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a calendar event at the booking's pickup time, then attaches an alert reminder
	 * reminderMinutes before it. The title is built from the booking id, and deleteRemind later
	 * matches on that same title.
	 */
	public static void addRemind(Context context,int reminderMinutes, Book book) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		Date date = DateUtils.parseDateGTM(book.getPickUpTime());
		values.put(CalendarContract.Events.DTSTART,date.getTime());
		values.put(CalendarContract.Events.TITLE, context.getString(R.string.title_reminder, book.getBookId()));
		values.put(CalendarContract.Events.DESCRIPTION, book.getNote());
		values.put(CalendarContract.Events.EVENT_LOCATION,book.getPickup().getAddress());
		values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		// Events are written to calendar id 1.
		values.put(CalendarContract.Events.CALENDAR_ID, 1);
		values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
		values.put(CalendarContract.Events.DURATION, "+P0H");
		values.put(CalendarContract.Events.HAS_ALARM, true);
		// Without WRITE_CALENDAR the method returns quietly, so no event and no reminder are
		// created.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);


		if (uri != null) {
			try {
				// The provider returns the new event's URI, and its last path segment is the event
				// id used to link the reminder row.
				long id = Long.parseLong(uri.getLastPathSegment());
				values = new ContentValues();
				values.put(CalendarContract.Reminders.EVENT_ID,id);
				values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
				//minutes is the number of minutes before the event to be notified.
				values.put(CalendarContract.Reminders.MINUTES, reminderMinutes);
				cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Finds calendar events whose title equals the reminder title for this booking and deletes the
	 * first match only. Any duplicate events with the same title are left.
	 */
	public static void deleteRemind(final Context context, String bookId){
		String[] projection = {CalendarContract.Events._ID };
		ContentResolver cr = context.getContentResolver();
		Uri uri = CalendarContract.Events.CONTENT_URI;
		String selection = "((" + CalendarContract.Events.TITLE + " = ?))";
		String[] selectionArgs = new String[] {context.getString(R.string.title_reminder, bookId) };
		// Without READ_CALENDAR the method returns before querying, so nothing is deleted.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int idCalendarIndex = cursor.getColumnIndex(CalendarContract.Events._ID);
				final long idCalendar = cursor.getLong(idCalendarIndex);
				Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,idCalendar);
				context.getContentResolver().delete(deleteUri, null, null);
			}
			// The cursor is closed whether or not a row matched.
			cursor.close();
		}
	}
}
