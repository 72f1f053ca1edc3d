// The start launcher, not a test of the app: it runs the app from the manifest's launcher screen
// under Robolectric against the stand-in server, doing the phone's part and no more. Run it with
//   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.seconds=60]
// Each screen that comes to the front is printed (its class and the texts it shows) and saved as
// a PNG under target/screens. A scripted user goes as far as typing the sign-in code the server
// texts; after that the app is left to itself until the time is up.
package com.mivitra.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.feature.intro.IntroActivity;
import com.mivitra.taxi.client.feature.signin.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private static final String NUMBER = "2025550199";

	@Test
	public void start() throws Exception {
		long end = System.currentTimeMillis() + Long.getLong("start.seconds", 60) * 1000;
		File dir = new File(System.getProperty("build.dir", "target"), "screens");
		dir.mkdirs();
		StandInServer server = StandInServer.start(4000);
		try {
			Phone phone = new Phone().pointAt(server);
			phone.launch();
			Activity shown = null;
			int count = 0;
			while (System.currentTimeMillis() < end) {
				if (phone.front() != null && phone.front() != shown) {
					shown = phone.front();
					pause(phone, 1000);
					File png = new File(dir, String.format("%02d-%s.png", ++count, shown.getClass().getSimpleName()));
					show(shown, png);
					play(phone, server, shown);
				}
				Activity last = shown;
				phone.waitUntil(() -> phone.front() != last || System.currentTimeMillis() >= end,
						Math.max(0, end - System.currentTimeMillis()) + 1000);
			}
		} finally {
			server.stop();
		}
	}

	/** The scripted user: skips the intro and signs in with the code the server texts. */
	private static void play(Phone phone, StandInServer server, Activity screen) {
		if (screen instanceof IntroActivity) {
			screen.findViewById(R.id.btnSkipIntro).performClick();
		} else if (screen instanceof SignInActivity && server.lastVerificationCode(NUMBER) == null) {
			((TextView) screen.findViewById(R.id.phone)).setText(NUMBER);
			screen.findViewById(R.id.llCheckbox).performClick();
			phone.step();
			screen.findViewById(R.id.btn_send).performClick();
			phone.step();
			Dialog dialog = ShadowDialog.getLatestDialog();
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			phone.waitUntil(() -> server.lastVerificationCode(NUMBER) != null
					&& screen.findViewById(R.id.edtVerifyCode).isShown(), 10000);
			((TextView) screen.findViewById(R.id.edtVerifyCode)).setText(server.lastVerificationCode(NUMBER));
		}
		phone.step();
	}

	/** Lets the app run in real time for a while, with nothing to wait for. */
	private static void pause(Phone phone, long millis) {
		long until = System.currentTimeMillis() + millis;
		phone.waitUntil(() -> System.currentTimeMillis() >= until, millis + 1000);
	}

	/** Prints the screen's class and shown texts (and a dialog over it), and saves it as a PNG. */
	private static void show(Activity screen, File png) throws Exception {
		View root = screen.getWindow().getDecorView();
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			texts.add("dialog:");
			collect(dialog.getWindow().getDecorView(), texts);
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[screen] " + screen.getClass().getName() + "  " + texts + "  -> " + png);
	}

	private static void collect(View view, List<String> texts) {
		if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
				&& ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
