/*
 * Follows a booking's detail screen through its life against the local server. Each test books
 * through Trips, then drives the trip with server calls such as advanceTrip, changeDestination,
 * editBooking or cancelByFleet. It then waits for the pushed change to reach the Book held by
 * MyBookDetailActivity, its views, its notification and BookDB. Helpers reach private map markers
 * by reflection, collect intents sent to other apps from phone.externals(), and search dialogs for
 * views. Waits poll with time limits because pushes arrive asynchronously, so each screen check
 * follows the status it depends on.
 */
package com.mivitra.taxi.client.feature.mybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mivitra.standin.Phone;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.database.BookDB;
import com.mivitra.taxi.client.core.model.book.Book;
import com.mivitra.taxi.client.core.util.NumberUtils;
import com.mivitra.taxi.client.feature.location.SearchLocationActivity;
import com.mivitra.taxi.client.feature.receipt.ReceiptDetailActivity;
import com.mivitra.taxi.library.map.QUpMarker;

import org.apache.commons.lang3.text.WordUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MyBookDetailActivityTest extends StandInTest {
	/** Moves the trip on until that push is sent, waiting for each step to reach the screen. */
	private void advanceTo(MyBookDetailActivity detail, String push, int status) {
		String bookId = detail.getBook().getBookId();
		String sent;
		// advanceTrip returns the push it sent; steps answering "f3" are skipped, so the loop
		// stops at the first other push, which must be the expected one.
		do {
			sent = server.advanceTrip(bookId);
		} while (sent.equals("f3"));
		assertEquals(push, sent);
		// Polls the activity's own Book, since the push is handled asynchronously after
		// advanceTrip returns.
		phone.waitUntil(() -> detail.getBook().getStatus() == status, 10000);
	}

	private String title(int status) {
		// Titles are compared with every word capitalized, so a two-word status string gets both
		// initials raised.
		return WordUtils.capitalize(phone.app().getString(status));
	}

	/**
	 * Reads the private driverMarker field. It gives null until a driver position has been drawn,
	 * and otherwise the map Marker taken from QUpMarker.getObject.
	 */
	private static Marker driverMarker(MyBookDetailActivity detail) throws ReflectiveOperationException {
		Field field = MyBookDetailActivity.class.getDeclaredField("driverMarker");
		field.setAccessible(true);
		QUpMarker<?> marker = (QUpMarker<?>) field.get(detail);
		return marker == null ? null : (Marker) marker.getObject();
	}

	/** The pin of the pick-up or, on the way, of the destination. */
	private static QUpMarker<?> pin(MyBookDetailActivity detail) throws ReflectiveOperationException {
		Field field = MyBookDetailActivity.class.getDeclaredField("pickupMarker");
		field.setAccessible(true);
		return (QUpMarker<?>) field.get(detail);
	}

	/** The last intent sent to another app with that action, or null. */
	private Intent external(String action) {
		Intent found = null;
		// All recorded externals are scanned and the last match wins, so the newest intent with
		// that action is returned.
		for (Phone.External external : phone.externals()) {
			if (action.equals(external.intent.getAction())) {
				found = external.intent;
			}
		}
		return found;
	}

	private static boolean shown(Activity screen, int id) {
		// isShown is true only when the view and every ancestor are visible, so a hidden container
		// also hides its buttons.
		return screen.findViewById(id).isShown();
	}

	@Test
	public void followsTheTripFromAcceptanceToPayment() throws Exception {
		MyBookDetailActivity detail = Trips.book(phone, Trips.signIn(phone, server, "2025550123"), false);
		String bookId = detail.getBook().getBookId();
		// Right after booking, the trip is pending: the note can be edited and no driver block is
		// shown.
		assertEquals(title(R.string.status_pending), detail.getTitle().toString());
		assertTrue(shown(detail, R.id.tvEditNote));
		assertFalse(shown(detail, R.id.containerDriver));

		assertEquals("accept", server.advanceTrip(bookId));
		phone.waitUntil(() -> detail.getBook().getStatus() == Book.CONFIRM, 10000);
		assertEquals(title(R.string.status_confirm), detail.getTitle().toString());
		Trips.awaitNotification(phone, bookId, phone.app().getString(R.string.booking_accepted));
		assertEquals(detail.getBook().getDriverFirstName(), Trips.text(detail, R.id.tvDriverNameCA));
		assertEquals(detail.getBook().getPlateNumber(), Trips.text(detail, R.id.vehicleType));
		assertTrue(shown(detail, R.id.btnMessage) && shown(detail, R.id.btnCall) && shown(detail, R.id.btnCancelBook));
		assertFalse(shown(detail, R.id.tvEditNote));
		// The driver's position ("getTrackingDrv") and the route to the pick-up with its ETA.
		phone.waitUntil(() -> {
			try {
				Marker marker = driverMarker(detail);
				// The marker title is the ETA, as digits followed by "min" or "mins", for example
				// "7 mins".
				return marker != null && marker.getTitle() != null && marker.getTitle().matches("\\d+ mins?");
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}, 10000);

		String step;
		// Each "f3" step moves the driver. before is read right after the step is sent, and the
		// wait needs the marker to leave that position, so each step reaches the screen before the
		// next is sent.
		while ((step = server.advanceTrip(bookId)).equals("f3")) {
			LatLng before = driverMarker(detail).getPosition();
			phone.waitUntil(() -> {
				try {
					return !driverMarker(detail).getPosition().equals(before);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}, 10000);
		}
		// The first step other than "f3" must be the arrival.
		assertEquals("arrive", step);
		phone.waitUntil(() -> detail.getBook().getStatus() == Book.ARRIVED, 10000);
		assertEquals(title(R.string.arrived_waiting), detail.getTitle().toString());
		Trips.awaitNotification(phone, bookId, phone.app().getString(R.string.booking_arrived));

		advanceTo(detail, "pickup", Book.IN_CAR);
		assertEquals(title(R.string.status_pickup), detail.getTitle().toString());
		Trips.awaitNotification(phone, bookId, phone.app().getString(R.string.booking_status_description, phone.app().getString(R.string.status_pickup)));
		// Once the passenger is in the car, call, cancel and message are gone, and the
		// wrong-passenger and tracking-link buttons appear.
		assertFalse(shown(detail, R.id.btnCall) || shown(detail, R.id.btnCancelBook) || shown(detail, R.id.btnMessage));
		assertTrue(shown(detail, R.id.btnWrongPsg) && shown(detail, R.id.btnLinkTrack));

		advanceTo(detail, "drop", Book.DROP_OFF);
		assertEquals(title(R.string.status_drop_off), detail.getTitle().toString());
		Trips.awaitNotification(phone, bookId, phone.app().getString(R.string.booking_status_description, phone.app().getString(R.string.status_drop_off)));
		assertFalse(shown(detail, R.id.containerButton));

		// Completion ends with the payment notification.
		assertEquals("complete", server.advanceTrip(bookId));
		Trips.awaitNotification(phone, bookId, phone.app().getString(R.string.success_payment));
	}

	@Test
	public void callsTheDriverOnceThePhonePermissionIsGiven() {
		MyBookDetailActivity detail = Trips.book(phone, Trips.signIn(phone, server, "2025550123"), false);
		TelephonyManager telephony = (TelephonyManager) phone.app().getSystemService(Context.TELEPHONY_SERVICE);
		// A ready SIM is set before acceptance, so the call button is clickable once the driver is
		// known.
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		assertEquals("accept", server.advanceTrip(detail.getBook().getBookId()));
		phone.waitUntil(() -> detail.getBook().getStatus() == Book.CONFIRM, 10000);
		assertTrue(detail.findViewById(R.id.btnCall).isClickable());
		Ui.click(phone, detail.getWindow().getDecorView(), R.id.btnCall);
		// Without CALL_PHONE the click only requests the permission and sends no call intent.
		assertNull(external(Intent.ACTION_CALL));
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(phone.app()).grantPermissions(Manifest.permission.CALL_PHONE);
		// The permission result is fed in by hand with the request code Robolectric recorded,
		// because no system dialog answers it here.
		detail.onRequestPermissionsResult(shadowOf(detail).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
		phone.step();
		Intent call = external(Intent.ACTION_CALL);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call's data is a URI whose scheme-specific part, once trimmed, is the driver's
		// phone.
		assertEquals(detail.getBook().getDriverPhone(), call.getData().getSchemeSpecificPart().trim());
	}

	/** The fee is asked for first: none before the driver arrives, the fleet's fee once he waits. */
	@Test
	public void cancelsAfterConfirmingTheFee() {
		MyBookDetailActivity detail = Trips.bookAndAccept(phone, server);
		String bookId = detail.getBook().getBookId();
		View root = detail.getWindow().getDecorView();
		Ui.click(phone, root, R.id.btnCancelBook);
		// Before arrival the confirmation names no fee; the negative button keeps the booking.
		assertEquals(phone.app().getString(R.string.confirm_cancel_book), Trips.awaitMessage(phone));
		Ui.press(phone, DialogInterface.BUTTON_NEGATIVE);

		advanceTo(detail, "arrive", Book.ARRIVED);
		Ui.click(phone, root, R.id.btnCancelBook);
		// After arrival the fee is 5 in USD, formatted the way the app formats amounts; it appears
		// in both the confirmation and the charge notice.
		String fee = NumberUtils.roundNumber("USD", 5);
		assertEquals(phone.app().getString(R.string.confirm_cancel_book_charge, fee), Trips.awaitMessage(phone));
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);

		assertEquals(phone.app().getString(R.string.inform_cancel_charged, fee), Trips.awaitMessage(phone));
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		assertTrue(phone.front() instanceof QUpMainActivity);
		// Cancelling removes the booking both from the local store and from the server's active
		// bookings.
		assertNull(BookDB.getInstance(phone.app()).getBooking(bookId));
		assertFalse(server.activeBookingIds().contains(bookId));
	}

	@Test
	public void editsTheNoteAndTheDestination() {
		MyBookDetailActivity detail = Trips.book(phone, Trips.signIn(phone, server, "2025550123"), false);
		String bookId = detail.getBook().getBookId();
		View root = detail.getWindow().getDecorView();
		Ui.click(phone, root, R.id.tvEditNote);
		// The note dialog's field is found by type, as the first EditText in a depth-first walk of
		// its views.
		EditText note = find(Ui.dialog().getWindow().getDecorView(), EditText.class);
		note.setText("Blue door");
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		phone.waitUntil(() -> "Blue door".equals(Trips.text(detail, R.id.tvNote)), 10000);
		assertEquals("Blue door", BookDB.getInstance(phone.app()).getBooking(bookId).getNote());

		// The destination is picked from the recent places (the pick-up just used).
		phone.waitUntil(() -> shown(detail, R.id.tvEditToBook), 10000);
		Ui.click(phone, root, R.id.tvEditToBook);
		SearchLocationActivity search = phone.waitFor(SearchLocationActivity.class, 5000);
		ListView places = search.findViewById(R.id.lvLocation);
		phone.waitUntil(() -> places.getAdapter() != null && places.getAdapter().getCount() > 0, 5000);
		String address = detail.getBook().getPickup().getAddress();
		// Row 0, the pick-up just used, is clicked with a null view, so the item listener has to
		// work from the position alone.
		places.performItemClick(null, 0, 0);
		phone.step();
		// Waits both for the detail to be back in front and for the new destination text.
		phone.waitUntil(() -> phone.front() == detail && address.equals(Trips.text(detail, R.id.tvDestination)), 10000);
		assertEquals(address, BookDB.getInstance(phone.app()).getBooking(bookId).getDestination().getAddress());
	}

	/** On the way to a destination, its pin is the destination's. */
	@Test
	public void pinsTheDestinationOnTheWay() throws Exception {
		MyBookDetailActivity detail = Trips.book(phone, Trips.signIn(phone, server, "2025550123"), false);
		// Passing true makes this a driver's change, as the driver notification checked in
		// followsWhatTheDriverAndTheDispatcherDo shows.
		assertTrue(server.changeDestination(detail.getBook().getBookId(), "Yu Garden", true));
		phone.waitUntil(() -> Trips.text(detail, R.id.tvDestination).startsWith("Yu Garden"), 10000);
		advanceTo(detail, "accept", Book.CONFIRM);
		advanceTo(detail, "arrive", Book.ARRIVED);
		advanceTo(detail, "pickup", Book.IN_CAR);
		// After pick-up the pin uses the destination icon instead of the pick-up one.
		assertEquals(R.drawable.ic_des, pin(detail).getResId());
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Searches depth-first: the view itself, then each child subtree in order; it returns null
		// when nothing matches.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void sharesTheTrackingLink() {
		MyBookDetailActivity detail = Trips.bookAndAccept(phone, server);
		Ui.click(phone, detail.getWindow().getDecorView(), R.id.btnLinkTrack);
		phone.waitUntil(() -> external(Intent.ACTION_CHOOSER) != null, 10000);
		Intent chooser = external(Intent.ACTION_CHOOSER);
		// The chooser wraps the share intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is a link to the local server's tracking page, ending in the booking's
		// token.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://127.0.0.1:"));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/track/" + detail.getBook().getToken()));
	}

	@Test
	public void reportsNotMeAndFollowsTheBookingDispatchedAgain() {
		MyBookDetailActivity detail = Trips.bookAndAccept(phone, server);
		String bookId = detail.getBook().getBookId();
		advanceTo(detail, "arrive", Book.ARRIVED);
		advanceTo(detail, "pickup", Book.IN_CAR);
		Ui.click(phone, detail.getWindow().getDecorView(), R.id.btnWrongPsg);
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		assertEquals(phone.app().getString(R.string.request_success), Trips.awaitMessage(phone));
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		// The same activity now shows the booking dispatched again under a new id, pending once
		// more.
		String newId = detail.getBook().getBookId();
		assertNotEquals(bookId, newId);
		assertEquals(title(R.string.status_pending), detail.getTitle().toString());
		assertNull(BookDB.getInstance(phone.app()).getBooking(bookId));
		assertTrue(server.activeBookingIds().contains(newId));
		// The old booking's notification, tapped over the detail, leads to My bookings.
		NotificationManager manager = (NotificationManager) phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The old booking's notification is kept under the direct_tag tag with the booking id as
		// its number, which requires numeric ids.
		PendingIntent tap = shadowOf(manager).getNotification("direct_tag", Integer.parseInt(bookId)).contentIntent;
		// Starting that notification's saved intent finishes the old detail and opens the bookings
		// list in the main screen.
		phone.launch(MyBookDetailActivity.class, shadowOf(tap).getSavedIntent());
		QUpMainActivity main = phone.waitFor(QUpMainActivity.class, 5000);
		assertTrue(detail.isDestroyed());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyBookActivity);
	}

	/**
	 * Job 26: what the driver and the fleet's dispatcher do to a booking (destination changes, edits,
	 * incident, cancel, no-show) reaches its detail, its notification and the stored bookings.
	 */
	@Test
	public void followsWhatTheDriverAndTheDispatcherDo() {
		MyBookDetailActivity detail = Trips.book(phone, Trips.signIn(phone, server, "2025550123"), false);
		String first = detail.getBook().getBookId();
		// A driver's change (true) and a dispatcher's (false) each update the destination and post
		// their own notification text.
		assertTrue(server.changeDestination(first, "Yu Garden", true));
		phone.waitUntil(() -> Trips.text(detail, R.id.tvDestination).startsWith("Yu Garden"), 10000);
		Trips.awaitNotification(phone, first, phone.app().getString(R.string.edit_booking_by_driver));
		assertTrue(server.changeDestination(first, "Xujiahui", false));
		phone.waitUntil(() -> Trips.text(detail, R.id.tvDestination).startsWith("Xujiahui"), 10000);
		Trips.awaitNotification(phone, first, phone.app().getString(R.string.edit_booking_by_dispatcher));
		// The edit's pick-up, vehicle type and note reach the screen and the store, and the
		// notification names the booking.
		assertTrue(server.editBooking(first, "The Bund", null, "SUV", "At gate 3", null));
		phone.waitUntil(() -> "At gate 3".equals(Trips.text(detail, R.id.tvNote)), 10000);
		assertTrue(Trips.text(detail, R.id.tvPickupLocation).startsWith("The Bund"));
		assertEquals("SUV", BookDB.getInstance(phone.app()).getBooking(first).getVehicleTypeRequest());
		Trips.awaitNotification(phone, first, phone.app().getString(R.string.edit_booking_by_cc, first));
		assertTrue(server.incident(first));
		Trips.awaitNotification(phone, first, phone.app().getString(R.string.receipt_complete_without_payment));
		// The incident ends the booking: it leaves the store and the notification reports it
		// completed without payment.
		assertNull(BookDB.getInstance(phone.app()).getBooking(first));
		// The incident closes the open detail.
		QUpMainActivity main = phone.waitFor(QUpMainActivity.class, 5000);
		assertTrue(detail.isFinishing() || detail.isDestroyed());

		// A reservation's edit is applied without a notice; its driver, once waiting, cancels with the fee.
		MyBookDetailActivity later = Trips.book(phone, main, true);
		String second = later.getBook().getBookId();
		String time = later.getBook().getPickUpTime();
		// Moves the reservation's pick-up time to three hours from now, that is 3 × 3,600,000 ms.
		assertTrue(server.editBooking(second, null, null, null, null, System.currentTimeMillis() + 3 * 3600_000L));
		phone.waitUntil(() -> !time.equals(BookDB.getInstance(phone.app()).getBooking(second).getPickUpTime()), 10000);
		// Unlike the first booking's edit, this one posts no edit notification.
		assertNotEquals(phone.app().getString(R.string.edit_booking_by_cc, second), Trips.notification(phone, second));
		// A reservation passes through confirmed and startedTrip before its driver can arrive.
		advanceTo(later, "confirmed", Book.CONFIRM_PRE);
		advanceTo(later, "startedTrip", Book.CONFIRM);
		advanceTo(later, "arrive", Book.ARRIVED);
		assertTrue(server.cancelByFleet(second, false));
		// The fleet's cancellation after arrival charges 6 in USD. The same text appears in the
		// dialog and in the notification.
		String fee = NumberUtils.roundNumber("USD", 6.0);
		String cancelled = Trips.awaitMessage(phone);
		assertEquals(phone.app().getString(R.string.confirm_cancel_book_charge, fee), cancelled);
		Trips.awaitNotification(phone, second, cancelled);
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		ReceiptDetailActivity receipt = phone.waitFor(ReceiptDetailActivity.class, 5000);
		// The positive button opens the receipt, showing the fee as total and the driver as first
		// name, last name and plate in brackets.
		assertEquals(fee, Trips.text(receipt, R.id.tvTotalRC));
		Book driven = later.getBook();
		assertEquals(driven.getDriverFirstName() + " " + driven.getDriverLastName() + " [" + driven.getPlateNumber() + "]",
				Trips.text(receipt, R.id.tvDriverID));

		// The driver who waits in vain marks a no-show.
		phone.back();
		MyBookDetailActivity third = Trips.book(phone, phone.waitFor(QUpMainActivity.class, 5000), false);
		String bookId = third.getBook().getBookId();
		advanceTo(third, "accept", Book.CONFIRM);
		advanceTo(third, "arrive", Book.ARRIVED);
		// The no-show charges the same formatted fee and leaves the server with no active booking.
		assertTrue(server.noShow(bookId));
		assertEquals(phone.app().getString(R.string.inform_no_show_charged, fee), Trips.awaitMessage(phone));
		assertNull(BookDB.getInstance(phone.app()).getBooking(bookId));
		assertEquals(Collections.emptyList(), server.activeBookingIds());
	}

	/** G16: the "drvInfo" reply belongs to the booking on screen, also after a new intent. */
	@Test
	public void driverInfoGoesToTheBookingShownAfterANewIntent() {
		QUpMainActivity main = Trips.signIn(phone, server, "2025550123");
		MyBookDetailActivity first = Trips.book(phone, main, false);
		String firstId = first.getBook().getBookId();
		assertEquals("accept", server.advanceTrip(firstId));
		phone.waitUntil(() -> first.getBook().getStatus() == Book.CONFIRM, 10000);
		String plate = first.getBook().getPlateNumber();
		phone.back();
		MyBookDetailActivity second = Trips.book(phone, phone.waitFor(QUpMainActivity.class, 5000), false);
		// The first booking is known without its vehicle, so showing it asks for "drvInfo".
		Book stored = BookDB.getInstance(phone.app()).getBooking(firstId);
		stored.setPlateNumber(null);
		BookDB.getInstance(phone.app()).updateBook(stored);

		phone.launch(MyBookDetailActivity.class, new Intent().putExtra("book", firstId));
		// The detail is reused: the new intent switches the second detail to the first booking
		// instead of starting another screen.
		assertTrue(phone.front() == second);
		phone.waitUntil(() -> plate.equals(Trips.text(second, R.id.vehicleType)), 10000);
		assertEquals(firstId, second.getBook().getBookId());
		// The reply fills the booking now shown and is stored under the first booking's id, not
		// the second's.
		assertEquals(plate, BookDB.getInstance(phone.app()).getBooking(firstId).getPlateNumber());
	}

	@Test
	public void confirmedReservationGetsACalendarReminder() {
		shadowOf(phone.app()).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
		MyBookDetailActivity detail = Trips.book(phone, Trips.signIn(phone, server, "2025550123"), true);
		String bookId = detail.getBook().getBookId();
		// A reservation starts as PRE and becomes CONFIRM_PRE on the confirmed push.
		assertEquals(Book.PRE, detail.getBook().getStatus());
		assertEquals("confirmed", server.advanceTrip(bookId));
		phone.waitUntil(() -> detail.getBook().getStatus() == Book.CONFIRM_PRE, 10000);
		ShadowContentResolver resolver = shadowOf(phone.app().getContentResolver());
		// The reminder is the first insert the content resolver recorded, and its title includes
		// the booking id.
		ContentValues event = resolver.getInsertStatements().get(0).getContentValues();
		assertEquals(phone.app().getString(R.string.title_reminder, bookId), event.getAsString(CalendarContract.Events.TITLE));
		Trips.awaitNotification(phone, bookId, phone.app().getString(R.string.booking_accepted));
	}
}
