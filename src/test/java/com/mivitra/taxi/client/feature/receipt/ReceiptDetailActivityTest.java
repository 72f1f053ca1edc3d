/*
 * Tests the receipt detail screen, reached in one of two ways: by tapping the first row of the
 * receipts list after a real completed trip, or by launching it with a `Receipt` extra built from
 * JSON. The tests check the addresses, status, total and driver line, the sliding fare panel, and
 * its breakdown dialog. They also check that the email action refuses bad addresses and sends
 * exactly one mail. The last test checks which charge rows show on the screen and in the dialog.
 * Native graphics mode matters to `Ui.wholeInSight`, which needs real measured sizes.
 */
package com.mivitra.taxi.client.feature.receipt;

import static com.mivitra.taxi.client.feature.receipt.PaymentCompletedActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.model.Receipt;
import com.mivitra.taxi.client.core.util.NumberUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
// Laid out with real text sizes, as the screens are drawn, to see what fits on them.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptDetailActivityTest extends StandInTest {
	@Before
	public void setUp() {
		shadowOf(phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** Job 30: a receipt of the list in detail, and its fare breakdown; back returns to the list. */
	@Test
	public void showsTheReceiptAndItsFareBreakdown() {
		QUpMainActivity main = Ui.signInToMain(phone, server, PaymentCompletedActivityTest.NUMBER);
		String bookId = PaymentCompletedActivityTest.completedTrip(phone, server);
		ReceiptDetailActivity detail = openFirstReceipt(main);
		// The activity's own `receipt` field, so later checks use exactly what the screen was
		// given.
		Receipt receipt = detail.receipt;
		assertEquals(bookId, receipt.getBookId());
		View root = detail.getWindow().getDecorView();
		// Four fields are joined with " | " into one assertion; for example, the status reads
		// "Cash" for this cash trip.
		assertEquals("Union Square, San Francisco | Ferry Building, San Francisco | Cash | "
						+ NumberUtils.roundNumber("USD", receipt.getTotal()),
				text(root.findViewById(R.id.tvAddressFromReceiptDetail)) + " | "
						+ text(root.findViewById(R.id.tvAddressToReceiptDetail)) + " | "
						+ text(root.findViewById(R.id.tvStatus)) + " | " + text(root.findViewById(R.id.tvTotalRC)));
		// The driver line must end with a space and an id in brackets, such as "[SI-7]".
		assertTrue(text(root.findViewById(R.id.tvDriverID)).matches(".+ \\[SI-\\d+]"));
		// The arrow slides the fare panel, and the total stays in sight.
		View panel = root.findViewById(R.id.llScrollReceipt), total = root.findViewById(R.id.tvTotalRC);
		// The panel's top edge is read before the click, because the slide does not finish at
		// once; the wait below polls until that edge has moved.
		int top = panel.getTop();
		Ui.click(phone, root, R.id.ivScrollReceipt);
		phone.waitUntil(() -> panel.getTop() != top, 5000);
		// After sliding, the total must still lie wholly on screen, which depends on the real
		// layout sizes.
		assertTrue(Ui.wholeInSight(total));
		Ui.click(phone, root, R.id.llSubtotal);
		// Tapping the subtotal opens the breakdown; `Ui.dialog()` gives the latest dialog.
		AlertDialog breakdown = Ui.dialog();
		assertEquals(NumberUtils.roundNumber("USD", receipt.getFare()) + " "
						+ NumberUtils.roundNumber("USD", receipt.getSubTotal()),
				text(breakdown.findViewById(R.id.tvBasicFare)) + " " + text(breakdown.findViewById(R.id.tvSubTotal)));
		// The dialog is closed first so that `back()` acts on the activity and returns to main.
		Ui.press(phone, DialogInterface.BUTTON_NEGATIVE);
		phone.back();
		assertSame(main, phone.front());
	}

	/** Job 31: the receipt is mailed to the address typed; an empty or malformed one is refused. */
	@Test
	public void emailsTheReceipt() {
		QUpMainActivity main = Ui.signInToMain(phone, server, PaymentCompletedActivityTest.NUMBER);
		String bookId = PaymentCompletedActivityTest.completedTrip(phone, server);
		ReceiptDetailActivity detail = openFirstReceipt(main);
		// Three attempts in order: empty, no domain ending, valid. The dialog is opened again for
		// each one.
		for (String address : new String[]{"", "ada@example", "grace@example.com"}) {
			shadowOf(detail).clickMenuItem(R.id.action_email);
			// One step lets the dialog show before its field is read.
			phone.step();
			EditText to = Ui.dialog().findViewById(R.id.edtEmailTo);
			// The field is filled with the profile email every time, even after a different
			// address was typed before.
			assertEquals("ada@example.com", to.getText().toString());
			to.setText(address);
			Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
			// Only the first two attempts are refused with a toast; the third goes through.
			if (!address.endsWith(".com")) {
				assertEquals(phone.app().getString(R.string.invalidate_email), Ui.toast());
			}
		}
		String sent = phone.app().getString(R.string.send_receipt_ok, "grace@example.com");
		phone.waitUntil(() -> Ui.toasted(sent), 10000);
		// Exactly one mail is sent, to the valid address, so neither refused address reached the
		// server.
		assertEquals(Collections.singletonList("grace@example.com: receipt of booking " + bookId), server.sentMails());
	}

	/** Each charge's row, in the receipt and in its breakdown, shows only when the receipt says it applies. */
	@Test
	public void showsOnlyTheChargesThatApply() {
		// The first receipt turns on minimum fare, tax, airport, other fee and meet-driver
		// charges. The second turns on tech fee, tip, booking fee, heavy traffic, rush hour and
		// toll charges.
		String[] receipts = {
				"{bookId:'2001',paidBy:'Cash',currencyISO:'USD',currencyISOCharged:'EUR',isMinimum:1,taxActive:true,"
						+ "bookFrom:'mDispatcher',airportActive:true,otherFeeActive:true,meetDriverActive:true}",
				"{bookId:'2002',paidBy:'Cash',currencyISO:'USD',currencyISOCharged:'USD',techFeeActive:true,"
						+ "tipActive:true,bookingFeeActive:true,heavyTrafficActive:true,rushHourActive:true,tollFeeActive:true}"};
		int[] rows = {R.id.tvMinimum, R.id.rlTF, R.id.rlBookingFee, R.id.rlTax, R.id.llTip2, R.id.tvPaidDetail};
		// The `vv` ids are the dividers that go with each section of the breakdown, so they show
		// and hide along with it.
		int[] dialogRows = {R.id.tvMinimumDialog, R.id.llAirportSurcharge, R.id.vv2, R.id.llSurcharge, R.id.vv4,
				R.id.llOthersFee, R.id.vv5, R.id.llRushHour, R.id.vv3, R.id.llMeetDriver, R.id.vv7, R.id.llTollFee, R.id.vv8};
		// Screen rows come before the space and dialog rows after it. For example, the first
		// dialog string "1110011001100" shows minimum, airport with its divider, and other fee,
		// rush hour and meet driver each with its divider... correction: it shows minimum, airport
		// with its divider, other fee with its divider and meet driver with its divider, while
		// surcharge, rush hour and toll stay hidden.
		String[] shown = {"101101 1110011001100", "011010 0001100110011"};
		for (int i = 0; i < receipts.length; i++) {
			Receipt receipt = new Gson().fromJson(receipts[i], Receipt.class);
			// Here the receipt travels in the intent itself, not through `ReceiptDB`.
			ReceiptDetailActivity detail = phone.launch(ReceiptDetailActivity.class, new Intent().putExtra("receipt", receipt));
			StringBuilder visible = new StringBuilder();
			for (int row : rows) {
				visible.append(detail.findViewById(row).getVisibility() == View.VISIBLE ? 1 : 0);
			}
			Ui.click(phone, detail.getWindow().getDecorView(), R.id.llSubtotal);
			visible.append(' ');
			for (int row : dialogRows) {
				visible.append(Ui.dialog().findViewById(row).getVisibility() == View.VISIBLE ? 1 : 0);
			}
			// The breakdown is closed before the next receipt, so that `Ui.dialog()` then finds
			// the new one.
			Ui.press(phone, DialogInterface.BUTTON_NEGATIVE);
			assertEquals(receipts[i], shown[i], visible.toString());
		}
	}

	private ReceiptDetailActivity openFirstReceipt(QUpMainActivity main) {
		ListView list = ReceiptFragmentTest.open(main).mListViewReceipt;
		// The wait needs both adapter items and laid-out child views, because the click below uses
		// the first child view.
		phone.waitUntil(() -> list.getCount() > 0 && list.getChildCount() > 0, 10000);
		// Clicks position 0 as a tap on the first row would, which opens `ReceiptDetailActivity`.
		list.performItemClick(list.getChildAt(0), 0, 0);
		return phone.waitFor(ReceiptDetailActivity.class, 5000);
	}
}
