package com.mivitra.taxi.client.feature.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mivitra.standin.Phone;
import com.mivitra.standin.StandInServer;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.feature.profile.ProfileEditActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
	private StandInServer server;
	private Phone phone;

	@Before
	public void setUp() {
		server = StandInServer.start();
		phone = new Phone();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void newUserSignsInWithTheTextedCode() {
		Ui.signIn(phone, server, "2025550123");
		assertTrue(phone.front() instanceof ProfileEditActivity);
		assertNotNull(UserInfoDB.getInstance(phone.app()).getPassengerInfo());
		assertEquals("2025550123", UserInfoDB.getInstance(phone.app()).getPassengerInfo().getPhoneFormat().getNumber());
	}
}
