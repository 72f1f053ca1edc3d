package com.mivitra.taxi.client;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivitra.standin.Phone;
import com.mivitra.standin.StandInServer;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.feature.launch.SplashActivity;
import com.mivitra.taxi.client.feature.signin.SignInActivity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What a user sees and touches: dialogs, toasts, and the sign-in that most jobs begin with. */
public final class Ui {
	private Ui() {
	}

	/** The dialog shown last, if it is still showing. */
	public static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	public static String dialogText() {
		AlertDialog dialog = dialog();
		assertNotNull("no dialog showing", dialog);
		TextView message = dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** Presses a button of the dialog in front (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
	public static void press(Phone phone, int which) {
		AlertDialog dialog = dialog();
		assertNotNull("no dialog showing", dialog);
		dialog.getButton(which).performClick();
		phone.step();
	}

	public static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		if (toast.getView() != null) {
			TextView text = toast.getView().findViewById(android.R.id.message);
			return text.getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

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
		phone.app().getSharedPreferences(phone.app().getPackageName() + "_preferences", 0).edit()
				.putBoolean("IS_SKIP", true).commit();
		phone.launch();
		phone.idle(3000);
		SignInActivity signIn = phone.waitFor(SignInActivity.class, 5000);
		type(signIn.getWindow().getDecorView(), R.id.phone, number);
		click(phone, signIn.getWindow().getDecorView(), R.id.llCheckbox);
		click(phone, signIn.getWindow().getDecorView(), R.id.btn_send);
		press(phone, DialogInterface.BUTTON_POSITIVE);
		phone.waitUntil(() -> server.lastVerificationCode(number) != null
				&& signIn.findViewById(R.id.edtVerifyCode).isShown(), 10000);
		type(signIn.getWindow().getDecorView(), R.id.edtVerifyCode, server.lastVerificationCode(number));
		phone.waitUntil(() -> !(phone.front() instanceof SignInActivity) && !(phone.front() instanceof SplashActivity), 10000);
	}
}
