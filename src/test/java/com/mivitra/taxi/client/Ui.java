/*
 * Static helpers that drive the app through Robolectric: reading the front dialog and the latest
 * toast, typing and clicking by view id, and the sign-in, profile and drawer flows that tests
 * build on. Each helper that clicks steps the phone afterwards, so the click's effects run before
 * the caller looks. The flows mostly wait on what the phone shows rather than on fixed delays.
 */
package com.mivitra.taxi.client;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivitra.standin.Phone;
import com.mivitra.standin.StandInServer;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.menu.MenuAdapter;
import com.mivitra.taxi.client.core.service.QUpListener;
import com.mivitra.taxi.client.feature.launch.SplashActivity;
import com.mivitra.taxi.client.feature.profile.ProfileEditActivity;
import com.mivitra.taxi.client.feature.signin.SignInActivity;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** What a user sees and touches: dialogs, toasts, and the sign-in that most jobs begin with. */
public final class Ui {
	private Ui() {
	}

	/** The dialog shown last, if it is still showing. */
	public static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when the latest dialog is not an AlertDialog or has been dismissed, which the
		// callers below turn into a "no dialog showing" failure.
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	public static String dialogText() {
		AlertDialog dialog = dialog();
		assertNotNull("no dialog showing", dialog);
		TextView message = dialog.findViewById(android.R.id.message);
		// Null when the dialog has no standard message view, as with a custom layout.
		return message == null ? null : message.getText().toString();
	}

	/** The text of the app's own message dialogs (Messages' dialog_custom view). */
	public static String customDialogText() {
		AlertDialog dialog = dialog();
		assertNotNull("no dialog showing", dialog);
		return ((TextView) dialog.findViewById(R.id.tv_content_mess)).getText().toString();
	}

	/** Presses a button of the dialog in front (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
	public static void press(Phone phone, int which) {
		AlertDialog dialog = dialog();
		assertNotNull("no dialog showing", dialog);
		// The step lets the button's handler, and anything it posts, run before the caller checks.
		dialog.getButton(which).performClick();
		phone.step();
	}

	public static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			// Null when no toast has been shown.
			return null;
		}
		if (toast.getView() != null) {
			TextView text = toast.getView().findViewById(android.R.id.message);
			// Robolectric keeps setText's text on the toast, not in a custom view
			if (text.length() > 0) {
				return text.getText().toString();
			}
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Whether a toast with this text has been shown. Unlike the latest toast, it stays true when
	 * another toast follows, such as the one of a request that timed out.
	 */
	public static boolean toasted(String text) {
		return ShadowToast.showedToast(text);
	}

	/** Whether the whole view is within the window, not cut off by its edges. */
	public static boolean wholeInSight(View view) {
		Rect shown = new Rect();
		// False when no part of the view is visible. Only height is compared, so a view cut off at
		// its left or right edge still counts as whole.
		return view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight();
	}

	/**
	 * Sets the text directly, without key events; the id must name a TextView inside root.
	 */
	public static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	public static void click(Phone phone, View root, int id) {
		View view = root.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
		phone.step();
	}

	/**
	 * Signs in as a new user from the app's start, reading the code the server texts, and returns the
	 * screen that follows (profile completion on a first sign-in).
	 */
	public static void signIn(Phone phone, StandInServer server, String number) {
		phone.pointAt(server);
		// IS_SKIP is written to the default preferences file and committed synchronously before
		// the app launches.
		phone.app().getSharedPreferences(phone.app().getPackageName() + "_preferences", 0).edit()
				.putBoolean("IS_SKIP", true).commit();
		phone.launch();
		// Three seconds of idling let the start-up screens run before the wait for the sign-in
		// screen.
		phone.idle(3000);
		SignInActivity signIn = phone.waitFor(SignInActivity.class, 5000);
		type(signIn.getWindow().getDecorView(), R.id.phone, number);
		click(phone, signIn.getWindow().getDecorView(), R.id.llCheckbox);
		click(phone, signIn.getWindow().getDecorView(), R.id.btn_send);
		// Accepts the dialog that follows the send button.
		press(phone, DialogInterface.BUTTON_POSITIVE);
		// Waits for both the code issued by the server and the code field on screen, up to 30
		// seconds.
		phone.waitUntil(() -> server.lastVerificationCode(number) != null
				&& signIn.findViewById(R.id.edtVerifyCode).isShown(), 30000);
		// No button is pressed after the code; the wait below relies on the screen moving on once
		// the code is entered.
		type(signIn.getWindow().getDecorView(), R.id.edtVerifyCode, server.lastVerificationCode(number));
		// Done when neither sign-in nor splash is in front; after a first sign-in completeProfile
		// expects the profile screen there.
		phone.waitUntil(() -> !(phone.front() instanceof SignInActivity) && !(phone.front() instanceof SplashActivity), 30000);
	}

