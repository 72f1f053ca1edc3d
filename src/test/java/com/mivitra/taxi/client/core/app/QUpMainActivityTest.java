/*
 * Drives the main screen after a real sign-in against StandInServer. It covers drawer order and
 * entries, back navigation, and fragment switches requested by other screens or by bus events. It
 * also covers the two ways a session ends: a log-out on the phone and an end sent by the server.
 * setUp grants location, signs in and completes the profile, so every test starts on the main
 * screen with the booking fragment shown.
 */
package com.mivitra.taxi.client.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivitra.standin.StandInServer;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.event.FragmentEvent;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.menu.MenuAdapter;
import com.mivitra.taxi.client.feature.mybook.MyBookActivity;
import com.mivitra.taxi.client.feature.mybook.MyBookDetailActivity;
import com.mivitra.taxi.client.feature.receipt.PaymentCompletedActivity;
import com.mivitra.taxi.client.feature.signin.SignInActivity;
import com.mivitra.taxi.client.feature.trip.NewBookFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import io.socket.client.IO;
import io.socket.client.Socket;

@RunWith(RobolectricTestRunner.class)
public class QUpMainActivityTest extends StandInTest {
	/**
	 * The number that signs in, and the key for the server's inbox, kick-out and verification
	 * calls.
	 */
	private static final String NUMBER = "2025550140";
	private QUpMainActivity main;

	@Before
	public void setUp() {
		shadowOf(phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main = Ui.signInToMain(phone, server, NUMBER);
	}

	/**
	 * The drawer row view for a menu id, found through the adapter's position for that id.
	 */
	private View row(int id) {
		return main.mDrawerList.getChildAt(((MenuAdapter) main.mDrawerList.getAdapter()).getPositionById(id));
	}

	private void open(int id) {
		Ui.drawer(main, id);
		phone.step();
	}

	/** Robolectric draws no frames: the drawer's slide is moved on here as drawing would. */
	private void slideDrawer() {
		// Twenty rounds of 50 ms give the slide about one second.
		for (int i = 0; i < 20; i++) {
			main.mDrawerLayout.computeScroll();
			phone.idle(50);
		}
	}

	private Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void drawerEntriesGoByIdWithTheUnreadCountAndBackReturnsToBooking() {
		MenuAdapter menu = (MenuAdapter) main.mDrawerList.getAdapter();
		// Drawer order by id: booking first, then the rest in id order.
		int[] ids = {2, 0, 1, 3, 4, 5, 6, 7, 8};
		assertEquals(ids.length, menu.getCount());
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], menu.getItem(i).getId());
		}
		assertEquals("Rider Taxi", ((TextView) row(2).findViewById(R.id.tvMenuTitle)).getText().toString());
		assertTrue(shown() instanceof NewBookFragment);

		// An inbox message for this number shows as an unread count of 1 on entry 6.
		server.addInboxMessage(NUMBER, "Welcome", "<p>Hello</p>");
		TextView count = row(6).findViewById(R.id.tvMenuCount);
		phone.waitUntil(() -> count.getVisibility() == View.VISIBLE && "1".equals(count.getText().toString()), 10000);

		open(3);
		assertTrue(shown() instanceof MyBookActivity);
		// The toolbar's ImageButton is expected to open the drawer, as the check after the slide
		// confirms.
		for (int i = 0; i < main.toolbar.getChildCount(); i++) {
			if (main.toolbar.getChildAt(i) instanceof ImageButton) {
				main.toolbar.getChildAt(i).performClick();
			}
		}
		slideDrawer();
		assertTrue(main.mDrawerLayout.isDrawerOpen(main.mDrawerLeft));
		// The first back only closes the drawer and keeps the entry shown, the second returns to
		// booking, and the third finishes the main screen.
		phone.back();
		slideDrawer();
		assertFalse(main.mDrawerLayout.isDrawerOpen(main.mDrawerLeft));
		assertTrue(shown() instanceof MyBookActivity);
		phone.back();
		assertTrue(shown() instanceof NewBookFragment);
		phone.back();
		assertTrue(main.isDestroyed());
	}

	@Test
	public void otherScreensOpenBookingAndMyBookingsThroughFragmentEvents() {
		open(6);
		// Inbox is shown first so the switch back to booking can be seen.
		phone.launch(PaymentCompletedActivity.class, new Intent());
		phone.step();
		assertSame(main, phone.front());
		assertTrue(shown() instanceof NewBookFragment);

		phone.launch(MyBookDetailActivity.class, new Intent().putExtra("book", "999"));
		phone.step();
		// Taken from the front again, since the main screen in front may be a new instance.
		main = (QUpMainActivity) phone.front();
		assertTrue(shown() instanceof MyBookActivity);
		// Opened from a booking's detail, My Bookings shows with TYPE 0 and its drawer row
		// checked.
		assertEquals(0, shown().getArguments().getInt(MyBookActivity.TYPE));
		assertEquals(((MenuAdapter) main.mDrawerList.getAdapter()).getPositionById(3), main.mDrawerList.getCheckedItemPosition());
	}

	@Test
	public void theShownEntryAndOtherEventActionsKeepTheScreen() {
		open(6);
		Fragment inbox = shown();
		// Opening the entry already shown keeps the same fragment instance.
		open(6);
		assertSame(inbox, shown());
		main.bus.post(new FragmentEvent(5));
		phone.step();
		assertSame(inbox, shown());
		main.bus.post(new FragmentEvent(6, null));
		phone.step();
		assertSame(inbox, shown());
		// Only the event for entry 3 with true switches the screen, here to My Bookings with TYPE
		// 1.
		main.bus.post(new FragmentEvent(3, true));
		phone.step();
		assertEquals(1, shown().getArguments().getInt(MyBookActivity.TYPE));
	}

	@Test
	public void logOutFromTheDrawerReturnsToSignInWithLocalDataCleared() {
		// Entry 8 logs out: the main screen is destroyed and the stored passenger info is cleared.
		open(8);
		phone.waitFor(SignInActivity.class, 10000);
		assertTrue(main.isDestroyed());
		assertNull(UserInfoDB.getInstance(phone.app()).getPassengerInfo());
	}

	@Test
	public void theServerEndsTheSessionByKickOutOrASignInElsewhere() throws Exception {
		server.kickOut(NUMBER);
		phone.waitFor(SignInActivity.class, 10000);
		assertNull(UserInfoDB.getInstance(phone.app()).getPassengerInfo());

		Ui.signIn(phone, server, NUMBER);
		phone.waitFor(QUpMainActivity.class, 10000);
		// the same number signs in on another phone
		Socket other = IO.socket(server.serverUrl());
		AtomicBoolean texted = new AtomicBoolean();
		// Set when the other socket receives a register event back.
		other.on("register", args -> texted.set(true));
		other.connect();
		JSONObject register = new JSONObject().put("phone", new JSONObject().put("country", "US").put("number", NUMBER))
				.put("fleetId", StandInServer.FLEET_ID).put("ime", "another-phone");
		other.emit("register", register, "register");
		phone.waitUntil(texted::get, 10000);
		// register is reused with verifyCode added, using the code the server texted for this
		// second sign-in.
		other.emit("register", register.put("verifyCode", server.lastVerificationCode(NUMBER)), "register");
		SignInActivity signIn = phone.waitFor(SignInActivity.class, 10000);
		other.close();
		assertEquals("changePhoneNumber", signIn.getIntent().getStringExtra(SignInActivity.CODE));
		assertNull(UserInfoDB.getInstance(phone.app()).getPassengerInfo());
	}
}
