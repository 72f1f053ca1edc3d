/*
 * Tests the profile page of the drawer and its edit screen against a signed-in app that talks to
 * the `server` inherited from `StandInTest`, acting through the `phone` object. Each test signs in
 * with `NUMBER` through `Ui.signInToMain` and then takes one of two paths. The first restarts the
 * app and checks the profile it syncs on start, including two addresses saved before the restart.
 * The second fills in `ProfileEditActivity` and checks the drawer page and `UserInfoDB`
 * afterwards. `saveAddress` sends the address request straight through `Ui.ask` instead of going
 * through any screen.
 */
package com.mivitra.taxi.client.feature.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.util.ServiceUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest extends StandInTest {
	/**
	 * Typed at sign-in as ten digits; the profile later shows it as "+12025550142", which the
	 * first test's joined assertion relies on.
	 */
	private static final String NUMBER = "2025550142";

	@Before
	public void setUp() {
		// Runs before every test, so the app already holds the permission when it first starts.
		shadowOf(phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** Job 37: the profile the app syncs at its start, with the saved home and frequent addresses. */
	@Test
	public void showsTheProfileSyncedAtStart() {
		Ui.signInToMain(phone, server, NUMBER);
		// Both addresses reach the server before the restart, so the sync on the next start is the
		// only way they can appear on the profile.
		saveAddress(0, "1 Market St, San Francisco", 37.7940, -122.3950);
		saveAddress(1, "Pier 39, San Francisco", 37.8087, -122.4098);
		// the connection drops; the app's next start registers again and syncs the profile
		phone.service().disconnect();
		// Backing out of the main screen means the following `launch()` is a new start of the app,
		// which repeats the start-up registration and sync.
		phone.back();
		phone.launch();
		// Leaves three seconds for the start-up requests to be answered before the drawer is
		// opened.
		phone.idle(3000);
		// Drawer index 0 is the profile page; `waitFor` allows the restarted main activity up to
		// ten seconds to appear.
		ProfileFragment profile = (ProfileFragment) Ui.drawer(phone.waitFor(QUpMainActivity.class, 10000), 0);
		assertEquals("Ada Lovelace", text(profile.tvFullName));
		// The five fields are joined with "|" so that one failure shows all of them together; for
		// example, the tip field reads "0%", with the percent sign.
		assertEquals("Ada|Lovelace|+12025550142|ada@example.com|0%", text(profile.mEditTextFirstName) + "|"
				+ text(profile.mEditTextLastName) + "|" + text(profile.mEditTextPhone) + "|"
				+ text(profile.mEditTextEmail) + "|" + text(profile.mEditTextTip));
		assertEquals("1 Market St, San Francisco", text(profile.tvHomeAddressProfile));
		assertEquals("Pier 39, San Francisco", text(profile.tvFrequentAddressProfile));
		// The edit icon for the home address is checked as visible because a home address was
		// saved before the restart.
		assertEquals(View.VISIBLE, profile.imvEditHomeAddress.getVisibility());
		// The avatar's progress indicator must be hidden once the synced profile is shown.
		assertEquals(View.GONE, profile.mProgressAvatar.getVisibility());
	}

	/** Job 38: the edit action opens the filled-in form; the saved fields come back to the profile. */
	@Test
	public void editsTheProfile() {
		QUpMainActivity main = Ui.signInToMain(phone, server, NUMBER);
		ProfileFragment profile = (ProfileFragment) Ui.drawer(main, 0);
		// The edit item in the main activity's options menu opens `ProfileEditActivity`, which
		// gets five seconds to appear.
		shadowOf(main).clickMenuItem(R.id.actionEdit);
		ProfileEditActivity edit = phone.waitFor(ProfileEditActivity.class, 5000);
		// The edit form must open already filled with the signed-in profile's name, email and tip.
		assertEquals("Ada Lovelace ada@example.com 0%", text(edit.tvFullName) + " " + text(edit.mEditTextEmail)
				+ " " + text(edit.mEditTextTip));
		// `Ui.type` finds each field by id under the edit screen's decor view.
		View root = edit.getWindow().getDecorView();
		Ui.type(root, R.id.tvFirstName, "Grace");
		Ui.type(root, R.id.tvLastName, "Hopper");
		Ui.type(root, R.id.tvEmailProfile, "grace@example.com");
		Ui.type(root, R.id.tvTipDefault, "20%");
		shadowOf(edit).clickMenuItem(R.id.actionSave);
		// Main returning to the front means the save was answered and the edit screen closed; the
		// assertions after this depend on that order.
		phone.waitUntil(() -> phone.front() == main, 10000);
		assertTrue(Ui.toasted(phone.app().getString(R.string.change_profile_ok)));
		// The drawer page object taken before editing must show the new values, so the page is
		// updated in place rather than rebuilt.
		assertEquals("Grace Hopper grace@example.com 20%", text(profile.tvFullName) + " "
				+ text(profile.mEditTextEmail) + " " + text(profile.mEditTextTip));
		assertEquals("grace@example.com", UserInfoDB.getInstance(phone.app()).getEmail());
		// The tip is typed as "20%" but stored as the integer 20.
		assertEquals(20, UserInfoDB.getInstance(phone.app()).getTip());
	}

	/** Saves a home (0) or frequent (1) address as the address search screen does. */
	private void saveAddress(int type, String address, double lat, double lng) {
		// Type 0 is the home address and 1 the frequent one; the time zone and city match the San
		// Francisco coordinates passed in.
		JSONObject request = ServiceUtils.getJSONUpdateHomeAddress(type, address, "", "America/Los_Angeles",
				"San Francisco", false, lat, lng);
		// The server's reply must carry code 1; `optInt` gives 0 when "code" is absent, so a reply
		// without it fails here.
		assertEquals(1, Ui.ask(phone, request, "editProfileAddressPax").optInt("code"));
	}

	private static String text(TextView view) {
		return view.getText().toString();
	}
}
