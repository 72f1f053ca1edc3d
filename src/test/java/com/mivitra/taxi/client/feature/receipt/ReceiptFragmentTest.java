/*
 * Tests the receipts page, drawer index 4, which `open` reaches and which
 * `ReceiptDetailActivityTest` also uses. The tests cover the empty message, a fragment restored
 * before its list arrived, and the row filled from a completed trip. They also cover the
 * no-connection message and its retry, and paging by 20, where a full page asks for more at its
 * end and a short or empty page ends the list.
 */
package com.mivitra.taxi.client.feature.receipt;

import static com.mivitra.taxi.client.feature.receipt.PaymentCompletedActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiptFragmentTest extends StandInTest {
	@Before
	public void setUp() {
		shadowOf(phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** Job 29: no receipts yet, then the completed trip's receipt. */
	@Test
	public void listsTheReceiptsOfCompletedTrips() {
		QUpMainActivity main = Ui.signInToMain(phone, server, PaymentCompletedActivityTest.NUMBER);
		// saved and restored (as on a rotation) before the list came: it is asked again
		ReceiptFragment empty = Ui.restore(main, open(main), new ReceiptFragment());
		phone.waitUntil(() -> empty.tvNoResult.isShown(), 10000);
		// With no trips yet, the empty-list text is shown instead of rows.
		assertEquals(phone.app().getString(R.string.list_empty), text(empty.tvNoResult));
		String bookId = PaymentCompletedActivityTest.completedTrip(phone, server);
		phone.back();
		// The page is opened again, so it loads once the receipt exists.
		ReceiptFragment receipts = open(main);
		ListView list = receipts.mListViewReceipt;
		phone.waitUntil(() -> list.getCount() == 1, 10000);
		// The row is built straight from the adapter, so the check does not wait for the list to
		// lay out its children.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(bookId + " | Union Square, San Francisco | Ferry Building, San Francisco",
				text(row.findViewById(R.id.tvReceiptBookId)) + " | " + text(row.findViewById(R.id.tvReceiptPickup))
						+ " | " + text(row.findViewById(R.id.tvReceiptDestination)));
		assertEquals(View.GONE, receipts.tvNoResult.getVisibility());
	}

	/** A list that cannot load offers a retry, which loads it once the connection is back. */
	@Test
	public void retriesAfterAConnectionError() {
		QUpMainActivity main = Ui.signInToMain(phone, server, PaymentCompletedActivityTest.NUMBER);
		PaymentCompletedActivityTest.completedTrip(phone, server);
		// With the service disconnected, the page's load fails and it shows the retry message
		// instead of the one stored receipt.
		phone.service().disconnect();
		ReceiptFragment receipts = open(main);
		phone.waitUntil(() -> receipts.tvNoResult.isShown(), 10000);
		assertEquals(phone.app().getString(R.string.no_connection_try_again), text(receipts.tvNoResult));
		// the service is started again, as the next screen that needs it does
		phone.service().onStartCommand(new Intent(), 0, 99);
		// Tapping the message itself is the retry.
		Ui.click(phone, receipts.getView(), R.id.tvNoResult);
		phone.waitUntil(() -> receipts.mListViewReceipt.getCount() == 1, 10000);
		assertEquals(View.GONE, receipts.tvNoResult.getVisibility());
	}

	/** Pages of 20: the end of a full page asks for the next one, an empty or short page ends the list. */
	@Test
	public void loadsTheNextPageAtTheEndOfAFullOne() {
		QUpMainActivity main = Ui.signInToMain(phone, server, PaymentCompletedActivityTest.NUMBER);
		// Twenty trips fill exactly one page.
		for (int i = 0; i < 20; i++) {
			PaymentCompletedActivityTest.completedTrip(phone, server);
		}
		ReceiptFragment full = open(main);
		phone.waitUntil(() -> full.mListViewReceipt.getCount() == 20, 10000);
		// Selecting the last row (index 19) of a full page asks for the next page.
		full.mListViewReceipt.setSelection(19);
		// the next page comes back empty meanwhile
		long until = System.currentTimeMillis() + 2000;
		// The condition only becomes true after two seconds of wall-clock time, so this is a fixed
		// pause for the empty second page to arrive; the five-second limit is larger than that.
		phone.waitUntil(() -> System.currentTimeMillis() > until, 5000);
		assertEquals(20, full.mListViewReceipt.getCount());
		assertEquals(View.GONE, full.tvNoResult.getVisibility());
		// After the empty page, no progress row is left showing and no empty message replaces the
		// twenty rows.
		assertEquals(View.GONE, full.llProgress.getVisibility());
		PaymentCompletedActivityTest.completedTrip(phone, server);
		phone.back();
		// The page is opened again after a twenty-first trip, so loading starts over from the
		// first page.
		ReceiptFragment receipts = open(main);
		ListView list = receipts.mListViewReceipt;
		phone.waitUntil(() -> list.getCount() >= 20, 10000);
		// The first page still holds only 20 rows, even though 21 receipts exist.
		assertEquals(20, list.getCount());
		list.setSelection(19);
		// The end of the full first page brings in the second page, which has one receipt.
		phone.waitUntil(() -> list.getCount() == 21, 10000);
		list.setSelection(20);
		phone.idle(1000);
		// That second page is short (1 of 20), so reaching its end asks for nothing more and the
		// count stays at 21.
		assertEquals(21, list.getCount());
		assertEquals(View.GONE, receipts.llProgress.getVisibility());
	}

	static ReceiptFragment open(QUpMainActivity main) {
		return (ReceiptFragment) Ui.drawer(main, 4);
	}
}
