/*
 * Checks the bookings list, which sits in the main screen's content frame as a fragment holding a
 * tabbed pager: tab 0 lists immediate bookings and tab 1 reservations. The first test makes
 * bookings through Trips, clears the local store and restarts the process, so the list must be
 * refilled from the server. The second test shows paging by writing 21 bookings straight into
 * BookDB. Pager pages are found by the tag FragmentPagerAdapter gives them, so a page must exist
 * before tab() can return its list.
 */
package com.mivitra.taxi.client.feature.mybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.database.BookDB;
import com.mivitra.taxi.client.core.model.book.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyBookActivityTest extends StandInTest {
	private static MyBookActivity openMyBookings(QUpMainActivity main) {
		// Drawer entry 3 opens the list; the cast holds because that entry puts a MyBookActivity
		// fragment into the content frame.
		return (MyBookActivity) Ui.drawer(main, 3);
	}

	private static ListView tab(MyBookActivity myBookings, int position) {
		// A page the pager has not created yet yields null here, and the chained getView then
		// throws.
		Fragment tab = myBookings.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
		return tab.getView().findViewById(R.id.lvMyBook);
	}

	private static String bookId(ListView list, int position) {
		return ((Book) list.getAdapter().getItem(position)).getBookId();
	}

	/**
	 * Now and reservations tabs, filled from the server after a restart; a booking cancelled from the
	 * list is gone from it on return.
	 */
	@Test
	public void listsBookingsByTabAndDropsACancelledOne() {
		QUpMainActivity main = Trips.signIn(phone, server, "2025550123");
		String now = Trips.book(phone, main, false).getBook().getBookId();
		phone.back();
		String later = Trips.book(phone, phone.waitFor(QUpMainActivity.class, 5000), true).getBook().getBookId();
		phone.back();
		// A new process with nothing stored gets the bookings from the server ("getLB").
		BookDB.getInstance(phone.app()).clear();
		phone = phone.restart();
		phone.launch();
		QUpMainActivity restarted = phone.waitFor(QUpMainActivity.class, 10000);
		phone.waitUntil(() -> BookDB.getInstance(phone.app()).getBooking(later) != null, 10000);

		MyBookActivity myBookings = openMyBookings(restarted);
		ListView nowList = tab(myBookings, 0);
		phone.waitUntil(() -> nowList.getAdapter() != null && nowList.getAdapter().getCount() == 1, 5000);
		assertEquals(now, bookId(nowList, 0));
		((TabLayout) myBookings.getView().findViewById(R.id.pagerTabStrip)).getTabAt(1).select();
		phone.step();
		ListView laterList = tab(myBookings, 1);
		phone.waitUntil(() -> laterList.getAdapter() != null && laterList.getAdapter().getCount() == 1, 5000);
		assertEquals(later, bookId(laterList, 0));

		((TabLayout) myBookings.getView().findViewById(R.id.pagerTabStrip)).getTabAt(0).select();
		phone.step();
		// The row is clicked through the list's first child, which is row 0 only while the list is
		// scrolled to the top.
		nowList.performItemClick(nowList.getChildAt(0), 0, 0);
		phone.step();
		MyBookDetailActivity detail = phone.waitFor(MyBookDetailActivity.class, 5000);
		assertEquals(now, detail.getBook().getBookId());
		Ui.click(phone, detail.getWindow().getDecorView(), R.id.btnCancelBook);
		Trips.awaitMessage(phone);
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		QUpMainActivity back = phone.waitFor(QUpMainActivity.class, 10000);

		// Nothing stored for the now tab any more: the page is asked of the server ("gListBooking").
		MyBookActivity reopened = openMyBookings(back);
		ListView emptied = tab(reopened, 0);
		// The page is looked up again on every poll, and the wait ends when its empty-state view
		// is shown.
		phone.waitUntil(() -> reopened.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")
				.getView().findViewById(R.id.tvEmpty).isShown(), 10000);
		ListAdapter adapter = emptied.getAdapter();
		// An adapter that was never set counts as empty too.
		assertTrue(adapter == null || adapter.getCount() == 0);
	}

	/** Twenty bookings a page: scrolling to the end of the first page shows the next one. */
	@Test
	public void showsTheNextPageAtTheEndOfTheList() {
		QUpMainActivity main = Trips.signIn(phone, server, "2025550123");
		Gson gson = new GsonBuilder().registerTypeAdapter(Book.class, new Book.BookingTypeAdapter()).create();
		for (int id = 2001; id <= 2021; id++) {
			// The type adapter is needed to read this JSON into Book. Every booking has the same
			// pick-up time and place and differs only in id and address.
			BookDB.getInstance(phone.app()).addBook(gson.fromJson("{bookId:'" + id + "', status:'booked', time:{pickUpTime:"
					+ "'2026-12-15T10:00:00.000Z'}, request:{pickup:{address:'Gate " + id + "', geo:[121.4758, 31.2323],"
					+ " timezone:'Asia/Shanghai'}}}", Book.class));
		}
		ListView list = tab(openMyBookings(main), 0);
		phone.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20, 5000);
		// Of the 21 bookings only 20 are loaded at first, with the highest id, 2021, at row 0.
		assertEquals("2021", bookId(list, 0));
		// Selecting row 19, the last of the first page, makes the list fetch the next page, which
		// holds only the remaining booking 2001 at row 20.
		list.setSelection(19);
		phone.step();
		phone.waitUntil(() -> list.getAdapter().getCount() == 21, 5000);
		assertEquals("2001", bookId(list, 20));
	}
}
