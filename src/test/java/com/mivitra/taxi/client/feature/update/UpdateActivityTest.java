/*
 * Checks the update prompt after sign-in and NumberUtils.isOlderVersion, which decides whether a
 * release is newer. A suggested release can be put off for one start with remind or for good with
 * no. A forced update pushed by the server shows only the update button and opens the app's store
 * page. relaunch restarts the phone with its stored sign-in, so a test can see what a later start
 * shows.
 */
package com.mivitra.taxi.client.feature.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.util.NumberUtils;
import com.mivitra.taxi.client.feature.profile.ProfileEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest extends StandInTest {
	@Before
	public void setUp() {
		shadowOf(phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void suggestedUpdateIsPutOffOnceOrForGood() {
		// The server reports 4.7.0 as current before sign-in, so the prompt follows signing in.
		server.setCurrentRev("4.7.0");
		Ui.signIn(phone, server, "2025550151");
		UpdateActivity update = phone.waitFor(UpdateActivity.class, 5000);
		assertTrue(update.findViewById(R.id.btn_remind).isShown());
		Ui.click(phone, update.getWindow().getDecorView(), R.id.btn_remind);
		phone.waitFor(ProfileEditActivity.class, 5000);
		// Remind leaves the reminded flag false, so the next start prompts again.
		assertFalse(DeviceDB.getInstance(phone.app()).isUpdateAppReminded());

		update = relaunch(UpdateActivity.class);
		Ui.click(phone, update.getWindow().getDecorView(), R.id.btn_no);
		phone.waitFor(QUpMainActivity.class, 5000);
		// No sets the flag, and the next start goes to ProfileEditActivity instead of the update
		// screen.
		assertTrue(DeviceDB.getInstance(phone.app()).isUpdateAppReminded());

		relaunch(ProfileEditActivity.class);
	}

	@Test
	public void forcedUpdatePushedToTheRunningAppOpensTheStore() {
		Ui.signIn(phone, server, "2025550152");
		server.forceUpdate("4.6.1");
		UpdateActivity update = phone.waitFor(UpdateActivity.class, 10000);
		assertFalse(update.findViewById(R.id.btn_remind).isShown());
		assertFalse(update.findViewById(R.id.btn_no).isShown());
		assertEquals(phone.app().getString(R.string.inform_force_update),
				update.<android.widget.TextView>findViewById(R.id.txtUpdate).getText().toString());
		Ui.click(phone, update.getWindow().getDecorView(), R.id.btn_update_now);
		// The last external intent the phone recorded must be a VIEW on the market details URL for
		// this package.
		Intent store = phone.externals().get(phone.externals().size() - 1).intent;
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + phone.app().getPackageName(), store.getDataString());
	}

	@Test
	public void versionComparisonFindsTheNewerRelease() {
		// True only when the first version is newer. Parts compare as numbers, so 4.10 beats 4.6.0
		// because 10 > 6. A missing part counts as 0, so 4.6 equals 4.6.0 while 4.6.1 beats 4.6. A
		// -beta suffix still lets 4.7.0 win, and empty or null never wins.
		assertTrue(NumberUtils.isOlderVersion("4.7.0", "4.6.0"));
		assertTrue(NumberUtils.isOlderVersion("4.10", "4.6.0"));
		assertTrue(NumberUtils.isOlderVersion("4.6.1", "4.6"));
		assertTrue(NumberUtils.isOlderVersion("5", "4.6.0"));
		assertTrue(NumberUtils.isOlderVersion("4.7.0-beta", "4.6.0"));
		assertFalse(NumberUtils.isOlderVersion("4.6.0", "4.6.0"));
		assertFalse(NumberUtils.isOlderVersion("4.6", "4.6.0"));
		assertFalse(NumberUtils.isOlderVersion("4.5.9", "4.6.0"));
		assertFalse(NumberUtils.isOlderVersion("4.6.0", "4.10"));
		assertFalse(NumberUtils.isOlderVersion("", "4.6.0"));
		assertFalse(NumberUtils.isOlderVersion(null, "4.6.0"));
	}

	/** The app started again by its user, with the stored sign-in. */
	private <T extends android.app.Activity> T relaunch(Class<T> expected) {
		// phone is replaced by the restarted instance, so the rest of the test uses it.
		phone = phone.restart();
		phone.launch();
		phone.idle(3000);
		return phone.waitFor(expected, 10000);
	}
}