	/**
	 * Signs a new user in, completes the profile as a first sign-in asks, and returns the main screen
	 * (grant the location permission first, or the booking screen's permission request comes in front).
	 */
	public static QUpMainActivity signInToMain(Phone phone, StandInServer server, String number) {
		signIn(phone, server, number);
		completeProfile(phone);
		QUpMainActivity main = phone.waitFor(QUpMainActivity.class, 30000);
		// One more step lets the main screen's queued start-up work run before it is returned.
		phone.step();
		return main;
	}

	/** Fills in and saves the profile that follows a first sign-in. */
	public static void completeProfile(Phone phone) {
		ProfileEditActivity profile = phone.waitFor(ProfileEditActivity.class, 5000);
		// A dialog over the profile screen, if any, is accepted before the fields are filled in.
		if (dialog() != null) {
			press(phone, DialogInterface.BUTTON_POSITIVE);
		}
		View root = profile.getWindow().getDecorView();
		type(root, R.id.tvFirstName, "Ada");
		type(root, R.id.tvLastName, "Lovelace");
		type(root, R.id.tvEmailProfile, "ada@example.com");
		// Saves through the action bar menu item, then waits until the profile screen leaves the
		// front.
		shadowOf(profile).clickMenuItem(R.id.actionSave);
		phone.waitUntil(() -> !(phone.front() instanceof ProfileEditActivity), 30000);
	}

	/** Opens the drawer entry with that id (MenuItem id) and returns the fragment it shows. */
	public static Fragment drawer(QUpMainActivity main, int id) {
		ListView drawer = main.findViewById(R.id.left_drawer);
		int position = ((MenuAdapter) drawer.getAdapter()).getPositionById(id);
		drawer.performItemClick(drawer.getChildAt(position), position, position);
		// Idling the main looper commits the fragment transaction before the lookup below.
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The main screen's fragment saved and made again from its state as fresh, as on a rotation. */
	public static <T extends Fragment> T restore(QUpMainActivity main, Fragment saved, T fresh) {
		FragmentManager fragments = main.getSupportFragmentManager();
		// Arguments are copied separately. The saved state taken next needs saved to still be
		// added to this manager, or the call throws.
		fresh.setArguments(saved.getArguments());
		fresh.setInitialSavedState(fragments.saveFragmentInstanceState(saved));
		// commitNow replaces synchronously, so fresh is restored by the time it is returned.
		fragments.beginTransaction().replace(R.id.content_frame, fresh).commitNow();
		return fresh;
	}

	/** Sends a request through the app's service, as a screen does, and returns the server's reply. */
	public static JSONObject ask(Phone phone, JSONObject request, String action) {
		// An AtomicReference, because the reply may be set on another thread.
		AtomicReference<Object> reply = new AtomicReference<>();
		phone.service().callSocket(request, action, new QUpListener() {
			@Override
			public void onSocketResponse(String event, Object response) {
				reply.set(response);
			}

			@Override
			public void onRequestNetworkError() {
				// A network error stores a String, so the cast at the end throws
				// ClassCastException and fails the test.
				reply.set("network error");
			}
		});
		phone.waitUntil(() -> reply.get() != null, 30000);
		return (JSONObject) reply.get();
	}
}
