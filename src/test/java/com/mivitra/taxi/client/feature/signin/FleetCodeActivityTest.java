/*
 * Drives a first run whose device store holds an empty fleet code through the intro's skip button
 * to the fleet-code screen. It checks that skipping sets IS_SKIP in the default preferences, that
 * continuing with an empty field shows the error toast and keeps the screen in front, and that a
 * typed code becomes the stored fleet id once the sign-in screen appears.
 */
package com.mivitra.taxi.client.feature.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import com.mivitra.standin.Phone;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.feature.intro.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FleetCodeActivityTest {

	@Test
	public void skippedIntroAsksForTheFleetCodeAndStoresIt() {
		Phone phone = new Phone();
		// a first run whose stored settings name no fleet yet
		DeviceDB.getInstance(phone.app()).addFleetCode("");
		phone.launch();
		phone.idle(3000);
		Ui.click(phone, phone.waitFor(IntroActivity.class, 5000).getWindow().getDecorView(), R.id.btnSkipIntro);
		FleetCodeActivity fleetCode = phone.waitFor(FleetCodeActivity.class, 5000);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(phone.app()).getBoolean("IS_SKIP", false));
		View root = fleetCode.getWindow().getDecorView();

		// Nothing has been typed yet, so this tap takes the empty-input branch; the front-activity
		// check proves the screen did not move on.
		Ui.click(phone, root, R.id.btnContinueFleet);
		assertTrue(Ui.toasted(phone.app().getString(R.string.input_fleet_code_error)));
		assertTrue(phone.front() instanceof FleetCodeActivity);

		// the fleet service's host cannot be reached here: the screen's failure path keeps the code
		Ui.type(root, R.id.edtFleetCode, "harbor");
		Ui.click(phone, root, R.id.btnContinueFleet);
		// Reading the store only after SignInActivity appears makes the assertion follow the
		// screen's whole continue path.
		phone.waitFor(SignInActivity.class, 10000);
		assertEquals("harbor", DeviceDB.getInstance(phone.app()).getFleetId());
	}
}
