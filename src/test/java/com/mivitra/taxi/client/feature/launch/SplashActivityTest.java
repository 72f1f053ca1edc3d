/*
 * Drives SplashActivity through each way it can end. A first run reaches the intro, and a stored
 * user reaches profile edit or the main screen. Maintenance, a connection failure and replies
 * without a session end in a dialog, the intro, sign-in or fleet code. A newer or forced revision
 * leads to UpdateActivity. Most cases restart the phone, keeping stored data, and launch again.
 * The answer helpers skip the network and hand a register reply straight to onSocketResponse.
 */
package com.mivitra.taxi.client.feature.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.mivitra.standin.StandInServer;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.feature.intro.IntroActivity;
import com.mivitra.taxi.client.feature.profile.ProfileEditActivity;
import com.mivitra.taxi.client.feature.signin.FleetCodeActivity;
import com.mivitra.taxi.client.feature.signin.SignInActivity;
import com.mivitra.taxi.client.feature.update.UpdateActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends StandInTest {
	@Before
	public void setUp() {
		shadowOf(phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void firstRunReachesTheIntro() {
		assertTrue(phone.launch() instanceof SplashActivity);
		phone.idle(3000);
		phone.waitFor(IntroActivity.class, 5000);
	}

	@Test
	public void storedUserRestartingIsSignedInAgain() {
		Ui.signIn(phone, server, "2025550131");
		// The restart keeps the stored user, so the new launch registers with it instead of
		// showing sign-in.
		phone = phone.restart();
		phone.launch();
		phone.idle(3000);
		// registered with the stored user; the profile was never completed
		phone.waitFor(ProfileEditActivity.class, 10000);
	}

	@Test
	public void registerAnswerRoutesTheStoredUser() {
		Ui.signInToMain(phone, server, "2025550132");
		restartAndLaunch();
		phone.waitFor(QUpMainActivity.class, 10000);

		server.setMaintenance(true);
		restartAndLaunch();
		phone.waitUntil(() -> Ui.dialog() != null, 10000);
		assertEquals(phone.app().getString(R.string.server_maintenance), Ui.customDialogText());
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		// OK on the maintenance dialog ends the splash, leaving no activity in front.
		assertNull(phone.front());
		server.setMaintenance(false);

		// A current revision newer than the app's leads to UpdateActivity with "from" set to 2.
		server.setCurrentRev("4.7.0");
		restartAndLaunch();
		assertEquals(2, phone.waitFor(UpdateActivity.class, 10000).getIntent().getIntExtra("from", 0));

		phone = phone.restart();
		// A forced update opens UpdateActivity with no "from" extra, which tells the two routes
		// apart.
		server.forceUpdate("4.6.1");
		phone.launch();
		phone.idle(3000);
		assertFalse(phone.waitFor(UpdateActivity.class, 10000).getIntent().hasExtra("from"));
	}

	@Test
	public void retryAfterNoConnectionSignsTheStoredUserIn() throws Exception {
		Ui.signIn(phone, server, "2025550133");
		phone = phone.restart();
		int closedPort;
		// Binding port 0 picks a free port, and closing the socket at once leaves nothing
		// listening there, so the first connection fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		DeviceDB.getInstance(phone.app()).addTestingInfo("http://127.0.0.1:" + closedPort, StandInServer.FLEET_ID,
				server.locationUrl());
		phone.launch();
		phone.idle(3000);
		phone.waitUntil(() -> Ui.dialog() != null, 10000);
		assertEquals(phone.app().getString(R.string.error_connection), Ui.customDialogText());
		// pointAt switches the app back to the working server before Retry, so the retry registers
		// and reaches profile edit.
		phone.pointAt(server);
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		phone.waitFor(ProfileEditActivity.class, 10000);
	}

	@Test
	public void repliesWithoutASessionEndTheSplashOrLeadToSignIn() throws Exception {
		// returnCode 0 brings up the server_unavailable dialog, and its OK ends the splash.
		answer(0);
		assertEquals(phone.app().getString(R.string.server_unavailable), Ui.customDialogText());
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		assertNull(phone.front());

		// returnCode 10 shows the reply's own msg as the dialog text.
		answer(new JSONObject().put("returnCode", 10).put("msg", "Closed for the holiday"));
		assertEquals("Closed for the holiday", Ui.customDialogText());

		// 2 leads to the intro while IS_SKIP is unset; with IS_SKIP set, 3 leads to sign-in; with
		// an empty fleet code stored, 8 leads to FleetCodeActivity.
		answer(2);
		assertTrue(phone.front() instanceof IntroActivity);
		PreferenceManager.getDefaultSharedPreferences(phone.app()).edit().putBoolean("IS_SKIP", true).commit();
		answer(3);
		assertTrue(phone.front() instanceof SignInActivity);
		DeviceDB.getInstance(phone.app()).addFleetCode("");
		answer(8);
		assertTrue(phone.front() instanceof FleetCodeActivity);
	}

	private void restartAndLaunch() {
		phone = phone.restart();
		phone.launch();
		phone.idle(3000);
	}

	/** Hands a fresh splash the service's register reply, before its own start. */
	private void answer(int returnCode) throws Exception {
		answer(new JSONObject().put("returnCode", returnCode));
	}

	private void answer(JSONObject reply) {
		phone = phone.restart();
		// A fresh splash with an empty intent. phone.step runs whatever the reply started, so
		// front() shows where it led.
		SplashActivity splash = phone.launch(SplashActivity.class, new Intent());
		splash.onSocketResponse("register", reply);
		phone.step();
	}
}
