/*
 * Base for tests that need a fresh Phone and StandInServer per test; the phone is closed before
 * the server stops.
 */
package com.mivitra.taxi.client;

import com.mivitra.standin.Phone;
import com.mivitra.standin.StandInServer;

import org.junit.After;
import org.junit.Before;

/** A test on a new phone with its own stand-in server; both stop after the test. */
public abstract class StandInTest {
	protected StandInServer server;
	protected Phone phone;

	@Before
	public void startServerAndPhone() {
		server = StandInServer.start();
		phone = new Phone();
	}

	@After
	public void stopServer() {
		phone.close();
		server.stop();
	}
}
