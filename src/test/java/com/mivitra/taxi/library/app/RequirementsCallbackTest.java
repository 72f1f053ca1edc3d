/*
 * Robolectric tests of the location permission request shown after sign-in. setUp gives the shadow
 * LocationManager a GPS last known fix, signs in, completes the profile and waits up to 10 s for
 * RequirementsCallback.Activity, checking that it asked for ACCESS_COARSE_LOCATION. Each test then
 * answers the request and waits for QUpMainActivity. A grant must close the request screen, store
 * the fix in DeviceDB and centre the booking map on it. A denial must leave the main activity in
 * front with no stored fix.
 */
package com.mivitra.taxi.library.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.library.map.QUpMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequirementsCallbackTest extends StandInTest {
	private RequirementsCallback.Activity requirements;

	@Before
	public void setUp() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2323);
		here.setLongitude(121.4758);
		// Set before sign-in, so the fix is already there whenever location is read after the
		// grant.
		shadowOf((LocationManager) phone.app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Ui.signIn(phone, server, "2025550160");
		Ui.completeProfile(phone);
		// the booking screen's map asks for the location it has no permission for
		requirements = phone.waitFor(RequirementsCallback.Activity.class, 10000);
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
				shadowOf(requirements).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void grantedTheMapStartsLocating() {
		phone.answerPermissions(true);
		QUpMainActivity main = phone.waitFor(QUpMainActivity.class, 10000);
		assertTrue(requirements.isDestroyed());
		Location located = DeviceDB.getInstance(phone.app()).getLastKnowLocation();
		assertEquals(31.2323, located.getLatitude(), 1e-6);
		// the booking map moved to the fix
		LatLng target = ((QUpMap) main.findViewById(R.id.map)).target();
		// Looser than the stored fix: 1e-4 degrees is about 11 m of latitude.
		assertEquals(31.2323, target.latitude, 1e-4);
		assertEquals(121.4758, target.longitude, 1e-4);
	}

	@Test
	public void deniedItIsNotAskedAgain() {
		phone.answerPermissions(false);
		QUpMainActivity main = phone.waitFor(QUpMainActivity.class, 10000);
		// Two idle seconds give a repeated request time to start; main still being in front shows
		// that none did.
		phone.idle(2000);
		assertSame(main, phone.front());
		assertNull(DeviceDB.getInstance(phone.app()).getLastKnowLocation());
	}
}
