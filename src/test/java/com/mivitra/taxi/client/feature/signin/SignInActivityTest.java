package com.mivitra.taxi.client.feature.signin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivitra.standin.Phone;
import com.mivitra.standin.StandInServer;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.feature.about.TermOfUseActivity;
import com.mivitra.taxi.client.feature.profile.ProfileEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest extends StandInTest {
	@Before
	public void setUp() {
		// Granted before every test, so location is not among the permissions the screen still has
		// to request; the first-launch test then expects only the phone-state request.
		shadowOf(phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void newUserSignsInWithTheTextedCode() {
		// Ui.signIn runs the whole flow for the number. Landing on ProfileEditActivity with a
		// stored passenger whose number matches shows that the account was created and saved
		// locally.
		Ui.signIn(phone, server, "2025550123");
		assertTrue(phone.front() instanceof ProfileEditActivity);
		assertNotNull(UserInfoDB.getInstance(phone.app()).getPassengerInfo());
		assertEquals("2025550123", UserInfoDB.getInstance(phone.app()).getPassengerInfo().getPhoneFormat().getNumber());
	}

	@Test
	public void countryIsChosenFromTheSearchedListAndFormatsThePhone() {
		SignInActivity signIn = open(phone.pointAt(server));
		View root = signIn.getWindow().getDecorView();
		Ui.click(phone, root, R.id.tvCountryCode);
		assertTrue(signIn.findViewById(R.id.l4).isShown());
		ListView list = signIn.findViewById(R.id.listCountryView);
		// The full country list must be loaded before filtering, or the single-match count below
		// could pass on a partial list; more than 200 entries counts as loaded.
		phone.waitUntil(() -> list.getCount() > 200, 10000);
		((SearchView) MenuItemCompat.getActionView(signIn.menu.findItem(R.id.actionSearch))).setQuery("kingdom", false);
		phone.step();
		// The query "kingdom" must leave exactly one country. Clicking position 0 returns to panel
		// l1 with +44 as the code.
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		phone.step();
		assertTrue(signIn.findViewById(R.id.l1).isShown());
		assertEquals("+44", text(root, R.id.tvCountryCode));
		Ui.type(root, R.id.phone, "2079460000");
		// The typed digits come back grouped with spaces for the chosen country; trim drops any
		// padding around them.
		assertEquals("20 7946 0000", text(root, R.id.phone).trim());
		// a digit typed in the middle keeps the cursor right after it
		Ui.type(root, R.id.phone, "");
		Ui.type(root, R.id.phone, "207946000");
		EditText phoneEdit = root.findViewById(R.id.phone);
		// The value at points just past the first two digits, so 5 goes in mid-number. After
		// reformatting, the digits before the cursor must still read 2, 0, 5, whatever spaces the
		// formatter added.
		int at = phoneEdit.getText().toString().indexOf("20") + 2;
		phoneEdit.setSelection(at);
		phoneEdit.getText().insert(at, "5");
		assertEquals("205", phoneEdit.getText().subSequence(0, phoneEdit.getSelectionEnd()).toString().replaceAll("\\D", ""));
	}

	/** First launch: it asks for the phone state, and its state saves before the country is known. */
	@Test
	public void firstLaunchAsksForThePhoneStateAndSavesBeforeTheCountryIsKnown() {
		// the country lookup has not finished yet
		List<Runnable> held = new ArrayList<>();
		// Every AsyncTask the screen starts is queued in held and never run, so the country lookup
		// stays pending for the rest of the test.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		SignInActivity signIn = open(phone);
		assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE},
				shadowOf(signIn).getLastRequestedPermission().requestedPermissions);
		Bundle state = new Bundle();
		// Saving state while the lookup is pending must still work and record view 1 as the
		// current one.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(signIn, state);
		assertEquals(1, state.getInt("currentView"));
	}

	@Test
	public void termsAndPrivacyOpenTheirPages() {
		// Both links open the same TermOfUseActivity; only the title and the URL loaded into its
		// WebView tell terms from privacy.
		SignInActivity signIn = open(phone.pointAt(server));
		Ui.click(phone, signIn.getWindow().getDecorView(), R.id.tvTermOfUseSignup);
		TermOfUseActivity terms = phone.waitFor(TermOfUseActivity.class, 5000);
		assertEquals(phone.app().getString(R.string.title_termsOfUse), terms.getTitle().toString());
		assertEquals(phone.app().getString(R.string.link_term),
				shadowOf((WebView) terms.findViewById(R.id.wvTermOfUse)).getLastLoadedUrl());
		// Back returns to sign-in, and the screen is fetched again before the second tap.
		phone.back();
		Ui.click(phone, phone.waitFor(SignInActivity.class, 5000).getWindow().getDecorView(), R.id.tvPrivacy);
		TermOfUseActivity privacy = phone.waitFor(TermOfUseActivity.class, 5000);
		assertEquals(phone.app().getString(R.string.privacy), privacy.getTitle().toString());
		assertEquals(phone.app().getString(R.string.link_privacy),
				shadowOf((WebView) privacy.findViewById(R.id.wvTermOfUse)).getLastLoadedUrl());
	}

	@Test
	public void emptyOrInvalidPhoneAndWrongCodeAreRefused() {
		SignInActivity signIn = open(phone.pointAt(server));
		View root = signIn.getWindow().getDecorView();
		// With the phone field empty, sending brings the fill-phone toast.
		Ui.click(phone, root, R.id.btn_send);
		assertTrue(Ui.toasted(phone.app().getString(R.string.fill_phone)));
		Ui.type(root, R.id.phone, "2025550140");
		// The terms box is still unticked, so a valid number brings the terms dialog instead; the
		// positive press dismisses it.
		Ui.click(phone, root, R.id.btn_send);
		assertEquals(phone.app().getString(R.string.check_tou), Ui.customDialogText());
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);

		Ui.type(root, R.id.phone, "12345");
		// Ticking the checkbox row accepts the terms. The five-digit number then passes the dialog
		// the positive press confirms and is refused with the incorrect-number toast.
		Ui.click(phone, root, R.id.llCheckbox);
		Ui.click(phone, root, R.id.btn_send);
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		String invalid = phone.app().getString(R.string.incorrect_phone_number);
		phone.waitUntil(() -> Ui.toasted(invalid), 10000);

		Ui.type(root, R.id.phone, "2025550140");
		sendAndWaitForCode(signIn, "2025550140");
		String code = server.lastVerificationCode("2025550140");
		// A code different from the issued one is typed: 1111 if the server sent 0000, otherwise
		// 0000. The check must fail and leave the code view l2 shown.
		Ui.type(root, R.id.edtVerifyCode, code.equals("0000") ? "1111" : "0000");
		String wrong = phone.app().getString(R.string.incorrect_verify_code);
		phone.waitUntil(() -> Ui.toasted(wrong), 10000);
		assertTrue(signIn.findViewById(R.id.l2).isShown());
	}

	@Test
	public void serverSwitchBehindThePasscodeIsWhereTheAppSignsIn() {
		SignInActivity signIn = open(phone);
		// A long press on the toolbar opens the passcode dialog. step lets it appear before
		// Ui.dialog() reads it.
		signIn.findViewById(R.id.toolbar).performLongClick();
		phone.step();
		Ui.type(Ui.dialog().getWindow().getDecorView(), R.id.edtPassCode, "1234");
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Ui.toasted(phone.app().getString(R.string.wrong_pass)));

		// The first passcode was refused with wrong_pass; this one is accepted and leads to the
		// server settings dialog.
		signIn.findViewById(R.id.toolbar).performLongClick();
		phone.step();
		Ui.type(Ui.dialog().getWindow().getDecorView(), R.id.edtPassCode, "7620");
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		View dialog = Ui.dialog().getWindow().getDecorView();
		// The dialog takes host and port for the socket server and for the location HTTP server,
		// plus a fleet id. Confirming must store the server URL, fleet id and location URL in that
		// order.
		Ui.type(dialog, R.id.edtServer, "http://127.0.0.1");
		Ui.type(dialog, R.id.edtPort, String.valueOf(server.socketPort()));
		Ui.type(dialog, R.id.edtFleetId, StandInServer.FLEET_ID);
		Ui.type(dialog, R.id.edtServerLocation, "http://127.0.0.1");
		Ui.type(dialog, R.id.edtPortLocation, String.valueOf(server.httpPort()));
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new String[] {server.serverUrl(), StandInServer.FLEET_ID, server.locationUrl()},
				DeviceDB.getInstance(phone.app()).getTestingInfo());

		View root = signIn.getWindow().getDecorView();
		// open(phone) was not pointed at the server, so reaching the profile screen proves sign-in
		// used the addresses just entered.
		Ui.type(root, R.id.phone, "2025550141");
		Ui.click(phone, root, R.id.llCheckbox);
		sendAndWaitForCode(signIn, "2025550141");
		Ui.type(root, R.id.edtVerifyCode, server.lastVerificationCode("2025550141"));
		phone.waitFor(ProfileEditActivity.class, 10000);
	}

	@Test
	public void signingInAgainAfterLogoutOnTheOpenSocketAsksForACode() throws ReflectiveOperationException {
		QUpMainActivity main = Ui.signInToMain(phone, server, "2025550142");
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 8, 8);
		SignInActivity signIn = phone.waitFor(SignInActivity.class, 10000);
		View root = signIn.getWindow().getDecorView();
		// No number is typed: the test relies on the screen still holding the number of the
		// session just ended.
		Ui.click(phone, root, R.id.llCheckbox);
		sendAndWaitForCode(signIn, "2025550142");
		Ui.type(root, R.id.edtVerifyCode, server.lastVerificationCode("2025550142"));
		phone.waitFor(QUpMainActivity.class, 10000);
		// the closed screen's timer thread ends with it
		Field scheduler = SignInActivity.class.getDeclaredField("scheduler");
		scheduler.setAccessible(true);
		assertTrue(((ExecutorService) scheduler.get(signIn)).isShutdown());
	}

	@Test
	public void accountKickedOutByTheServerIsBackAtSignIn() {
		Ui.signIn(phone, server, "2025550143");
		// After the server kicks this number out, the app must return to sign-in and drop the
		// stored passenger.
		server.kickOut("2025550143");
		phone.waitFor(SignInActivity.class, 10000);
		assertNull(UserInfoDB.getInstance(phone.app()).getPassengerInfo());
	}

	/** From the app's start to the sign-in screen, the intro already seen. */
	private SignInActivity open(Phone phone) {
		// Writes IS_SKIP into the default preferences file (package name plus _preferences,
		// private mode 0). commit writes synchronously, so the value is in place before launch.
		phone.app().getSharedPreferences(phone.app().getPackageName() + "_preferences", 0).edit()
				.putBoolean("IS_SKIP", true).commit();
		phone.launch();
		phone.idle(3000);
		return phone.waitFor(SignInActivity.class, 5000);
	}

	/** Sends the typed phone (terms accepted) and waits for the verification code view. */
	private void sendAndWaitForCode(SignInActivity signIn, String number) {
		// The code held before sending is kept so the wait accepts only a newly issued one. It
		// must be present and not the same object as before.
		String before = server.lastVerificationCode(number);
		Ui.click(phone, signIn.getWindow().getDecorView(), R.id.btn_send);
		// Confirms the dialog the send raises. The wait also needs panel l2 shown, so a code that
		// arrives before the view changes is not enough.
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		phone.waitUntil(() -> server.lastVerificationCode(number) != null
				&& server.lastVerificationCode(number) != before && signIn.findViewById(R.id.l2).isShown(), 10000);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
