/*
 * Screen for editing the passenger profile: email, first and last name, default tip and avatar.
 * onCreate fills the form from intent extras and loads the current avatar with Picasso. Tapping
 * the avatar opens a camera-or-gallery dialog, and launchImagePicker asks for the camera and then
 * the storage permission one at a time, holding the choice in pendingImageSource until a grant
 * relaunches it. A camera or gallery result goes to CropActivity, and the cropped bytes are shown
 * and kept as Base64 in avatarBase64. Save validates the form, sends an "editProfile" socket
 * request, and the reply is stored in UserInfoDB before the screen closes. capturedImageUri and
 * pendingImageSource go into the saved state so results still reach a recreated activity.
 */
package com.mivitra.taxi.client.feature.profile;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgActivity;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.control.RoundedImageView;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.database.FleetInfoDB;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.image.CropActivity;
import com.mivitra.taxi.client.core.model.user.UserInfo;
import com.mivitra.taxi.client.core.util.Base64;
import com.mivitra.taxi.client.core.util.EmailValidator;
import com.mivitra.taxi.client.core.util.Messages;
import com.mivitra.taxi.client.core.util.ServiceUtils;
import com.mivitra.taxi.library.util.Log;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditActivity extends PsgActivity {

    @Inject
    Picasso picasso;
    @Inject
    ActionBar actionBar;

    /**
     * Intent extra keys read in onCreate; callers send "---" as the name placeholder, which the
     * form shows as blank.
     */
    public static final String EMAIL = "email";
    public static final String FIRST_NAME = "fn";
    public static final String LAST_NAME = "ln";
    public static final String TIP = "tip";
    public static final String URL = "url";
    /**
     * When this extra equals "FROM_SIGNIN", the screen runs the post-sign-in flow: the up button
     * is hidden, the stored tip is prefilled, and after saving the main screen opens.
     */
    public static final String FROM = "from";
    public static final String FULL_NAME = "fullN";

    @InjectView(R.id.imAvatarProfile)
    RoundedImageView mAvatarProfile;
    @InjectView(R.id.tvEmailProfile)
    EditText mEditTextEmail;
    @InjectView(R.id.tvFirstName)
    EditText mEditTextFirstName;
    @InjectView(R.id.tvLastName)
    EditText mEditTextLastName;
    @InjectView(R.id.tvTipDefault)
    EditText mEditTextTip;
    @InjectView(R.id.tvFullName)
    TextView tvFullName;
    @InjectView(R.id.progressAvatar)
    View mProgressAvatar;

    private Uri capturedImageUri;

    /**
     * Permission request codes are kept apart from the activity request codes 3, 4 and 5, so the
     * two callbacks never confuse them.
     */
    private final int cameraPermissionRequestCode = 102;
    private final int storagePermissionRequestCode = 103;

    /**
     * The capture and pick codes also act as the image source value passed to launchImagePicker,
     * so one number both picks the branch and routes the result.
     */
    private final int captureImageRequestCode = 3;
    private final int cropResultRequestCode = 4;
    private final int pickImageRequestCode = 5;

    /**
     * Stays empty until a crop result arrives, and it is sent with every profile update.
     */
    private String avatarBase64 = "";
    private String origin;
    /**
     * -1 means no image source is waiting on a permission reply.
     */
    private int pendingImageSource = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            capturedImageUri = savedInstanceState.getParcelable("capturedImageUri");
            pendingImageSource = savedInstanceState.getInt("pendingImageSource", -1);
        }
        // Runs before the intent is read, because it hides the phone row and enables the fields
        // that are then filled.
        enableEditing();
        // get data
        Intent intent = getIntent();

        if (intent != null) {
            origin = intent.getStringExtra(FROM);
            // An email is set only when the extra is non-empty; the cursor is moved to the end of
            // each filled field.
            if (!TextUtils.isEmpty(intent.getStringExtra(EMAIL))) {
                mEditTextEmail.setText(intent.getStringExtra(EMAIL));
                mEditTextEmail.setSelection(mEditTextEmail.getText().length());
            }

            // When the fleet has tips off, the tip row is hidden and its field stays empty, which
            // submitProfile turns into a tip of 0 unless the sign-in branch below has prefilled
            // it.
            if (FleetInfoDB.getInstance(this).isTipActive()) {
                mEditTextTip.setText(intent.getStringExtra(TIP));
                mEditTextTip.setSelection(mEditTextTip.getText().length());
            } else {
                findById(R.id.llTipDefault).setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(intent.getStringExtra(LAST_NAME)) && intent.getStringExtra(LAST_NAME).equals("---")) {
                mEditTextLastName.setText("");
            } else {
                mEditTextLastName.setText(intent.getStringExtra(LAST_NAME));
                mEditTextLastName.setSelection(mEditTextLastName.getText().length());
            }

            if (!TextUtils.isEmpty(intent.getStringExtra(FIRST_NAME)) && intent.getStringExtra(FIRST_NAME).equals("---")) {
                mEditTextFirstName.setText("");
            } else {
                mEditTextFirstName.setText(intent.getStringExtra(FIRST_NAME));
                mEditTextFirstName.setSelection(mEditTextFirstName.getText().length());
            }

            // "--- ---" is the full name made of two placeholders, shown as blank.
            if (intent.getStringExtra(FULL_NAME).equals("--- ---")) {
                tvFullName.setText("");
            } else {
                tvFullName.setText(intent.getStringExtra(FULL_NAME));
            }

            // The avatar spinner is hidden whether the image loads or fails.
            Callback callback = new Callback() {

                @Override
                public void onSuccess() {
                    mProgressAvatar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    mProgressAvatar.setVisibility(View.GONE);
                }
            };

            // The full avatar address is the device's base image URL followed by the relative path
            // from the URL extra; NO_CACHE makes Picasso skip its disk cache so a newly uploaded
            // avatar is shown.
            String avatarUrl = DeviceDB.getInstance(this).getImageUrl() + intent.getStringExtra(URL);
            if (!TextUtils.isEmpty(intent.getStringExtra(URL)))
                picasso.load(avatarUrl)
                        .noFade()
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(mAvatarProfile, callback);
            else {
                mProgressAvatar.setVisibility(View.GONE);
            }
        }

        if (origin.equals("FROM_SIGNIN")) {
            //set default tip by client
            mEditTextTip.setText(String.format(Locale.US, "%d%%", UserInfoDB.getInstance(this).getTip()));
            // The up button is hidden so that a user who has just signed in cannot leave the form
            // from the action bar.
            actionBar.setDisplayHomeAsUpEnabled(false);
            Messages.showMessage(ProfileEditActivity.this,
                    String.format(getString(R.string.confirm_edit_profile),
                            getString(R.string.app_name)));
        } else {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The Facebook SDK is initialized before activateApp, which depends on it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Kept so that a result arriving in a recreated activity still finds them.
        outState.putParcelable("capturedImageUri", capturedImageUri);
        outState.putInt("pendingImageSource", pendingImageSource);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.profile_edit_activity;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e(tag, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    private void enableEditing() {
        findById(R.id.llPhoneProfile).setVisibility(View.GONE);
        mEditTextEmail.setEnabled(true);
        mEditTextLastName.setEnabled(true);
        mEditTextFirstName.setEnabled(true);
        mAvatarProfile.setClickable(true);
        mEditTextTip.setEnabled(true);
    }


    @OnClick(R.id.imAvatarProfile)
    public void onAvatarClick() {
        Messages.getBuilder(this)
                .setItems(R.array.edit_avatar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Item 0 of the dialog opens the camera, and every other item opens the
                        // gallery.
                        launchImagePicker(which == 0 ? captureImageRequestCode : pickImageRequestCode);
                    }
                })
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }


    private void launchImagePicker(int imageSource) {
        // The camera permission is checked first for both sources, then storage, asking for one
        // per round. If neither is granted, a camera tap asks for the camera; a grant relaunches,
        // which then asks for storage; a second grant finally opens the camera.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, cameraPermissionRequestCode);
            pendingImageSource = imageSource;
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
            pendingImageSource = imageSource;
        } else {
            Intent intent = new Intent();
            switch (imageSource) {
                case captureImageRequestCode:
                    // The camera writes the full image to this file Uri and returns no data. The
                    // Uri is therefore kept in a field, and in the saved state, for onActivityResult.
                    capturedImageUri = createImageUri();
                    // Without a folder for the photo the camera is not opened.
                    if (capturedImageUri == null) return;
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
                    break;
                case pickImageRequestCode:
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_PICK);
                    // The chooser lets the user pick which gallery app handles the pick.
                    intent = Intent.createChooser(intent, "Select Picture");
                    break;
            }
            // The request code is the image source itself, which onActivityResult switches on.
            startActivityForResult(intent, imageSource);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == cameraPermissionRequestCode || requestCode == storagePermissionRequestCode) {
            // Only the first result is checked; on denial the pending source is kept and nothing
            // opens.
            if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int imageSource = pendingImageSource;
                // Cleared before the relaunch, so the relaunch sets it again only if it has to ask
                // for another permission.
                pendingImageSource = -1;
                launchImagePicker(imageSource);
            }
        }
    }

    /**
     * Returns a file Uri for a new camera image path, or null when createImageFile has no folder
     * for it. The file itself is not created here.
     */
    private Uri createImageUri() {
        File imageFile = createImageFile();
        return imageFile == null ? null : Uri.fromFile(imageFile);
    }

    private File createImageFile() {
        // Photos go to the Camera folder under the public DCIM directory.
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

        if (!storageDir.exists()) {
            // If the folder can't be created, null is returned and the camera is not opened.
            if (!storageDir.mkdirs()) {
                return null;
            }
        }

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        // The name uses the current time to the second, so two shots taken in the same second get
        // the same path.
        return new File(storageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_save, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.actionSave:
                // Save triggers validation and the server update; other items go to the
                // superclass.
                submitProfile();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


    @Override
    public void onBackPressed() {
        // Finishes without setting a result, so a caller that started this screen for a result
        // gets cancelled.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and any captured Uri is left in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case captureImageRequestCode:
                    // The camera returns no data intent content, so the image is read from the Uri
                    // stored before launch.
                    if (capturedImageUri != null)
                        cropCapturedImage(capturedImageUri);
                    break;
                case cropResultRequestCode:
                    // The crop returns the image as bytes under "data"; the same bytes are decoded
                    // for display and Base64-encoded for upload.
                    if (data != null && data.hasExtra("data")) {
                        byte[] imageBytes = data.getByteArrayExtra("data");
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                        avatarBase64 = Base64.encodeBytes(imageBytes);
                        mAvatarProfile.setImageBitmap(bitmap);
                    }
                    break;
                case pickImageRequestCode:
                    if (data != null && data.getData() != null) {
                        cropCapturedImage(data.getData());
                    }
                    break;


            }
        }
    }

    public void cropCapturedImage(Uri picUri) {
        // The crop is requested as a square at 96 by 96, with the bytes returned in the result
        // rather than written to a file.
        Intent cropIntent = new Intent(this, CropActivity.class);
        cropIntent.setDataAndType(picUri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 96);
        cropIntent.putExtra("outputY", 96);
        cropIntent.putExtra("noFaceDetection", true);
        cropIntent.putExtra("return-data", true);
        // Failure to start the crop is only logged, and the chosen image is dropped.
        try {
            startActivityForResult(cropIntent, cropResultRequestCode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * validate more before call api profile update
     */
    private void submitProfile() {
        // Only email and tip are trimmed, so a name typed as spaces alone still passes the empty
        // check.
        String email = mEditTextEmail.getText().toString().trim();
        String firstName = mEditTextFirstName.getText().toString();
        String lastName = mEditTextLastName.getText().toString();
        String tipReq = mEditTextTip.getText().toString().trim();
        int tip = 0;
        // "15%" becomes 15, while "" or "%" becomes 0. The field takes digits only, so parseInt
        // fails only on a number too long for an int. Values above 100 are capped at 100.
        if (!TextUtils.isEmpty(tipReq) && !tipReq.equals("%")) {
            try {
                tip = Integer.parseInt(tipReq.replace("%", ""));
            } catch (NumberFormatException e) {
                tip = 100;
            }
        }
        if (tip > 100) tip = 100;
        // Validation and sending are done by sendProfileUpdate.
        sendProfileUpdate(email, firstName, lastName, tip);
    }

    /**
     * send Profile Update
     */
    private void sendProfileUpdate(String email, String firstName, String lastName, int tips) {
        // Validate Profile information
        if (TextUtils.isEmpty(firstName)) {
            // Checks run in order: first name, last name, empty email, email format. The first
            // failure shows a toast and returns before any progress is shown.
            Messages.showToast(ProfileEditActivity.this, R.string.null_first_name, false);
            return;
        }

        if (TextUtils.isEmpty(lastName)) {
            Messages.showToast(ProfileEditActivity.this, R.string.null_last_name, false);
            return;
        }

        if (TextUtils.isEmpty(email)) {
            Messages.showToast(ProfileEditActivity.this, R.string.null_email, false);
            return;
        } else if (!EmailValidator.validate(email)) {
            Messages.showToast(ProfileEditActivity.this, R.string.invalidate_email, false);
            return;
        }

        // The progress indicator stays up until onSocketResponse closes it.
        Messages.showProgress(ProfileEditActivity.this);


        JSONObject request = ServiceUtils.getJSONUpdatePassengerInfo(avatarBase64, email, firstName, lastName, tips);
        // The reply arrives in onSocketResponse under the same "editProfile" command.
        callSocket(new RequestEvent(request, "editProfile", this));
    }


    @Override
    public void onSocketResponse(String cmd, Object data) {
        switch (cmd) {
            case "editProfile":
                handleUpdateResponse((JSONObject) data);
                break;
        }
        // The progress is closed after any command, including ones this switch ignores.
        Messages.closeMessage();
    }

    /**
     * handle response from editProfile
     */
    private void handleUpdateResponse(JSONObject response) {
        try {
            // A reply without returnCode falls back to "201", which takes the failure branch.
            String returnCode = "201";

            if (response.has("returnCode")) {
                returnCode = response.getString("returnCode");
            }

            int code = Integer.parseInt(returnCode);
            switch (code) {
                case 200:
                    JSONObject data = response.getJSONObject("response");
                    // Missing fields become empty strings or a tip of 0 before they are stored.
                    String firstName = data.has("firstName") ? data.getString("firstName") : "";
                    String lastName = data.has("lastName") ? data.getString("lastName") : "";
                    String email = data.has("email") ? data.getString("email") : "";
                    String avatar = data.has("avatar") ? data.getString("avatar") : "";
                    int tips = data.has("tips") ? data.getInt("tips") : 0;

                    UserInfo userInfo = new UserInfo();
                    userInfo.setEmail(email);
                    userInfo.setAvatar(avatar);
                    userInfo.setLastName(lastName);
                    userInfo.setFirstName(firstName);
                    userInfo.setTips(tips);
                    userInfo.setEditedProfile(true);

                    UserInfoDB.getInstance(this).updatePassengerInfo(userInfo);

                    // drop the cached avatar image
                    String imageUrl = DeviceDB.getInstance(this).getImageUrl() + avatar;
                    // Drops Picasso's memory cache entry for the avatar address, so the next load
                    // of it is fetched again.
                    picasso.invalidate(imageUrl);

                    if (origin.equals("FROM_SIGNIN")){
                        // Any failure in the sign-up reporting is only logged, so navigation to
                        // the main screen still goes ahead.
                        try{
                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.ITEM_ID,"rider_p");
                            params.putString(FirebaseAnalytics.Param.ITEM_NAME,"rider");
                            params.putString(FirebaseAnalytics.Param.GROUP_ID,"android");
                            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"Android Sign-up");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                            //LTV Google
                            AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
                                    "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", "0.00", true);

                            //LTV Facebook
                            AppEventsLogger logger = AppEventsLogger.newLogger(this);
                            logger.logEvent("Android Sign-up");
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        // Opens the main screen while clearing the activities above it.
                        startActivityClearTop(QUpMainActivity.class);
                    } else {
                        // Returns the launching intent unchanged, so its extras hold the values
                        // sent in, not the saved ones.
                        setResult(Activity.RESULT_OK, getIntent());
                    }

                    finish();
                    break;
                default:
                    // On failure the screen stays open with the form as typed.
                    Messages.showToast(ProfileEditActivity.this, R.string.update_profile_fail, false);
                    break;
            }
        } catch (JSONException e) {
            // A malformed reply is only logged; the progress has already been closed by
            // onSocketResponse.
            e.printStackTrace();
        }
    }
}
