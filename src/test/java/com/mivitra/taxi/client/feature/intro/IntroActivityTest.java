/*
 * Launches the app fresh, waits past the splash into IntroActivity and drives its ViewPager
 * through its seven pages. Back is hidden on page 0. Next moves forward and becomes Finish on page
 * 6, where Skip is hidden. Finish stores IS_SKIP as true in default shared preferences before
 * SignInActivity opens. The second test checks that automatic paging still runs after a pause and
 * resume.
 */
package com.mivitra.taxi.client.feature.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.mivitra.standin.Phone;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.feature.signin.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.test.platform.app.InstrumentationRegistry;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	@Test
	public void pagesGoForwardAndBackAndFinishIntoSignIn() {
		Phone phone = new Phone();
		phone.launch();
		// The launch starts at the splash; idling 3 s lets it move on to the intro.
		phone.idle(3000);
		IntroActivity intro = phone.waitFor(IntroActivity.class, 5000);
		View root = intro.getWindow().getDecorView();
		ViewPager pager = intro.findViewById(R.id.pagerIntro);
		assertFalse(intro.findViewById(R.id.btnBackIntro).isShown());

		Ui.click(phone, root, R.id.btnNextIntro);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(intro.findViewById(R.id.btnBackIntro).isShown());
		Ui.click(phone, root, R.id.btnBackIntro);
		assertEquals(0, pager.getCurrentItem());

		// Six Next presses from page 0 reach page 6, the last page.
		for (int page = 1; page <= 6; page++) {
			Ui.click(phone, root, R.id.btnNextIntro);
		}
		assertEquals(6, pager.getCurrentItem());
		assertEquals(phone.app().getString(R.string.finish),
				((TextView) intro.findViewById(R.id.btnNextIntro)).getText().toString());
		assertFalse(intro.findViewById(R.id.btnSkipIntro).isShown());
		// IS_SKIP is still false on the last page; only pressing Finish sets it.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(phone.app()).getBoolean("IS_SKIP", false));

		Ui.click(phone, root, R.id.btnNextIntro);
		phone.waitFor(SignInActivity.class, 5000);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(phone.app()).getBoolean("IS_SKIP", false));
	}

	/** The pages go on by themselves after the screen was turned off and on again. */
	@Test
	public void pagesAdvanceByThemselvesAfterTheScreenWakes() {
		Phone phone = new Phone();
		phone.launch();
		phone.idle(3000);
		IntroActivity intro = phone.waitFor(IntroActivity.class, 5000);
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// Pause then resume, as when the screen goes off and on. The pager must reach page 1 on
		// its own within 16 s, so automatic paging has to be running again after the resume.
		instrumentation.callActivityOnPause(intro);
		instrumentation.callActivityOnResume(intro);
		ViewPager pager = intro.findViewById(R.id.pagerIntro);
		phone.waitUntil(() -> pager.getCurrentItem() == 1, 16000);
		phone.close();
	}
}
