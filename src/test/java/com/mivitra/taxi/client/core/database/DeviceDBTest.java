/*
 * Checks DeviceDB's server settings. The defaults apply before anything is stored. addTestingInfo
 * replaces the server, fleet id and location server together, and getTestingInfo returns them as a
 * three-element array in the order server, fleet id, location server.
 */
package com.mivitra.taxi.client.core.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings that point the app at a server, as the sign-in screen's server dialog stores and reads them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDBTest {

	@Test
	public void serverSettingsAreStoredAndReadBack() {
		DeviceDB db = new DeviceDB(RuntimeEnvironment.getApplication());
		assertEquals("https://dispatch.taxi.example:443", db.getServer());
		assertEquals("rider", db.getFleetId());

		db.addTestingInfo("http://127.0.0.1:4000", "fleet1", "http://127.0.0.1:4001");
		assertEquals("http://127.0.0.1:4000", db.getServer());
		assertEquals("http://127.0.0.1:4001", db.getServerLocation());
		assertEquals("fleet1", db.getFleetId());
		assertArrayEquals(new String[]{"http://127.0.0.1:4000", "fleet1", "http://127.0.0.1:4001"}, db.getTestingInfo());
		// A new DeviceDB must compare equal to the one getInstance returns for the same
		// application.
		assertEquals(db, DeviceDB.getInstance(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void emptyLocationServerFallsBackToTheDefault() {
		DeviceDB db = new DeviceDB(RuntimeEnvironment.getApplication());
		// An empty location server is not kept as is: getServerLocation and slot 2 of
		// getTestingInfo both fall back to the default.
		db.addTestingInfo("http://127.0.0.1:4000", "fleet1", "");
		assertEquals("https://maps.taxi.example:443", db.getServerLocation());
		assertEquals("https://maps.taxi.example:443", db.getTestingInfo()[2]);
	}
}
