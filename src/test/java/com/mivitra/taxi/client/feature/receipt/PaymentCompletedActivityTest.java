/*
 * Tests the screen shown after a paid trip. `completedTrip` books a cash ride through the "rq"
 * request, has `server.completeTrip` finish it, and waits until its `Receipt` is in `ReceiptDB`.
 * From there each test reaches `PaymentCompletedActivity` in its own way: the next app start shows
 * the waiting receipt, the completion notification's intent opens it, or an intent carries the id
 * of a receipt added to the database by hand. The tests then check the formatted amounts, which
 * charge rows show, and the rating that reaches the server. `NUMBER`, `completedTrip` and `text`
 * are package-visible because the other receipt tests reuse them.
 */
package com.mivitra.taxi.client.feature.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.standin.Phone;
import com.mivitra.standin.StandInServer;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.database.ReceiptDB;
import com.mivitra.taxi.client.core.model.Receipt;
import com.mivitra.taxi.client.core.model.book.Book;
import com.mivitra.taxi.client.core.util.NumberUtils;
import com.mivitra.taxi.client.feature.trip.NewBookFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentCompletedActivityTest extends StandInTest {
	/**
	 * Package-visible so that the other receipt tests sign in as the same rider.
	 */
	static final String NUMBER = "2025550188";

	@Before
	public void setUp() {
		shadowOf(phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** Job 28: the completed trip's receipt waits; the next start shows it, and Done goes back to booking. */
	@Test
	public void theNextStartShowsTheCompletedTrip() {
		Ui.signInToMain(phone, server, NUMBER);
		// By the time this returns, the receipt is already stored in `ReceiptDB`.
		String bookId = completedTrip(phone, server);
		phone.back();
		// A new start after backing out finds the stored receipt and should open the completed
		// screen on its own.
		phone.launch();
		phone.idle(3000);
		PaymentCompletedActivity paid = phone.waitFor(PaymentCompletedActivity.class, 10000);
		Receipt receipt = ReceiptDB.getInstance(phone.app()).getReceipt(bookId);
		// Guards the comparisons below, so that at least the tax and total rows are checked
		// against non-zero amounts that really differ.
		assertTrue(receipt.getTotal() > receipt.getSubTotal() && receipt.getTax() > 0);
		assertEquals(phone.app().getString(R.string.you_get_paid_by_cash), text(paid.tvPaymentMethod));
		// The expected text is formatted with `NumberUtils.roundNumber` in USD, so any formatting
		// change must match between screen and test.
		assertEquals(NumberUtils.roundNumber("USD", receipt.getTotal()), text(paid.tvTotal));
		View root = paid.getWindow().getDecorView();
		// The detail arrow must expand `llPaidDetail` before the breakdown rows can be read.
		Ui.click(phone, root, R.id.imvShowDetail);
		assertEquals(View.VISIBLE, paid.llPaidDetail.getVisibility());
		// `amounts[i]` lines up with `rows[i]`, from subtotal through total, so both arrays must
		// change together.
		double[] amounts = {receipt.getSubTotal(), receipt.getTechFee(), receipt.getTax(), receipt.getTip(),
				receipt.getPromoAmount(), receipt.getTotal()};
		TextView[] rows = {paid.tvSubtotalAmount, paid.tvTechFeeAmount, paid.tvTaxAmount, paid.tvTipAmount,
				paid.tvPromoAmount, paid.tvTotalAmount};
		for (int i = 0; i < rows.length; i++) {
			assertEquals(NumberUtils.roundNumber("USD", amounts[i]), text(rows[i]));
		}
		// The booking fee row stays hidden for this trip.
		assertEquals(View.GONE, root.findViewById(R.id.rlBookingFee).getVisibility());
		Ui.click(phone, root, R.id.btn_close);
		// After the detail is closed, the no-thanks button leaves the screen without a like or
		// dislike chosen.
		Ui.click(phone, root, R.id.btnNoThanksPayment);
		QUpMainActivity main = phone.waitFor(QUpMainActivity.class, 10000);
		// Done must land on the booking fragment in `content_frame`, not on whatever page was open
		// before.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewBookFragment);
		// No receipt may remain queued, or the next start would show this screen again.
		assertNull(ReceiptDB.getInstance(phone.app()).getReceiptOnTop());
		// A rating still reaches the server even though the rider chose nothing.
		phone.waitUntil(() -> server.rating(bookId) != null, 10000);
	}

	/** Job 27: a dislike needs a comment; the rating goes to the server from the completion notification. */
	@Test
	public void ratesTheTripFromItsNotification() {
		Ui.signInToMain(phone, server, NUMBER);
		String bookId = completedTrip(phone, server);
		NotificationManager manager = (NotificationManager) phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// posted just after the receipt is stored
		phone.waitUntil(() -> shadowOf(manager).getNotification("direct_tag", Integer.parseInt(bookId)) != null, 10000);
		Notification notification = shadowOf(manager).getNotification("direct_tag", Integer.parseInt(bookId));
		// The intent saved in the notification's `contentIntent` is launched as a tap on the
		// notification would launch it.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		PaymentCompletedActivity paid = phone.launch(PaymentCompletedActivity.class, tap);
		View root = paid.getWindow().getDecorView();
		Ui.click(phone, root, R.id.rbDislike);
		Ui.click(phone, root, R.id.btnNoThanksPayment);
		// A dislike with an empty comment is refused with a toast, and the screen stays in front.
		assertTrue(Ui.toasted(phone.app().getString(R.string.error_input_feed_back)));
		assertSame(paid, phone.front());
		Ui.type(root, R.id.edtComment, "The car was late");
		Ui.click(phone, root, R.id.btnNoThanksPayment);
		phone.waitFor(QUpMainActivity.class, 10000);
		phone.waitUntil(() -> server.rating(bookId) != null, 10000);
		// The server records the rating as "choice: comment".
		assertEquals("dislike: The car was late", server.rating(bookId));
	}

	/** The breakdown shows a charge's row only when the receipt says the charge applies. */
	@Test
	public void showsOnlyTheChargesThatApply() {
		// Gson reads these single-quoted literals with unquoted keys. The first is charged in EUR,
		// the second in USD.
		String[] receipts = {
				"{bookId:'2001',paidBy:'Cash',currencyISO:'USD',currencyISOCharged:'EUR',taxActive:true,"
						+ "bookFrom:'Partner',partnerCommission:1.5}",
				"{bookId:'2002',paidBy:'Cash',currencyISO:'USD',currencyISOCharged:'USD',tipActive:true,"
						+ "techFeeActive:true,bookingFeeActive:true,bookFrom:'Android'}"};
		int[] rows = {R.id.rlTax, R.id.rlTip, R.id.rlTechfee, R.id.rlBookingFee, R.id.tvPaidDetailCompleted};
		// Each character is 1 for a visible row, in `rows` order. For example, "10011" means the
		// tax, booking fee and paid-detail rows show while tip and tech fee are hidden; the
		// paid-detail line is expected only for the receipt charged in another currency.
		String[] shown = {"10011", "01110"};
		for (int i = 0; i < receipts.length; i++) {
			Receipt receipt = new Gson().fromJson(receipts[i], Receipt.class);
			// The activity finds its receipt by booking id, so the receipt has to be in
			// `ReceiptDB` before the launch.
			ReceiptDB.getInstance(phone.app()).addReceipt(receipt);
			PaymentCompletedActivity paid = phone.launch(PaymentCompletedActivity.class,
					new Intent().putExtra(PaymentCompletedActivity.RECEIPT_BOOK_ID, receipt.getBookId()));
			StringBuilder visible = new StringBuilder();
			for (int row : rows) {
				visible.append(paid.findViewById(row).getVisibility() == View.VISIBLE ? 1 : 0);
			}
			// The receipt JSON is the failure message, so a mismatch names the case that broke.
			assertEquals(receipts[i], shown[i], visible.toString());
		}
	}

	/** Books a trip for now as the booking screen sends it ("rq"), and has the stand-in complete it. */
	static String completedTrip(Phone phone, StandInServer server) {
		// A cash Sedan trip from Union Square to the Ferry Building; the receipt list and detail
		// tests check these two addresses.
		Book book = new Book();
		book.setPickup(place("Union Square, San Francisco", 37.7880, -122.4075));
		book.setDestination(place("Ferry Building, San Francisco", 37.7955, -122.3937));
		book.setPaymentType(Book.CASH);
		book.setVehicleTypeRequest("Sedan");
		try {
			// `Book.BookingTypeAdapter` gives the JSON shape of the booking request; default Gson
			// serialization would not be used for `Book`.
			Gson gson = new GsonBuilder().registerTypeAdapter(Book.class, new Book.BookingTypeAdapter()).create();
			// The server answers the "rq" request with the new trip's `bookId`.
			String bookId = Ui.ask(phone, new JSONObject(gson.toJson(book, Book.class)), "rq").getString("bookId");
			server.completeTrip(bookId);
			// The completion reaches the app asynchronously, so the method waits until the receipt
			// is stored rather than returning at once.
			phone.waitUntil(() -> ReceiptDB.getInstance(phone.app()).getReceipt(bookId) != null, 10000);
			return bookId;
		} catch (JSONException e) {
			// Wrapped so that callers fail the test without having to declare `JSONException`.
			throw new AssertionError(e);
		}
	}

	private static BookingLocation place(String address, double lat, double lng) {
		BookingLocation place = new BookingLocation();
		place.setAddress(address);
		// Geo is stored longitude first, then latitude.
		place.setGeo(new double[]{lng, lat});
		return place;
	}

	static String text(View view) {
		// The cast throws `ClassCastException` if the view found is not a `TextView`.
		return ((TextView) view).getText().toString();
	}
}
