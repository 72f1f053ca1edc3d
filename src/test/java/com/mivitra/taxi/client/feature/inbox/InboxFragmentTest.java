/*
 * Signs in and reaches the main screen before each test, then has the server add messages for that
 * number. Each message is then followed through the app: notifications, the unread count kept in
 * RVSSettingDB, InboxFragment's list and WebView, search, multi-select delete, save and restore,
 * and paging. Replies arrive asynchronously, so the helpers wait for the adapter to reach a row
 * count. Rows are found by subject among the list's visible children, and their on-screen index is
 * converted to an adapter position.
 */
package com.mivitra.taxi.client.feature.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.app.event.FragmentEvent;
import com.mivitra.taxi.client.core.database.RVSSettingDB;
import com.mivitra.taxi.client.core.model.Inbox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InboxFragmentTest extends StandInTest {
	/**
	 * The number signed in with in setUp and passed to every server.addInboxMessage, so the
	 * messages reach this user.
	 */
	private static final String NUMBER = "2025550150";
	private QUpMainActivity main;

	@Before
	public void setUp() {
		shadowOf(phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main = Ui.signInToMain(phone, server, NUMBER);
	}

	private int unread() {
		return RVSSettingDB.getInstance(phone.app()).getInboxNumber();
	}

	private InboxFragment inbox() {
		// The fragment is looked up afresh each time because restore swaps a new one into
		// content_frame.
		return (InboxFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The list once it holds that many rows. */
	private ListView list(int rows) {
		// Waits up to 10 s for an adapter holding exactly rows items, then idles 100 ms more so
		// the ListView has laid out its children before rows are searched.
		phone.waitUntil(() -> inbox().mListViewInbox.getAdapter() != null
				&& inbox().mListViewInbox.getAdapter().getCount() == rows, 10000);
		phone.idle(100);
		return inbox().mListViewInbox;
	}

	private View row(ListView list, String subject) {
		// Only attached children are searched, so the row must be on screen; a missing subject
		// throws AssertionError.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (subject.equals(((TextView) list.getChildAt(i).findViewById(R.id.tvSubject)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + subject);
	}

	private void tap(ListView list, String subject) {
		// Child index plus the first visible position gives the adapter position performItemClick
		// expects.
		int position = list.indexOfChild(row(list, subject)) + list.getFirstVisiblePosition();
		list.performItemClick(row(list, subject), position, position);
		phone.step();
	}

	private void check(ListView list, String subject) {
		// Checking a row brings up the selection action mode whose delete and close buttons the
		// tests press.
		list.setItemChecked(list.indexOfChild(row(list, subject)) + list.getFirstVisiblePosition(), true);
		phone.step();
	}

	/** The inbox saved and made again from its state, as on a rotation. */
	private void restore() {
		// The old fragment's saved state seeds a new InboxFragment, so whatever the list shows
		// afterwards must survive through that state.
		Ui.restore(main, inbox(), new InboxFragment());
		phone.step();
	}

	private void toolbarBack() {
		// Presses every ImageButton in the toolbar, which is expected to be only the navigation
		// button that returns from a message to the list.
		ViewGroup toolbar = main.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		phone.step();
	}

	@Test
	public void aNewMessageIsNotifiedOpenedAndReadThenListedSearchedAndDeleted() throws Exception {
		server.addInboxMessage(NUMBER, "Spring offer", "<p>Offer</p>");
		server.addInboxMessage(NUMBER, "Your receipt", "<p>Receipt</p>");
		server.addInboxMessage(NUMBER, "Welcome aboard", "<p>Welcome</p>");
		NotificationManager manager = (NotificationManager) phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// each notification is posted just after the count goes up
		phone.waitUntil(() -> unread() == 3 && shadowOf(manager).getAllNotifications().size() == 3, 10000);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			// Each notification's content intent carries a FragmentEvent under "event"; its Inbox
			// model tells which message that notification opens.
			FragmentEvent event = (FragmentEvent) shadowOf(notification.contentIntent).getSavedIntent().getSerializableExtra("event");
			if ("Welcome aboard".equals(((Inbox) event.getModel()).getSubject())) {
				// Only the Welcome aboard notification is sent, so the inbox opens straight onto
				// that message in the WebView.
				notification.contentIntent.send();
			}
		}
		phone.step();
		assertEquals("<p>Welcome</p>", shadowOf(inbox().mWebView).getLastLoadData().data);
		assertTrue(inbox().mWebView.isShown());
		// Opening the message marks it read, taking the count from 3 to 2.
		phone.waitUntil(() -> unread() == 2, 10000);

		toolbarBack();
		ListView list = list(3);
		// icRead is INVISIBLE on read rows and VISIBLE on unread ones.
		assertEquals(View.INVISIBLE, row(list, "Welcome aboard").findViewById(R.id.icRead).getVisibility());
		assertEquals(View.VISIBLE, row(list, "Your receipt").findViewById(R.id.icRead).getVisibility());

		SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.actionSearch).getActionView();
		// Search ignores case: "OFFER" matches Spring offer alone, and an empty query brings all
		// three rows back.
		search.setQuery("OFFER", false);
		list = list(1);
		row(list, "Spring offer");
		search.setQuery("", false);
		list = list(3);

		check(list, "Spring offer");
		check(list, "Your receipt");
		// Deleting the two checked rows leaves Welcome aboard. Both deleted rows were unread, so
		// the count goes from 2 to 0.
		main.getWindow().getDecorView().findViewById(R.id.actionDelete).performClick();
		list = list(1);
		row(list, "Welcome aboard");
		assertEquals(0, unread());
	}

	@Test
	public void onlyUnreadMessagesAreReadOnceAndLowerTheCountWhenDeleted() {
		server.addInboxMessage(NUMBER, "Alpha", "<p>A</p>");
		server.addInboxMessage(NUMBER, "Bravo", "<p>B</p>");
		server.addInboxMessage(NUMBER, "Charlie", "<p>C</p>");
		phone.waitUntil(() -> unread() == 3, 10000);
		// Drawer entry 6 opens the inbox list.
		Ui.drawer(main, 6);
		ListView list = list(3);
		// Reading Alpha takes the count from 3 to 2.
		tap(list, "Alpha");
		phone.waitUntil(() -> unread() == 2, 10000);
		toolbarBack();
		// saved and restored, as on a rotation: Alpha stays read
		restore();
		list = list(3);
		assertEquals(View.INVISIBLE, row(list, "Alpha").findViewById(R.id.icRead).getVisibility());
		// Opening Alpha a second time must not lower the count again; the delete below shows this.
		tap(list, "Alpha");
		// back through the options menu this time, with the list's title
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertEquals(main.getString(R.string.menu_inbox), main.getSupportActionBar().getTitle().toString());

		list = list(3);
		// a selection given up leaves nothing behind
		check(list, "Charlie");
		// Closing the action mode drops Charlie's check, so the delete below removes only Alpha
		// and Bravo.
		main.getWindow().getDecorView().findViewById(R.id.action_mode_close_button).performClick();
		check(list, "Alpha");
		check(list, "Bravo");
		main.getWindow().getDecorView().findViewById(R.id.actionDelete).performClick();
		list(1);
		// 2 minus Bravo, the only unread message deleted, leaves 1; the already-read Alpha changes
		// nothing.
		assertEquals(1, unread());
		restore();
		row(list(1), "Charlie");

		// the server kept the delete and the read: the list comes back with Charlie alone, still unread
		Ui.drawer(main, 2);
		// Leaving for drawer entry 2 and coming back reloads the list from the server rather than
		// from the fragment.
		Ui.drawer(main, 6);
		list = list(1);
		assertEquals(View.VISIBLE, row(list, "Charlie").findViewById(R.id.icRead).getVisibility());
		assertEquals(1, unread());
	}

	/** Pages of 20: a page that fails is asked again, and a later page is searched with the first. */
	@Test
	public void aFailedPageIsAskedAgainAndSearchedWithTheFirst() {
		server.addInboxMessage(NUMBER, "Oldest note", "<p>0</p>");
		// 21 messages, one more than a page of 20, so the oldest sits alone on a second page.
		for (int i = 1; i <= 20; i++) {
			server.addInboxMessage(NUMBER, "Note " + i, "<p>" + i + "</p>");
		}
		phone.waitUntil(() -> unread() == 21, 10000);
		// With the service disconnected, the first page request cannot be answered and stays
		// waiting.
		phone.service().disconnect();
		Ui.drawer(main, 6);
		// saved and restored while the first page waits for the connection: it is asked again
		restore();
		// Starting the service again must send the waiting page request anew for the list to fill
		// with 20 rows.
		phone.service().onStartCommand(new Intent(), 0, 99);
		ListView list = list(20);
		SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.actionSearch).getActionView();
		// "note 1" matches Note 1 and Note 10 to Note 19, eleven rows; the oldest note is not
		// loaded yet.
		search.setQuery("note 1", false);
		list(11);
		search.setQuery("", false);
		list = list(20);

		phone.service().disconnect();
		// Scrolling to row 19 asks for the next page; while disconnected, that request fails with
		// the connection toast.
		list.setSelection(19);
		phone.waitUntil(() -> Ui.toasted(main.getString(R.string.error_connection)), 10000);
		phone.service().onStartCommand(new Intent(), 0, 99);
		// Scrolling away and back to row 19, now connected, asks for the failed page again and
		// gives 21 rows.
		list.setSelection(0);
		phone.step();
		list.setSelection(19);
		list(21);
		// Search now finds the oldest note, so it covers the second page together with the first.
		search.setQuery("oldest", false);
		row(list(1), "Oldest note");
	}
}
