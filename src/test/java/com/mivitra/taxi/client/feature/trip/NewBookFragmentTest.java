package com.mivitra.taxi.client.feature.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mivitra.standin.Phone;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.database.BookDB;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.model.book.Book;
import com.mivitra.taxi.client.core.model.user.CreditCard;
import com.mivitra.taxi.client.core.model.vehicle.VehicleDriverNear;
import com.mivitra.taxi.client.core.util.DateUtils;
import com.mivitra.taxi.client.core.model.vehicle.VehicleNear;
import com.mivitra.taxi.client.feature.location.SearchLocationActivity;
import com.mivitra.taxi.client.feature.mybook.MyBookDetailActivity;
import com.mivitra.taxi.client.feature.payment.CardEditActivity;
import com.mivitra.taxi.client.feature.trip.request.VehicleTypeRadio;
import com.mivitra.taxi.library.map.MapTouchEventListener;
import com.mivitra.taxi.library.map.QUpMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Booking a taxi from the booking screen, the app's first screen after sign-in (jobs 11-13). */
@RunWith(RobolectricTestRunner.class)
// Laid out with real text sizes, as the screens are drawn, to see what fits on them.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewBookFragmentTest extends StandInTest {
	/** The device's position as its location service reports it; NaN for none yet. */
	public static void placeDevice(Phone phone, double lat, double lng) {
		// Both permissions are granted even when no position is set, so the screen can look for a
		// location and find none.
		shadowOf(phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// A NaN latitude leaves the GPS provider without a last known position, and lng is then
		// ignored.
		if (!Double.isNaN(lat)) {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(lat);
			location.setLongitude(lng);
			location.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) phone.app().getSystemService(Context.LOCATION_SERVICE))
					.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		}
	}

	private View openBooking(String number, double lat, double lng) {
		placeDevice(phone, lat, lng);
		QUpMainActivity main = Ui.signInToMain(phone, server, number);
		// The booking screen is the fragment in content_frame; the tests find widgets in its view.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	/** The drivers the map shows, by user id. */
	private Map<?, ?> markers() throws ReflectiveOperationException {
		Object fragment = ((QUpMainActivity) phone.front()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// vehicleMarkers is private to NewBookFragment, so it is read by reflection from the
		// fragment now in front.
		Field field = NewBookFragment.class.getDeclaredField("vehicleMarkers");
		field.setAccessible(true);
		return (Map<?, ?>) field.get(fragment);
	}

	/**
	 * Depth-first walk that appends shown VehicleTypeRadio views to found in layout order and
	 * skips hidden ones. A radio's own children are not searched.
	 */
	private static List<VehicleTypeRadio> radios(View view, List<VehicleTypeRadio> found) {
		if (view instanceof VehicleTypeRadio && view.isShown()) {
			found.add((VehicleTypeRadio) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				radios(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	private static List<String> names(View root) {
		List<String> names = new ArrayList<>();
		for (VehicleTypeRadio radio : radios(root.findViewById(R.id.requestView), new ArrayList<>())) {
			names.add(radio.getText().toString());
		}
		return names;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The list of places on the search screen. */
	public static ListView places(View view) {
		// Keeps the last lvLocation found in depth-first order: an inner match overwrites an outer
		// one, and null means there is none.
		ListView found = view.getId() == R.id.lvLocation ? (ListView) view : null;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView inner = places(((ViewGroup) view).getChildAt(i));
				found = inner != null ? inner : found;
			}
		}
		return found;
	}

	public static void pick(Phone phone, ListView list, int position) {
		// The row view is built from the adapter so the click carries a real view, and the
		// position doubles as the id; step lets the click take effect.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		phone.step();
	}

	/** Types a query in the search screen and picks the first place the map server proposes. */
	public static void searchAndPick(Phone phone, String query) {
		SearchLocationActivity search = phone.waitFor(SearchLocationActivity.class, 5000);
		// Only the first result is lowercased in the wait below, so callers pass lowercase queries
		// such as "the bund". A list still showing results for an earlier query is not picked.
		search.mSearchView.setQuery(query, false);
		phone.idle(1100);
		ListView list = places(search.getWindow().getDecorView());
		phone.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				&& list.getAdapter().getItem(0).toString().toLowerCase().startsWith(query), 10000);
		pick(phone, list, 0);
	}

	/** Enters a code in the promo dialog and confirms it. */
	private void enterPromo(View root, String code) {
		Ui.click(phone, root, R.id.containPromo);
		// The promo input is the first child of the dialog's custom container, since it has no id
		// of its own.
		EditText input = (EditText) ((ViewGroup) Ui.dialog().findViewById(R.id.custom)).getChildAt(0);
		input.setText(code);
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
	}

	/** The text of the screen's own message dialog. */
	private static String message() {
		// Null when no dialog is up or it lacks the message view, so callers put the expected
		// string on the left of equals.
		TextView text = Ui.dialog() == null ? null : Ui.dialog().findViewById(R.id.tv_content_mess);
		return text == null ? null : text.getText().toString();
	}

	private JSONObject sent(String bookId) throws Exception {
		// The server keeps the raw request body for each booking id, and it is parsed here to
		// check the fields the app sent.
		return new JSONObject(server.bookingRequest(bookId));
	}

	private String requestAndFollow(View root) {
		Ui.click(phone, root, R.id.btnRequestCab);
		MyBookDetailActivity detail = phone.waitFor(MyBookDetailActivity.class, 10000);
		// The detail screen gets the new booking's id as its "book" extra, and that id must
		// already be in the local BookDB.
		String bookId = detail.getIntent().getStringExtra("book");
		assertNotNull(BookDB.getInstance(phone.app()).getBooking(bookId));
		return bookId;
	}

	@Test
	public void booksATaxiNowFromTheDevicesPosition() throws Exception {
		View root = openBooking("2025550111", 31.2323, 121.4758);
		// Waits for the pick-up address of the placed coordinates and for the three top-level
		// types.
		phone.waitUntil(() -> text(root, R.id.tvAddFromPickUp).startsWith("People's Square")
				&& names(root).size() == 3, 10000);
		assertEquals(Arrays.asList("Sedan", "SUV", "Premium"), names(root));
		assertFalse(markers().isEmpty());
		// A parent type offers its own types.
		radios(root.findViewById(R.id.requestView), new ArrayList<>()).get(2).performClick();
		phone.step();
		// The two children are listed after all three top-level names, giving five.
		assertEquals(Arrays.asList("Sedan", "SUV", "Premium", "Premium Sedan", "Premium SUV"), names(root));

		Ui.click(phone, root, R.id.tvAddToPickUp);
		searchAndPick(phone, "the bund");
		phone.waitFor(QUpMainActivity.class, 5000);
		assertTrue(text(root, R.id.tvAddToPickUp).startsWith("The Bund"));
		// This first tap opens the request panel and fills the fare estimate; the booking itself
		// is sent by the later tap in requestAndFollow.
		Ui.click(phone, root, R.id.btnRequestCab);
		phone.waitUntil(() -> text(root, R.id.tvETAFare).length() > 0, 10000);
		// The whole request panel is in sight.
		assertTrue(Ui.wholeInSight(root.findViewById(R.id.btnRequestCab)));
		// A trip with a destination may be a round trip.
		assertTrue(root.findViewById(R.id.llRoundTrip).isShown());

		enterPromo(root, "NOPE");
		// An unknown code brings the invalid-promo message, which is dismissed before save5 is
		// entered and accepted.
		phone.waitUntil(() -> phone.app().getString(R.string.newbook_promo_invalid).equals(message()), 10000);
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		enterPromo(root, "save5");
		phone.waitUntil(() -> "save5".equals(text(root, R.id.tvPromoCode)), 10000);

		String bookId = requestAndFollow(root);
		JSONObject request = sent(bookId);
		// The request carries the chosen child type, the promo, BOOK_NOW as pick-up time and
		// ONE_WAY's ordinal as type. Index 1 of the pick-up geo array holds the latitude 31.2323.
		assertEquals("Premium Sedan", request.getString("vehicleTypeRequest"));
		assertEquals("save5", request.getString("promo"));
		assertEquals(Book.BOOK_NOW, request.getString("pickUpTime"));
		assertEquals(Book.Mode.ONE_WAY.ordinal(), request.getInt("type"));
		assertEquals(31.2323, request.getJSONObject("pickup").getJSONArray("geo").getDouble(1), 0.0001);
		assertTrue(request.getJSONObject("destination").getString("address").startsWith("The Bund"));
		assertTrue(request.has("estimate"));
	}

	@Test
	public void draggingTheMapStraightNorthMovesThePickUp() {
		View root = openBooking("2025550116", 31.2323, 121.4758);
		phone.waitUntil(() -> text(root, R.id.tvAddFromPickUp).startsWith("People's Square"), 10000);
		Fragment booking = ((QUpMainActivity) phone.front()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
		MapTouchEventListener touch = (MapTouchEventListener) booking.getChildFragmentManager().findFragmentById(R.id.map);
		// Touch down and up bracket the scroll, as a user's drag would. A scroll of -1500 on y
		// alone must move the pick-up away from People's Square.
		touch.onMapTouchDown();
		// only the latitude changes
		((QUpMap) root.findViewById(R.id.map)).scrollBy(0f, -1500f);
		touch.onMapTouchUp();
		phone.waitUntil(() -> !text(root, R.id.tvAddFromPickUp).startsWith("People's Square"), 10000);
		// the map server's token stays out of the device log
		String token = DeviceDB.getInstance(phone.app()).getTokenMap();
		// Every message Robolectric captured from the log is scanned for the token.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token)));
	}

	@Test
	public void refusesARequestWithoutPickUpOrOutsideTheFleetsArea() {
		// A NaN latitude leaves no position, so a request is refused with newbook_no_pickup.
		View root = openBooking("2025550112", Double.NaN, 0);
		Ui.click(phone, root, R.id.btnRequestCab);
		assertEquals(phone.app().getString(R.string.newbook_no_pickup), message());
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);

		// The device moves to a position the fleet does not serve, which must show tvNoSupArea.
		placeDevice(phone, 51.5007, -0.1246);
		phone.waitUntil(() -> root.findViewById(R.id.tvNoSupArea).isShown(), 10000);
		String noService = phone.app().getString(R.string.newbook_no_service);
		// tapped again while a late reply of the earlier place is still closing messages
		phone.waitUntil(() -> {
			// The test taps only while no dialog is up and keeps retrying until the no-service
			// text is showing.
			if (Ui.dialog() == null) {
				Ui.click(phone, root, R.id.btnRequestCab);
			}
			return noService.equals(message());
		}, 10000);
		// Neither refusal may leave a booking on the server.
		assertTrue(server.activeBookingIds().isEmpty());
	}

	@Test
	public void preBooksAnAirportPickUpWithMeetAndGreet() throws Exception {
		// Hongqiao airport.
		View root = openBooking("2025550113", 31.1979, 121.3363);
		// The airport position must bring up the flight info section as well as the three types.
		phone.waitUntil(() -> names(root).size() == 3 && root.findViewById(R.id.llFlightInfo).getVisibility() == View.VISIBLE, 10000);
		Ui.click(phone, root, R.id.btnPreBook);
		// Two days ahead keeps the pre-book time in the future. The date dialog is answered first,
		// then the time dialog that follows it is set to 9:30.
		Calendar time = Calendar.getInstance();
		time.add(Calendar.DAY_OF_MONTH, 2);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.step();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 30);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.step();
		assertTrue(root.findViewById(R.id.llTime).isShown());
		Spinner meet = root.findViewById(R.id.spnMeetGreet);
		// The meet-and-greet spinner has two entries, and index 1 is sent as flightInfo type "1".
		phone.waitUntil(() -> meet.getAdapter() != null && meet.getAdapter().getCount() == 2, 10000);
		meet.setSelection(1);
		Ui.type(root, R.id.edtAirline, "MU");
		Ui.type(root, R.id.edtFlight, "MU5101");

		String bookId = requestAndFollow(root);
		JSONObject request = sent(bookId);
		assertEquals(Book.Mode.FROM_AIRPORT.ordinal(), request.getInt("type"));
		assertEquals("1", request.getJSONObject("moreInfo").getJSONObject("flightInfo").getString("type"));
		assertEquals("MU5101", request.getJSONObject("moreInfo").getJSONObject("flightInfo").getString("flightNumber"));
		// The expected time is rebuilt from the same calendar at 09:30:00.000 and formatted as the
		// app does. The request and the stored booking must both hold that string.
		time.set(Calendar.HOUR_OF_DAY, 9);
		time.set(Calendar.MINUTE, 30);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		String pickUpTime = DateUtils.formatDatePickUpTime(time.getTime());
		assertEquals(pickUpTime, request.getString("pickUpTime"));
		assertEquals(pickUpTime, BookDB.getInstance(phone.app()).getBooking(bookId).getPickUpTime());
	}

	@Test
	public void booksAnHourlyPackage() throws Exception {
		View root = openBooking("2025550114", 31.2323, 121.4758);
		phone.waitUntil(() -> names(root).size() == 3, 10000);
		Ui.click(phone, root, R.id.btnRequestCab);
		CheckBox hourly = root.findViewById(R.id.cbHourly);
		// Ticking hourly fills the package spinner with three entries. Index 1 must be sent as
		// hourly 4 with packageRateName "4 hours".
		hourly.performClick();
		Spinner packages = root.findViewById(R.id.spnHourly);
		phone.waitUntil(() -> packages.getAdapter() != null && packages.getAdapter().getCount() == 3, 10000);
		packages.setSelection(1);
		phone.step();
		String bookId = requestAndFollow(root);
		JSONObject request = sent(bookId);
		assertEquals(Book.Mode.HOURLY.ordinal(), request.getInt("type"));
		assertEquals("Sedan", request.getString("vehicleTypeRequest"));
		assertEquals(4, request.getInt("hourly"));
		assertEquals("4 hours", request.getString("packageRateName"));
		// A booking without an airport pick-up still sends flightInfo, with type "-1".
		assertEquals("-1", request.getJSONObject("moreInfo").getJSONObject("flightInfo").getString("type"));
	}

	@Test
	public void choosesTheCardAndAddsOneWithTheFleetsStripeKey() throws Exception {
		// Set before sign-in so the fleet's settings carry the Stripe gateway, whose key the
		// add-card screen receives.
		server.setCreditGateway("Stripe");
		View root = openBooking("2025550115", 31.2323, 121.4758);
		phone.waitUntil(() -> names(root).size() == 3, 10000);
		Ui.click(phone, root, R.id.btnRequestCab);
		Ui.click(phone, root, R.id.tvCreditCard);
		ListView cards = Ui.dialog().findViewById(R.id.lvCards);
		// Finds the cash entry: the last match wins, and cash stays -1 if there is none.
		int cash = -1;
		for (int i = 0; i < cards.getAdapter().getCount(); i++) {
			if (((CreditCard) cards.getAdapter().getItem(i)).getType() == CreditCard.CASH) {
				cash = i;
			}
		}
		pick(phone, cards, cash);
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		assertEquals(phone.app().getString(R.string.cash), text(root, R.id.tvCreditCard));

		Ui.click(phone, root, R.id.tvCreditCard);
		cards = Ui.dialog().findViewById(R.id.lvCards);
		// Reopening the dialog shows cash as the adapter's selected item, so the choice held.
		assertEquals(CreditCard.CASH, ((SelectionCardAdapter) cards.getAdapter()).getItem().getType());
		Ui.click(phone, Ui.dialog().getWindow().getDecorView(), R.id.tvAddNewCard);
		CardEditActivity card = phone.waitFor(CardEditActivity.class, 5000);
		// The add-card screen gets the fleet's publishable key as its publicKey extra.
		assertEquals("pk_test_standin", card.getIntent().getStringExtra("publicKey"));
		phone.back();
		phone.waitFor(QUpMainActivity.class, 5000);

		String bookId = requestAndFollow(root);
		// The later booking is sent with the cash payment type chosen above.
		assertEquals(Book.CASH, sent(bookId).getInt("paymentType"));
	}

	@Test
	public void cardTypesBecomeTheBooksPaymentTypes() {
		// Each pair maps a card type to the payment type getPaymentType must return.
		int[][] pairs = {{CreditCard.PERSONAL, Book.PERSONAL}, {CreditCard.CORPORATE, Book.CORPORATE},
				{CreditCard.CASH, Book.CASH}, {CreditCard.DIRECT_BILLING, Book.DIRECT_BILLING},
				{CreditCard.FLEET_CARD, Book.FLEET_CARD}, {CreditCard.PRE_PAID, Book.PRE_PAID}};
		for (int[] pair : pairs) {
			assertEquals(pair[1], NewBookFragment.getPaymentType(pair[0]));
		}
	}

	@Test
	public void nearbyVehiclesAreGroupedUnderTheirParentType() {
		// Gson reads the unquoted names and single quotes. Entries with pk:true become the two
		// hourly types. Types sharing a parentVehicleType are grouped under one parent entry, and
		// the list follows no: Sedan 1, SUV 2, then Premium with children 3 and 4 in that order.
		// getVehicleNearByType("Premium") resolves to its first child, Premium Sedan.
		VehicleDriverNear reply = new Gson().fromJson("{vehicleType:["
				+ "{vehicleType:'Premium SUV',parentVehicleType:'Premium',no:4},"
				+ "{vehicleType:'SUV',no:2,pk:true},"
				+ "{vehicleType:'Premium Sedan',parentVehicleType:'Premium',no:3},"
				+ "{vehicleType:'Sedan',no:1,pk:true}]}", VehicleDriverNear.class);
		List<VehicleNear> types = reply.getVehicleType();
		assertEquals(3, types.size());
		assertEquals("Sedan", types.get(0).getVehicleType());
		assertEquals("SUV", types.get(1).getVehicleType());
		assertEquals("Premium", types.get(2).getVehicleType());
		assertEquals("Premium Sedan", types.get(2).getChild().get(0).getVehicleType());
		assertEquals("Premium SUV", types.get(2).getChild().get(1).getVehicleType());
		assertEquals(2, reply.getVehicleTypeHourly().size());
		assertEquals("Premium Sedan", reply.getVehicleNearByType("Premium").getVehicleType());
		// the hourly packages here have no parent type
		assertNull(reply.getVehicleNearByTypeHourly("Premium"));
	}

	@Test
	public void thePickUpTimeForTheServerKeepsLatinDigitsInAnyLocale() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("ar", "EG"));
		try {
			// The expected string has Latin digits and a trailing Z even under Arabic (Egypt) as
			// the default locale. finally restores the locale so later tests keep their own.
			assertEquals("2030-01-02T03:04:05.000Z", DateUtils.formatDatePickUpTime(new Date(1893553445000L)));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
