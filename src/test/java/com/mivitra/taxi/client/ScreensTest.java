/*
 * Smoke tests that launch every app activity listed in the manifest with one shared set of extras,
 * and click through every drawer entry of the main screen. Both start from a signed-in phone. The
 * first test records each screen's simple class name, prefixed with closed when the screen
 * finished itself, and compares the list in manifest order.
 */
package com.mivitra.taxi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.google.gson.Gson;
import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.database.BookDB;
import com.mivitra.taxi.client.core.database.ReceiptDB;
import com.mivitra.taxi.client.core.menu.MenuAdapter;
import com.mivitra.taxi.client.core.model.Receipt;
import com.mivitra.taxi.client.core.model.book.Book;
import com.mivitra.taxi.client.feature.location.SearchLocationActivity;
import com.mivitra.taxi.client.feature.profile.ProfileEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** Every screen of the manifest and every drawer entry opens without a missing view or resource. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends StandInTest {
	@Before
	public void setUp() {
		// Granted before sign-in so no screen stops for the location permission request.
		shadowOf(phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Ui.signIn(phone, server, "2025550100");
	}

	@Test
	public void everyActivityOfTheManifestOpens() throws Exception {
		// The book and receipt are stored so screens opened with book or bookId 1001 find them.
		Book book = new Book("1001");
		book.setStatus(1);
		book.setDriverFirstName("Ana");
		book.setPickUpTime("2026-12-15T18:00:00.000Z");
		book.setPickup(new Gson().fromJson("{address:'1 Main St',geo:[-73.98,40.75],timezone:'America/New_York'}",
				BookingLocation.class));
		BookDB.getInstance(phone.app()).addBook(book);
		Receipt receipt = new Receipt();
		receipt.setBookId("1001");
		receipt.setPaidBy("Cash");
		receipt.setCurrencyISO("USD");
		receipt.setCurrencyISOCharged("USD");
		ReceiptDB.getInstance(phone.app()).addReceipt(receipt);
		// A real 40 by 30 PNG in the cache directory backs the intent's data URI.
		File image = new File(phone.app().getCacheDir(), "avatar.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// One intent carries every extra any screen reads, and each launch gets its own copy, so
		// one screen's changes don't reach the next.
		Intent extras = new Intent().putExtra("book", "1001").putExtra("bookId", "1001").putExtra("receipt", receipt)
				.putExtra(ProfileEditActivity.FROM, "").putExtra(ProfileEditActivity.FULL_NAME, "Ada Lovelace")
				.putExtra("searchType", SearchLocationActivity.SearchType.from)
				.putExtra("requirements", EnumSet.allOf(Class.forName(
						"com.mivitra.taxi.library.app.SystemRequirements$Requirement").asSubclass(Enum.class)))
				.setData(Uri.fromFile(image));
		// Read from the package manager, so an activity added to the manifest is launched too and
		// must then appear in the expected list.
		ActivityInfo[] activities = phone.app().getPackageManager()
				.getPackageInfo(phone.app().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		List<String> opened = new ArrayList<>();
		for (ActivityInfo info : activities) {
			if (info.name.startsWith("com.mivitra.")) {
				Activity screen = phone.launch(Class.forName(info.name).asSubclass(Activity.class), new Intent(extras));
				// The step runs each screen's queued start-up work, so isFinishing reflects a
				// screen that closed itself.
				phone.step();
				opened.add((screen.isFinishing() ? "closed " : "") + screen.getClass().getSimpleName());
			}
		}
		// The splash gives way to the screen already running; the others stay open.
		assertEquals("[closed SplashActivity, IntroActivity, FleetCodeActivity, SignInActivity, QUpMainActivity, "
				+ "SearchLocationActivity, MyBookDetailActivity, MessagesActivity, CardEditActivity, ProfileEditActivity, "
				+ "ReceiptDetailActivity, PaymentCompletedActivity, TermOfUseActivity, UpdateActivity, CropActivity, "
				+ "Activity]", opened.toString());
	}

	@Test
	public void everyDrawerEntryOpensItsScreen() {
		// setUp left the phone on the profile screen that follows a first sign-in.
		Ui.completeProfile(phone);
		QUpMainActivity main = phone.waitFor(QUpMainActivity.class, 10000);
		ListView drawer = main.findViewById(R.id.left_drawer);
		MenuAdapter menu = (MenuAdapter) drawer.getAdapter();
		// Indexed by menu id, not by drawer position.
		String[] screens = {"ProfileFragment", "CardManagerFragment", "NewBookFragment", "MyBookActivity",
				"ReceiptFragment", "ReferFragment", "InboxFragment", "AboutFragment"};
		// Each id is turned into its drawer position, which differs from the id.
		for (int id : new int[]{0, 1, 3, 4, 5, 6, 7, 2}) {
			int position = menu.getPositionById(id);
			drawer.performItemClick(drawer.getChildAt(position), position, position);
			// a user reads the screen while its requests are answered
			long read = System.currentTimeMillis() + 1500;
			phone.waitUntil(() -> System.currentTimeMillis() > read, 5000);
			Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
			assertEquals(screens[id], shown.getClass().getSimpleName());
			assertTrue(shown.isResumed());
		}
	}
}
