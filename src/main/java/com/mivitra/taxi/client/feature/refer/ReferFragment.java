/*
 * Screen for referring the app to friends by Facebook, Twitter, Google Plus or email, and, in one
 * build flavor, for showing support emails and a hotline. onViewCreated fills the views, and
 * onActivityCreated builds the share clients; the Google client is then connected in onStart and
 * disconnected in onStop. Facebook results arrive through onActivityResult, Twitter authorization
 * through the TwitterApp listener, and the server's answer to an email send through
 * onSocketResponse under the event name sendMailApp. Permission requests for calling and reading
 * accounts are answered in onRequestPermissionsResult, which reruns the original click handler
 * once permission is granted.
 */
package com.mivitra.taxi.client.feature.refer;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.mivitra.taxi.BuildConfig;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgFragment;
import com.mivitra.taxi.client.core.app.event.Action0;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.util.EmailValidator;
import com.mivitra.taxi.client.core.util.Messages;
import com.mivitra.taxi.client.core.util.ServiceUtils;
import com.mivitra.taxi.library.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Status;

public class ReferFragment extends PsgFragment implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	@InjectView(R.id.btnTwitter)
	Button mButtonTwitter;
	@InjectView(R.id.btnFace)
    Button mLoginFacebook;
	@InjectView(R.id.tvAdv)
	TextView mTextViewAdv;

	@InjectView(R.id.tvEmail1)
	TextView tvEmail1;

	@InjectView(R.id.tvEmail2)
	TextView tvEmail2;

	@InjectView(R.id.tvHotline)
	TextView tvHotline;

	@InjectView(R.id.llHotLine)
	LinearLayout llHotLine;

    private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	/**
	 * Created in onActivityCreated and used by the Twitter click path and the background post.
	 */
	TwitterApp twitterApp;

	private GoogleApiClient googleApiClient;
	/**
	 * True while a Google connection resolution activity is open; onConnectionFailed starts no new
	 * resolution while it is set, and onActivityResult clears it when that activity returns,
	 * whatever its result.
	 */
	private boolean awaitingResolution;
	/**
	 * Request codes for startActivityForResult, startIntentSender and requestPermissions; each
	 * must differ from the others and from CALL_PERMISSION_REQUEST_CODE so the result callbacks
	 * can tell them apart.
	 */
	private final int postGooglePlusRequestCode = 3;
	private final int resolveConnectionRequestCode = 4;
	private final int accountsPermissionRequestCode = 105;
	/**
	 * The code of the CALL_PHONE request in onHotlineClick.
	 * onRequestPermissionsResult maps it back to onHotlineClick.
	 */
	private static final int CALL_PERMISSION_REQUEST_CODE = 102;

	/**
	 * Last address entered in the email dialog, kept so the success toast in onSocketResponse can
	 * name it.
	 */
	private String email;

	@OnClick(R.id.tvEmail2)
	protected void onEmailSupport2Click() {
		String emailStr = getResources().getString(R.string.app_email_support2);
		// Keeps the characters between the first 21 and the last 15 of the resource string; for
		// example a 50-character string yields its middle 14 characters, and a string shorter than
		// 36 characters throws StringIndexOutOfBoundsException.
		String email = emailStr.substring(21, emailStr.length() - 15);
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "");
		emailIntent.setType("message/rfc822");
		// The message/rfc822 type steers the chooser toward email apps, and the user picks one.
		startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
	}

	@OnClick(R.id.tvEmail1)
	protected void onEmailSupportClick() {
		String emailStr = getResources().getString(R.string.app_email_support);
		// Same trimming as in onEmailSupport2Click, applied to the first support string.
		String email = emailStr.substring(21, emailStr.length() - 15);
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "");
		emailIntent.setType("message/rfc822");
		startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
	}

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        postAction(new Action0() {
            @Override
            public void call() {
                FacebookSdk.sdkInitialize(getActivity());
            }
        });

		setActionBarTitle(R.string.menu_refer_friends);
        mTextViewAdv.setText(getString(R.string.new_refer));
		// Only the taxigroup flavor shows the hotline row and fills in the support emails and
		// number; other flavors leave those views as the layout defines them.
		if(BuildConfig.FLAVOR.equals("taxigroup")) {
			llHotLine.setVisibility(View.VISIBLE);

			// The link color int is passed as its decimal string into the support strings' format
			// argument, and the result is then parsed as HTML.
			String colorString = String.valueOf(getColor(R.color.link_color));
			@SuppressWarnings("deprecation")
			Spanned supportText1 = Html.fromHtml(getResources().getString(R.string.app_email_support, colorString));
			tvEmail1.setText(supportText1);
			@SuppressWarnings("deprecation")
			Spanned supportText2 = Html.fromHtml(getResources().getString(R.string.app_email_support2, colorString));
			tvEmail2.setText(supportText2);

			// Appends a space and the number to whatever text the layout already gives tvHotline.
			tvHotline.append(" " + getString(R.string.hotlineNumber));

		}
	}

	@OnClick(R.id.tvHotline)
	protected void onHotlineClick() {
		String phoneNum = "tel: " + getString(R.string.hotlineNumber);
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNum));
		// Without CALL_PHONE no call is started; the answer to the request reaches
		// onRequestPermissionsResult, which calls this method again on grant, and the check then
		// passes.
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSION_REQUEST_CODE);
		} else {
			startActivity(callIntent);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == CALL_PERMISSION_REQUEST_CODE) {
			// The length check keeps grantResults[0] from being read on an empty result, as when
			// the request is cancelled.
			if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onHotlineClick();
			}
		} else if (requestCode == accountsPermissionRequestCode) {
			if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Rerunning onGoogleClick lets getGoogleAccounts read the accounts now that
				// GET_ACCOUNTS is granted.
				onGoogleClick();
			}
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.refer_activity;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // The callback manager must exist before shareDialog registers with it, and
        // onActivityResult forwards every result to it.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        shareDialog.registerCallback(callbackManager, new
                FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {

                    }


                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {

                    }

                });

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();

		StrictMode.setThreadPolicy(policy);
		twitterApp = new TwitterApp(getActivity());
		// When authorization completes, onComplete goes straight to the share confirmation, so a
		// first Twitter click continues after login without a second tap.
		twitterApp.setListener(new TwitterApp.TwDialogListener() {

			@Override
			public void onError(String value) {
			}

			@Override
			public void onComplete(String value) {
				confirmTwitterShare();
			}
		});

		// Initializing google plus api client
		googleApiClient = new GoogleApiClient.Builder(getActivity())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN).build();

	}

	/**
	 * Shared by both share buttons: whichever click posts it, it makes both buttons clickable
	 * again.
	 */
	private Runnable reenableButtons = new Runnable() {
		@Override
		public void run() {
			mLoginFacebook.setClickable(true);
			mButtonTwitter.setClickable(true);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// The connection follows the fragment's started lifetime, opened here and closed in
		// onStop; the Plus API and login scope come from the client built in onActivityCreated.
		postAction(new Action0() {
            @Override
            public void call() {
                googleApiClient.connect();
            }
        });

	}

	@Override
	public void onStop() {
		super.onStop();
		// Only a live connection is disconnected.
		if (googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to Facebook's callback manager first, whatever the request code, so
        // the share dialog's callback sees its own results.
        callbackManager.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case postGooglePlusRequestCode:
                Log.e(TAG, "Post to GG success");
				break;
			case resolveConnectionRequestCode:
				// If the error resolution was successful we should continue
				// processing errors.
				awaitingResolution = false;
				// Avoids a second connect while an attempt is already under way.
				if (!googleApiClient.isConnecting()) {
					googleApiClient.connect();
				}
				break;
			}
		} else if (requestCode == resolveConnectionRequestCode) {
			// A cancelled resolution ends too, so a later failure can be resolved again.
			awaitingResolution = false;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * On Facebook shares button clicked
     */
    @OnClick(R.id.btnFace)
    void onFacebookClick() {
		// The button is disabled for one second; reenableButtons is posted whether or not the
		// dialog can show, so it becomes clickable again either way.
		mLoginFacebook.setClickable(false);
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            // The current time in milliseconds is appended, so the shared URL differs on each
            // click.
            String urlString = "https://play.google.com/store/apps/details?id=com.mivitra.rider&amp;" + System.currentTimeMillis();
            String contentDescription = getResources().getString(R.string.desRefer, getString(R.string.app_name));
			String imageUrlStr = getString(R.string.facebook_link);
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setImageUrl(Uri.parse(imageUrlStr))
					.setContentDescription(contentDescription)
                    .setContentUrl(Uri.parse(urlString))
                    .build();
            shareDialog.show(linkContent);
        }
		mLoginFacebook.postDelayed(reenableButtons, 1000);
    }

	/**
	 * On Twitter shares button click
	 */
	@OnClick(R.id.btnTwitter)
	void onTwitterClick() {
		mButtonTwitter.setClickable(false);
		// Re-enabling is scheduled before the branch, so it happens whether the share confirms at
		// once or goes through authorization first.
		mButtonTwitter.postDelayed(reenableButtons, 1000);
		// With a stored token the user goes straight to confirmation; otherwise authorize runs,
		// and the listener set in onActivityCreated calls confirmTwitterShare when it completes.
		if (twitterApp.hasAccessToken()) {
			confirmTwitterShare();
		} else {
			twitterApp.authorize();
		}
	}

	private void confirmTwitterShare() {
		// Nothing is posted until the user confirms the dialog.
		Messages.showMessageConfirm(getActivity(), R.string.twitter, new Messages.Listener() {
			@Override
			public void onClick() {
				postToTwitter();
			}
		});
	}

	private void postToTwitter() {
		new AsyncTask<Void, Void, Status>() {

			@Override
			protected twitter4j.Status doInBackground(Void... params) {
				// Any exception while posting leaves this null. The result handler then closes the
				// progress message and shows the error toast.
				twitter4j.Status response = null;
				try {
					// The tweet is the formatted refer text, a newline and space, the store URL,
					// then an ampersand and the current time in milliseconds, so repeated tweets
					// differ.
					String content = getResources().getString(R.string.content_twitter_refer, getString(R.string.app_name));
					String urlString = "https://play.google.com/store/apps/details?id=com.mivitra.rider&amp;";
					content = content + "\n " +urlString;
					content +=  "&" + System.currentTimeMillis();
					response = twitterApp.updateStatus(content);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return response;
			}

			@Override
			protected void onPreExecute() {
				// The progress message opened here is closed in onTweetPosted on both success and
				// failure.
				Messages.showProgress(getActivity());
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(twitter4j.Status result) {
				onTweetPosted(result);
			}

			protected void onTweetPosted(twitter4j.Status status) {
				Messages.closeMessage();
				if (status != null) {
                    Log.e(TAG, "postToTwitter success");
					Messages.showToast(getActivity(), R.string.share_twitter_ok, false);
				} else {
					Messages.showToast(getActivity(), R.string.error_process, false);
				}
				super.onPostExecute(status);
			}
		}.execute();
	}

	/**
	 * On google plus share button click
	 */
	@OnClick(R.id.btnGoogle)
	void onGoogleClick() {
		String[] accounts = getGoogleAccounts();
		// An empty array means either no Google accounts or that GET_ACCOUNTS was just requested;
		// either way nothing is shown now, and a later grant reruns this method.
		if (accounts.length > 0) {
			Messages.showMessageConfirm(getActivity(), R.string.google_plus, new Messages.Listener() {
				@Override
				public void onClick() {
					shareToGooglePlus();
				}
			});
		}
	}

	private String[] getGoogleAccounts() {
		// Stays empty when the permission is missing, because requestPermissions only starts an
		// asynchronous request.
		String[] emails = {};
		AccountManager am = AccountManager.get(getActivity());
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, accountsPermissionRequestCode);
		} else {
			// Returns the names of accounts of the Google type only, in the order AccountManager
			// gives them.
			Account[] accounts = am.getAccountsByType("com.google");
			emails = new String[accounts.length];
			for (int i = 0; i < emails.length; i++) {
				emails[i] = accounts[i].name;
			}
		}
		return emails;
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks#onConnected(android.os.Bundle)
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks#onConnectionSuspended(int)
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		// Asks for a new connection as soon as the current one is suspended.
		googleApiClient.connect();
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener#onConnectionFailed(com.google.android.gms.common.ConnectionResult)
	 */
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result) {
		// Only one resolution runs at a time, and failures without a resolution are left alone.
		if (!awaitingResolution && result.hasResolution()) {
			try {
				// Set before launching, so a second failure arriving while the resolution activity
				// is open does not start another.
				awaitingResolution = true;
				PendingIntent pi = result.getResolution();
				if (pi != null) {
					startIntentSender(pi.getIntentSender(), resolveConnectionRequestCode, null, 0, 0, 0);
				}
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent. Return to the
				// default state and attempt to connect to get an updated
				// ConnectionResult.
				awaitingResolution = false;
				googleApiClient.connect();
			}
		}
	}

	private void shareToGooglePlus() {
		Uri shareImageUri = Uri.parse("android.resource://com.mivitra.rider/2130838004");
		// The PlusShare intent carries the image stream, the refer text and the store URL; its
		// result returns under postGooglePlusRequestCode and is only logged.
		Intent shareIntent = new PlusShare.Builder(getActivity())
				.setType("image/png")
				.setStream(shareImageUri)
				.setText(getResources().getString(R.string.desRefer, getString(R.string.app_name)))
				.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.mivitra.rider"))
				.getIntent();

		try {
			// If no activity handles the intent, the exception is only logged and the user sees
			// nothing.
			startActivityForResult(shareIntent, postGooglePlusRequestCode);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
     * On Email share button click
     */
	@OnClick(R.id.btnEmail)
	void onEmailClick() {
		// The listener captures this inflated view and reads the typed address from it when the
		// send button is pressed.
		final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_send_email, null, false);
		Messages.showMessageConfirm(getActivity(), dialogView, R.string.cancel, R.string.send, new Messages.Listener() {
			@Override
			public void onClick() {
				EditText editText = (EditText) dialogView.findViewById(R.id.edtEmailTo);
				email = editText.getText().toString().trim();
				sendEmail(email);
			}
		});
	}

	private void sendEmail(final String email) {
		// Checks run in order: empty input first, then the format check by EmailValidator; only an
		// address passing both reaches the server.
		if (TextUtils.isEmpty(email)) {
			Messages.showToast(getActivity(), R.string.error_not_input_email, false);
		} else if (!EmailValidator.validate(email)) {
			Messages.showToast(getActivity(), R.string.invalidate_email, false);
		} else {
			Messages.showProgress(getActivity());
			// The user's full name from the local user database is sent as the member id.
			String memberId = UserInfoDB.getInstance(getActivity()).getFullName();
			JSONObject jsonRegister = ServiceUtils.getJSONSendEmail(memberId, email);
			// The event name must match the case in onSocketResponse, which closes the progress
			// message opened above.
			sendRequest(new RequestEvent(jsonRegister, "sendMailApp", this));
		}
	}

	@Override
	public void onSocketResponse(String eventName, Object args) {
		switch (eventName) {
			case "sendMailApp":
				Messages.closeMessage();
				JSONObject response = (JSONObject) args;
				try {
					// Only a returnCode of "200" counts as sent, and any other value shows the
					// error toast; a missing key throws JSONException, which is only logged, after
					// the progress has already been closed.
					String returnCode = response.getString("returnCode");
					if("200".equals(returnCode)) {
						Messages.showToast(getActivity(), getString(R.string.send_email_ok, email), true);
					} else {
						Messages.showToast(getActivity(), R.string.send_email_error, true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
		}
	}
}
