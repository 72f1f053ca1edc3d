package com.mivitra.taxi.client.feature.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.mivitra.standin.Phone;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.image.CropActivity;
import com.mivitra.taxi.client.core.model.user.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileEditActivityTest extends StandInTest {
	private static final String NUMBER = "2025550142";

	@Before
	public void setUp() {
		// Fine location is granted before each test, so screens opened after sign-in find it
		// already allowed.
		shadowOf(phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** Job 8: the first sign-in asks for the profile, again at each start until it is saved, then the app opens. */
	@Test
	public void firstSignInAsksForTheProfileUntilItIsSaved() {
		Ui.signIn(phone, server, NUMBER);
		assertTrue(phone.front() instanceof ProfileEditActivity);
		// a new user has no avatar: the default picture stays
		assertNotNull(((ProfileEditActivity) phone.front()).mAvatarProfile.getDrawable());
		// Backing out without saving and launching again checks that the profile screen comes
		// back; idle lets the start sequence run before the wait.
		phone.back();
		phone.launch();
		phone.idle(3000);
		ProfileEditActivity edit = phone.waitFor(ProfileEditActivity.class, 10000);
		// On the second start a dialog asks for the profile, with the app's name in its text.
		assertEquals(phone.app().getString(R.string.confirm_edit_profile, phone.app().getString(R.string.app_name)),
				Ui.dialogText());
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		fill(edit, "Ada", "Lovelace", "ada@example.com");
		// The tip is typed with a percent sign but stored as the number 15.
		Ui.type(edit.getWindow().getDecorView(), R.id.tvTipDefault, "15%");
		shadowOf(edit).clickMenuItem(R.id.actionSave);
		phone.waitFor(QUpMainActivity.class, 10000);
		UserInfo saved = UserInfoDB.getInstance(phone.app()).getPassengerInfo();
		assertEquals("Ada Lovelace ada@example.com 15", saved.getFirstName() + " " + saved.getLastName() + " "
				+ saved.getEmail() + " " + saved.getTips());
		assertTrue(saved.isEditedProfile());
	}

	/** An empty name or an empty or malformed email is refused before anything is sent. */
	@Test
	public void refusesAnEmptyNameOrABadEmail() {
		Ui.signIn(phone, server, NUMBER);
		ProfileEditActivity edit = phone.waitFor(ProfileEditActivity.class, 5000);
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		// Each case spoils one field; the fourth column is the resource id of the expected toast.
		Object[][] refusals = {
				{"", "Lovelace", "ada@example.com", R.string.null_first_name},
				{"Ada", "", "ada@example.com", R.string.null_last_name},
				{"Ada", "Lovelace", " ", R.string.null_email},
				{"Ada", "Lovelace", "ada@example", R.string.invalidate_email}};
		for (Object[] refusal : refusals) {
			fill(edit, (String) refusal[0], (String) refusal[1], (String) refusal[2]);
			shadowOf(edit).clickMenuItem(R.id.actionSave);
			// Half a second of idling gives any toast or screen change time to happen before the
			// checks.
			phone.idle(500);
			assertTrue(Ui.toasted(phone.app().getString((Integer) refusal[3])));
			assertSame(edit, phone.front());
		}
		// None of the refused saves marked the profile as edited.
		assertFalse(UserInfoDB.getInstance(phone.app()).getPassengerInfo().isEditedProfile());
		// a tip too long for a number is capped as any tip above 100
		fill(edit, "Ada", "Lovelace", "ada@example.com");
		// Thirteen digits do not fit an int, yet the saved tip is still 100.
		Ui.type(edit.getWindow().getDecorView(), R.id.tvTipDefault, "1000000000000");
		shadowOf(edit).clickMenuItem(R.id.actionSave);
		phone.waitFor(QUpMainActivity.class, 10000);
		assertEquals(100, UserInfoDB.getInstance(phone.app()).getPassengerInfo().getTips());
	}

	/**
	 * The camera opens only where its photo can be kept, and its photo is cropped even when the
	 * screen was recreated while the camera was in front.
	 */
	@Test
	public void cameraPhotoIsCroppedEvenAfterTheScreenIsRecreated() throws IOException {
		Ui.signIn(phone, server, NUMBER);
		ProfileEditActivity edit = phone.waitFor(ProfileEditActivity.class, 5000);
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		// the camera folder cannot be made: a broken link holds its name
		Path folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").toPath();
		Files.createSymbolicLink(folder, Paths.get("gone"));
		takePhoto(edit);
		// The screen asks for camera permission first, then storage, before it will start the
		// camera.
		allow(edit, Manifest.permission.CAMERA);
		allow(edit, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With nowhere to keep the photo, no capture intent is recorded and the profile screen
		// stays in front.
		assertFalse(phone.externals().stream().anyMatch(e -> MediaStore.ACTION_IMAGE_CAPTURE.equals(e.intent.getAction())));
		assertSame(edit, phone.front());

		// Without the link the folder can be created, so the capture now starts.
		Files.delete(folder);
		takePhoto(edit);
		Phone.External camera = phone.externals().stream()
				.filter(e -> MediaStore.ACTION_IMAGE_CAPTURE.equals(e.intent.getAction())).findFirst().get();
		// EXTRA_OUTPUT is where the camera is told to write; the crop later has to receive this
		// same Uri.
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bundle state = new Bundle();
		// Saving state and building a new activity from it mimics the system recreating the screen
		// while the camera is in front.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(edit, state);
		ActivityController<ProfileEditActivity> recreated =
				Robolectric.buildActivity(ProfileEditActivity.class, edit.getIntent()).setup(state);
		// The camera result goes to the recreated activity, which knows the photo's Uri only from
		// the saved bundle.
		shadowOf(recreated.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Intent crop = shadowOf(recreated.get()).getNextStartedActivityForResult().intent;
		recreated.pause().stop().destroy();
		assertEquals(CropActivity.class.getName() + " " + photo, crop.getComponent().getClassName() + " " + crop.getData());
	}

	private void takePhoto(ProfileEditActivity edit) {
		Ui.click(phone, edit.getWindow().getDecorView(), R.id.imAvatarProfile);
		ListView sources = Ui.dialog().getListView();
		// Row 0 of the source dialog is the camera; the gallery test picks row 1.
		sources.performItemClick(sources.getChildAt(0), 0, 0);
		phone.step();
	}

	/** Job 39: a picture from the gallery is cropped, sent with the profile, and shown from the server. */
	@Test
	public void changesTheAvatarFromTheGallery() throws IOException {
		QUpMainActivity main = Ui.signInToMain(phone, server, NUMBER);
		ProfileFragment profile = (ProfileFragment) Ui.drawer(main, 0);
		shadowOf(main).clickMenuItem(R.id.actionEdit);
		ProfileEditActivity edit = phone.waitFor(ProfileEditActivity.class, 5000);
		Ui.click(phone, edit.getWindow().getDecorView(), R.id.imAvatarProfile);
		ListView sources = Ui.dialog().getListView();
		sources.performItemClick(sources.getChildAt(1), 1, 1);
		phone.step();
		// The gallery path asks for the same two permissions before it shows the chooser.
		allow(edit, Manifest.permission.CAMERA);
		allow(edit, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Phone.External chooser = phone.externals().stream()
				.filter(e -> Intent.ACTION_CHOOSER.equals(e.intent.getAction())).findFirst().get();
		// The chooser wraps the actual pick intent in EXTRA_INTENT.
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK + " image/*", pick.getAction() + " " + pick.getType());
		// Answering with a 300 by 200 picture file makes the screen open CropActivity on it.
		phone.answer(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(300, 200))));
		CropActivity crop = phone.waitFor(CropActivity.class, 5000);
		Ui.click(phone, crop.getWindow().getDecorView(), R.id.btnCropDone);
		assertSame(edit, phone.front());
		// After cropping, the avatar is 96 pixels wide whatever the picked size.
		assertEquals(96, bitmapOf(edit.mAvatarProfile).getWidth());
		shadowOf(edit).clickMenuItem(R.id.actionSave);
		// Saving sends the avatar; the profile fragment hides its progress view once the server's
		// picture is shown.
		phone.waitUntil(() -> phone.front() == main && profile.mProgressAvatar.getVisibility() == View.GONE, 10000);
		// The local database keeps the server's avatar path, which starts with "avatar/".
		assertTrue(UserInfoDB.getInstance(phone.app()).getAvatar().startsWith("avatar/"));
		Bitmap shown = bitmapOf(profile.mAvatarProfile);
		assertEquals(96, shown.getWidth());
		assertEquals(96, shown.getHeight());
	}

	private void fill(Activity screen, String firstName, String lastName, String email) {
		View root = screen.getWindow().getDecorView();
		Ui.type(root, R.id.tvFirstName, firstName);
		Ui.type(root, R.id.tvLastName, lastName);
		Ui.type(root, R.id.tvEmailProfile, email);
	}

	/** The user grants the permission the screen asks for. */
	private void allow(Activity screen, String permission) {
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(permission, request.requestedPermissions[0]);
		shadowOf(phone.app()).grantPermissions(permission);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
		phone.step();
	}

	private File picture(int width, int height) throws IOException {
		// A solid-colour JPEG of the given size, written to the app's cache folder as the file the
		// gallery hands back.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		File file = new File(phone.app().getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	private static Bitmap bitmapOf(ImageView view) {
		// The cast holds only while the view shows a BitmapDrawable, as the avatar does after
		// cropping or loading.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}
}
