package com.mivitra.taxi.client.feature.launch;

import static org.junit.Assert.assertTrue;

import com.mivitra.standin.Phone;
import com.mivitra.taxi.client.feature.intro.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void firstRunReachesTheIntro() {
		Phone phone = new Phone();
		assertTrue(phone.launch() instanceof SplashActivity);
		phone.idle(3000);
		phone.waitFor(IntroActivity.class, 5000);
	}
}
