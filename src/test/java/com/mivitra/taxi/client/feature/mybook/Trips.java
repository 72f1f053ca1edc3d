package com.mivitra.taxi.client.feature.mybook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivitra.standin.Phone;
import com.mivitra.standin.StandInServer;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.model.book.Book;

import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** A passenger at People's Square who books through the booking screen; shared by the trip tests. */
final class Trips {
	private Trips() {
	}

	/** Signs in from the app's start with a completed profile, standing at People's Square. */
	static QUpMainActivity signIn(Phone phone, StandInServer server, String number) {
		// Permissions are granted and a GPS fix is simulated before sign-in, so a location is
		// already available when the main screen opens.
		shadowOf(phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) phone.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2323);
		here.setLongitude(121.4758);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
		return Ui.signInToMain(phone, server, number);
	}

	/** Books a taxi now (or a reservation two hours ahead) on the booking screen; returns its detail screen. */
	static MyBookDetailActivity book(Phone phone, QUpMainActivity main, boolean reservation) {
		View root = main.getWindow().getDecorView();
		// Vehicle choices and the pick-up address both arrive asynchronously, and booking needs
		// both, so this polls up to 20 seconds for them.
		phone.waitUntil(() -> ((ViewGroup) root.findViewById(R.id.vehicleRadioGroup)).getChildCount() > 0
				&& ((TextView) root.findViewById(R.id.tvAddFromPickUp)).getText().length() > 0, 20000);
		if (reservation) {
			Calendar at = Calendar.getInstance();
			// The reservation is two hours from now; at 23:30, for example, the calendar rolls
			// over to 01:30 of the next day, so the date picker is also given that next day.
			at.add(Calendar.HOUR_OF_DAY, 2);
			Ui.click(phone, root, R.id.btnPreBook);
			DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
			date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
			date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// step lets the date dialog's listener run and open the time dialog before it is
			// fetched as the latest dialog.
			phone.step();
			TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
			time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
			time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			phone.step();
		} else {
			Ui.click(phone, root, R.id.btnRequestCab);
		}
		// For an immediate booking the request button is pressed twice, once in the branch and
		// once here; for a reservation it is pressed only here, after the time is set.
		Ui.click(phone, root, R.id.btnRequestCab);
		return phone.waitFor(MyBookDetailActivity.class, 20000);
	}

	/** Signs in, books a taxi now, and lets a driver accept it; returns the booking's detail screen. */
	static MyBookDetailActivity bookAndAccept(Phone phone, StandInServer server) {
		MyBookDetailActivity detail = book(phone, signIn(phone, server, "2025550123"), false);
		// The server answers "accept" when it has moved the trip to driver acceptance; the screen
		// learns of it on its own, hence the wait for the CONFIRM status.
		assertEquals("accept", server.advanceTrip(detail.getBook().getBookId()));
		phone.waitUntil(() -> detail.getBook().getStatus() == Book.CONFIRM, 10000);
		return detail;
	}

	/** Waits for the app's own message dialog and returns its text. */
	static String awaitMessage(Phone phone) {
		phone.waitUntil(() -> Ui.dialog() != null && Ui.dialog().findViewById(R.id.tv_content_mess) != null, 10000);
		return Ui.customDialogText();
	}

	static String text(android.app.Activity screen, int id) {
		// Throws if the id has no TextView on that screen; there is no fallback.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Waits for the booking's notification to read this text; it comes just after the screen's update. */
	static void awaitNotification(Phone phone, String bookId, String text) {
		phone.waitUntil(() -> text.equals(notification(phone, bookId)), 10000);
	}

	/** The text of the booking's notification. */
	static String notification(Phone phone, String bookId) {
		NotificationManager manager = (NotificationManager) phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the tag "direct_tag" with the booking id parsed as the
		// notification id, so bookId must be numeric; a null result means nothing is posted yet.
		Notification notification = shadowOf(manager).getNotification("direct_tag", Integer.parseInt(bookId));
		return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
