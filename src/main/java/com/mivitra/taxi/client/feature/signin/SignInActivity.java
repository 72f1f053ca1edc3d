/*
 * Runs phone-number sign-in across three panels in one layout: phone entry, code verification and
 * a searchable country list, with currentView recording which panel is showing. A background task
 * loads the country table from an asset and picks a default country from the SIM, network or
 * locale. Confirming the number sends a register request in mode 3. A server reply with returnCode
 * 2 shows the code panel, and typing a four-character code resends the request in mode 5 with the
 * code. Success stores the phone number and country in DeviceDB, where onCreate reads them back
 * next time. The panel, number, country and token survive recreation through the instance-state
 * bundle.
 */
package com.mivitra.taxi.client.feature.signin;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.mivitra.taxi.BuildConfig;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgActivity;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.model.Country;
import com.mivitra.taxi.client.core.model.user.UserInfo;
import com.mivitra.taxi.client.core.service.QUPService;
import com.mivitra.taxi.client.core.util.Messages;
import com.mivitra.taxi.client.core.util.NumberUtils;
import com.mivitra.taxi.client.feature.about.TermOfUseActivity;
import com.mivitra.taxi.client.feature.profile.ProfileEditActivity;
import com.mivitra.taxi.client.feature.update.UpdateActivity;
import com.mivitra.taxi.library.map.QUpMap;
import com.mivitra.taxi.library.util.DeviceUtils;
import com.mivitra.taxi.library.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which displays login screen to the user.
 */
public class SignInActivity extends PsgActivity implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {

	/**
	 * Sent as the "from" extra when success opens ProfileEditActivity.
	 */
	public static final String FROM_SIGNIN = "FROM_SIGNIN";
	/**
	 * Intent extra key read in onCreate. Its values "changePhoneNumber" and "inActive" show an
	 * explanatory message; any other value is ignored.
	 */
	public static final String CODE = "msg";

    public static final String FROM = "from";
	/**
	 * Panel ids kept in currentView and saved in the instance state; onRestoreInstanceState
	 * switches on them to reopen the same panel.
	 */
	private static final int VIEW_PHONE = 1;
	private static final int VIEW_VERIFY_CODE = 2;
	private static final int VIEW_COUNTRY_LIST = 3;
	/**
	 * Has the same value as EditorInfo.IME_ACTION_SEND, which onCreate sets on the phone field, so
	 * the keyboard's action key submits the number.
	 */
	private static final int IME_ACTION_CONTINUE = 4;

	/**
	 * Bundle keys for the phone text and country ISO; a restored verify panel rebuilds its request
	 * from these keys rather than from the fields.
	 */
	private static final String LAST_ENTERED_PHONE_KEY = "mLastEnteredPhone";
	private static final String LAST_COUNTRY_KEY = "mLastPCountry";

	@Inject
	ActionBar actionBar;
	@InjectView(R.id.cb_tou)
	CheckBox cbTerm;
	@InjectView(R.id.listCountryView)
	protected ListView listCountryView;

	/**
	 * Must exist before updateCountryViews runs, because that method pushes the selected dialing
	 * code into it.
	 */
	CustomPhoneNumberFormattingTextWatcher phoneTextWatcher;
	/**
	 * Null until onCreateOptionsMenu runs, which is why showPhoneView and showCountryList check it
	 * before touching the search item.
	 */
	Menu menu;
	/**
	 * Null until it is restored from DeviceDB or chosen by AsyncPhoneInitTask. The input filter
	 * and the request builder read it.
	 */
	Country selectedCountry;
	/**
	 * The full, unfiltered list that search results are taken from; showCountries replaces it once
	 * loading ends.
	 */
	ArrayList<Country> countries = new ArrayList<>();
	@InjectView(R.id.edtVerifyCode)
	protected EditText mCodeVerify;

	@InjectView(R.id.phone)
	protected EditText mPhoneEdit;
	@InjectView(R.id.tvCountryCode)
	protected TextView tvCountryCode;
	@InjectView(R.id.tvCountryFlag)
	protected TextView tvCountryFlag;
	private final String VIEW_STATE_KEY = "currentView";
	private static final String REG_ID_KEY = "regId";
	/**
	 * A single thread that runs the 30-second delay before the up button appears on the code
	 * panel; onDestroy shuts it down.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Links the READ_PHONE_STATE request made in onCreate to its result in
	 * onRequestPermissionsResult.
	 */
	private final int PERMISSION_REQUEST_CODE = 102;
	protected CountryAdapter countryAdapter;
	/**
	 * Maps a dialing code to every country that shares it. loadCountries fills it off the main
	 * thread, and an empty map tells showCountryList that nothing has been loaded yet.
	 */
	protected SparseArray<ArrayList<Country>> countriesByCode = new SparseArray<>();
	protected PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	/**
	 * Either the Firebase token or the device id chosen in fetchTokenAndRegister. It is kept
	 * across recreation so the register request carries the same token.
	 */
	private String deviceToken;
    private int currentView = VIEW_PHONE;

	/**
	 * Parses with no default region, so only numbers written with a leading + can resolve. Any
	 * NumberParseException is swallowed and null is returned, which makes the caller fall back to
	 * other sources.
	 */
	private String getRegionCodeForNumber(String phoneNumber) {
		String regionCode = null;
		if (phoneNumber != null) {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			// We can parse numbers without the region, as long as they are in international format
			try {
				String region = phoneUtil.getRegionCodeForNumber(phoneUtil.parse(phoneNumber, null));
				regionCode = region != null ? region : regionCode;
			} catch (NumberParseException e) {
			}
		}
		return regionCode;
	}

	/**
	 * Tries three sources in order until one gives a value: the region of the SIM's own number,
	 * then the network country ISO, then the locale's country. The result is upper-cased; for
	 * example, a network ISO of "gb" becomes "GB".
	 */
	private String getDeviceCountry(final Context context) {
		TelephonyManager tm = null;
		// The telephony service is only used while READ_PHONE_STATE is granted.
		if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE")
				== PackageManager.PERMISSION_GRANTED) {
			tm = TelephonyManager.class.cast(context.getSystemService(Context.TELEPHONY_SERVICE));
		}
		String countryCode = null;
		String number;
		// Skips numbers that are empty or made only of zeros; a number such as 000000 carries no
		// country information.
		if (tm != null && !TextUtils.isEmpty(number = tm.getLine1Number()) && !number.matches("^0*$")) {
			countryCode = getRegionCodeForNumber(number);
		}
		if (countryCode == null) {
			countryCode = tm != null ? tm.getNetworkCountryIso() : null;
			if (countryCode == null) {
				final Locale locale = context.getResources().getConfiguration().locale;
				countryCode = locale.getCountry();
			}
		}
		return countryCode != null ? countryCode.toUpperCase() : null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// DeviceDB returns the phone number at index 0 and the country JSON at index 1, both
		// written by the success branch of onSocketResponse.
		DeviceDB db = DeviceDB.getInstance(this);
		String[] data = db.getPhoneNumberAndCountry();
		phoneTextWatcher = new CustomPhoneNumberFormattingTextWatcher();
		if (data != null && data[0] != null) {
			mPhoneEdit.setText(data[0]);
			mPhoneEdit.setSelection(data[0].length());
			Gson gson = new Gson();
			Country country;
			try {
				country = gson.fromJson(data[1], Country.class);
				// Rebuilds the Country through the same line-parsing constructor that reads
				// countries.dat rows, joining name, ISO and dialing code with commas. If that
				// fails, the catch falls back to the object Gson decoded directly.
				country = new Country(country.getName() + "," + country.getCountryISO() + "," + country.getCountryCode(),
						country.getNum());
				selectedCountry = country;
			} catch (Exception e) {
				e.printStackTrace();
				country = gson.fromJson(data[1], Country.class);
				selectedCountry = country;
			}

			updateCountryViews();
		}

		// The adapter starts empty; AsyncPhoneInitTask.showCountries fills it.
		countryAdapter = new CountryAdapter(this);
		listCountryView.setOnItemClickListener(countryClickListener);
		listCountryView.setAdapter(countryAdapter);

		mPhoneEdit.addTextChangedListener(phoneTextWatcher);
		// Sets the send action together with a "continue" label. onEditorActionPhone reacts only
		// to this action id.
		mPhoneEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
		mPhoneEdit.setImeActionLabel(getString(R.string.continues), EditorInfo.IME_ACTION_SEND);
		mPhoneEdit.setSelection(mPhoneEdit.getText().length());
		setPhoneInputFilter();
		showPhoneKeyboard(mPhoneEdit);

		// After the user answers, onRequestPermissionsResult may rerun country detection, since
		// the telephony lookups are used only once this permission is granted.
		if (ActivityCompat.checkSelfPermission(SignInActivity.this,
				Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			// Request missing phone permission.
			ActivityCompat.requestPermissions(SignInActivity.this
					, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_CODE);
		}

		// From Honeycomb on, the task runs on the thread pool so it does not queue behind other
		// AsyncTasks on the serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new AsyncPhoneInitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new AsyncPhoneInitTask(this).execute();
		}
		showPhoneView();

		// Long-pressing the toolbar opens the server settings. Release builds ask for the passcode
		// first, other builds open the dialog directly. Returning false leaves the long click
		// unconsumed.
		toolbar.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (BuildConfig.BUILD_TYPE.equalsIgnoreCase("release")) {
					showPasscodeDialog();
				} else {
					showServerDialog();
				}
				return false;
			}
		});
		Intent intent = getIntent();
		if (intent != null) {
			String code = intent.getStringExtra(CODE);
			if (!TextUtils.isEmpty(code)) {
				switch (code) {
					case "changePhoneNumber":
						Messages.showMessage(this, R.string.change_phone_number);
						break;
					case "inActive":
						Messages.showMessage(this, R.string.user_inactivated);
						break;
				}
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, which matches the single permission requested in
		// onCreate.
		if (requestCode == PERMISSION_REQUEST_CODE && permissions.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			DeviceDB db = DeviceDB.getInstance(this);
			String[] data = db.getPhoneNumberAndCountry();
			// When no phone number is saved, clearing selectedCountry makes loadCountries detect
			// the country again, now that telephony can be read.
			if (data == null || data[0] == null) {
				selectedCountry = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new AsyncPhoneInitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new AsyncPhoneInitTask(this).execute();
				}
			}
		}
	}

	/**
	 * setFilters replaces any filters already on the phone field. Returning "" drops the attempted
	 * insertion, and returning null accepts it unchanged.
	 */
	private void setPhoneInputFilter() {
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				try {
					Log.e("pmqaz", "source:" + source + "start:" + start + "end:" + end
							+ "dest:" + dest + "dstart:" + dstart + "dstart:" + dend);
					// For US numbers, once the existing text holds more than 9 digits after
					// removing spaces and dashes, a one-character insertion is rejected. For
					// example, "415 555-0100" strips to 10 digits, so an 11th digit is refused,
					// while deletions (end 0) still pass.
					if (selectedCountry.getCountryISO().equalsIgnoreCase("US")) {
						//remove special characters
						String phoneNumber = dest.toString().replace(" ", "").replace("-", "").trim();
						if (phoneNumber.length() > 9) {
							if (end == 1) {
								return "";
							}
						}
					}
					// Any non-digit is rejected except at position 0, which lets a leading + be
					// typed.
					for (int i = start; i < end; i++) {
						char c = source.charAt(i);
						if (dstart > 0) {
							if (!Character.isDigit(c)) {
								return "";
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		mPhoneEdit.setFilters(new InputFilter[]{filter});
	}

	/**
	 * Keeps the code label, the flag and the formatting watcher on the same country. It does
	 * nothing while no country is selected.
	 */
	private void updateCountryViews() {
		if (selectedCountry != null) {
			tvCountryCode.setText(selectedCountry.getCountryCodeStr());
			tvCountryFlag.setBackgroundResource(selectedCountry.getResId(getResources()));
			phoneTextWatcher.setCountryCode(selectedCountry.getCountryCodeStr());
		}
	}

	@SuppressWarnings("unused")
	@OnClick(R.id.tvTermOfUseSignup)
	void onClickTermOfUse() {
		// Opens TermOfUseActivity only when the link resource is non-empty. The fromAction extra
		// is 1 for terms and 2 for privacy.
		if (!TextUtils.isEmpty(getString(R.string.link_term))) {
			Intent intent = new Intent(this, TermOfUseActivity.class);
			intent.putExtra("fromAction", 1);
			startActivity(intent);
		}
	}

	@SuppressWarnings("unused")
	@OnClick(R.id.tvPrivacy)
	void onClickPrivacy() {
		if (!TextUtils.isEmpty(getString(R.string.link_privacy))) {
			Intent intent = new Intent(this, TermOfUseActivity.class);
			intent.putExtra("fromAction", 2);
			startActivity(intent);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.signin_activity;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// l1 is the phone panel. When it is hidden, every menu item, including the up button,
		// returns to the phone panel; when it is showing, the item opens the server settings the
		// same way a toolbar long-press does.
		View l1 = findById(R.id.l1);
		if (!l1.isShown()) {
            if (currentView == VIEW_VERIFY_CODE) {
                //disconnect when leaving the verify code view
                disconnectSocket();
            }
			showPhoneView();
		} else {
			if (BuildConfig.BUILD_TYPE.equalsIgnoreCase("release")) {
				showPasscodeDialog();
			} else {
				showServerDialog();
			}
		}
		return false;
	}

    private void disconnectSocket() {
        // Sends the "disconnect" event in mode 4 with no listener, so no reply reaches
        // onSocketResponse.
        RequestEvent event = new RequestEvent("disconnect", 4, null);
        callSocket(event);
    }

    private void showPasscodeDialog() {
		AlertDialog.Builder builder = Messages.getBuilder(this);
		View dialogView = getLayoutInflater()
				.inflate(R.layout.dialog_passcode, null, false);
		builder.setView(dialogView);

		final EditText edtPass = (EditText) dialogView.findViewById(R.id.edtPassCode);

		AlertDialog.Builder passcodeBuilder = Messages.getBuilder(this);
		passcodeBuilder.setView(dialogView)
				.setPositiveButton(R.string.yes, null)
				.setNegativeButton(R.string.no, null);
		final AlertDialog passcodeDialog = passcodeBuilder.create();
		// The positive button is fetched inside onShow because AlertDialog only creates its
		// buttons once the dialog is shown. The dialog is cancelled after every attempt, whether
		// or not the passcode matched.
		passcodeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				passcodeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String passcode = edtPass.getText().toString();
						if (!TextUtils.isEmpty(passcode)) {
							int pass = Integer.parseInt(passcode);
							if (pass == BuildConfig.PASS_CODE) {
								showServerDialog();
							} else {
								Messages.showToast(SignInActivity.this, getString(R.string.wrong_pass), false);
							}
						} else {
							Messages.showToast(SignInActivity.this, getString(R.string.wrong_pass), false);
						}
						dialog.cancel();
					}
				});
			}
		});
		passcodeDialog.show();
	}

	private void showServerDialog() {
		AlertDialog.Builder builder = Messages.getBuilder(this);
		final View dialogView = getLayoutInflater()
				.inflate(R.layout.dialog_change_server, null, false);
		builder.setView(dialogView);
		final EditText serverInput = (EditText) dialogView.findViewById(R.id.edtServer);
		final EditText portInput = (EditText) dialogView.findViewById(R.id.edtPort);
		final EditText fleetIdInput = (EditText) dialogView.findViewById(R.id.edtFleetId);
		final EditText locationInput = (EditText) dialogView.findViewById(R.id.edtServerLocation);
		final EditText locationPortInput = (EditText) dialogView.findViewById(R.id.edtPortLocation);

		DeviceDB db = DeviceDB.getInstance(this);
		// The testing info holds the server address at index 0, the fleet id at index 1 and the
		// location address at index 2.
		String[] info = db.getTestingInfo();
		fillServerFields(serverInput, portInput, fleetIdInput, info[0], info[1]);
		fillLocationFields(locationInput, locationPortInput, info[2]);

		RadioGroup group = (RadioGroup) dialogView.findViewById(R.id.rgServerLocation);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			// Each preset fills the server and location fields but keeps the fleet id already
			// typed. The default case reloads the addresses stored in DeviceDB.
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				String server, location;
				String fleetId = fleetIdInput.getText().toString();
				switch (checkedId) {
					case R.id.server214Location:
						server = "http://192.168.2.85:1337";
						location = "http://192.168.2.52:1333";
						break;
					case R.id.btnServerQUpv2Location:
						server = "https://dispatch.service.example:443";
						location = "https://maps.service.example:443";
						break;
					case R.id.btnServerAsap:
						server = "https://dispatch-vn.service.example:443";
						location = "https://maps-vn.service.example:443";
						break;
					case R.id.btnServerAvis:
						server = "https://dispatch-partner.service.example:443";
						location = "https://maps-partner.service.example:443";
						break;
					case R.id.btnServerBetaLocation:
						server = "https://dispatch.beta.service.example:443";
						location = "https://maps.beta.service.example:443";
						break;
					case R.id.btnServerLabLocation:
						server = "https://dispatcher.lab.service.example:443";
						location = "https://maps.lab.service.example:443";
						break;
					default:
						server = DeviceDB.getInstance(SignInActivity.this).getServer();
						location = DeviceDB.getInstance(SignInActivity.this).getServerLocation();
						break;
				}
				fillServerFields(serverInput, portInput, fleetIdInput, server, fleetId);
				fillLocationFields(locationInput, locationPortInput, location);
			}
		});

		AlertDialog.Builder serverBuilder = Messages.getBuilder(this);
		serverBuilder.setView(dialogView).setPositiveButton(R.string.yes, null)
				.setNegativeButton(R.string.no, null);
		final AlertDialog dialog = serverBuilder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialogInterface) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String server = serverInput.getText().toString();
						String port = portInput.getText().toString();
						String fleetId = fleetIdInput.getText().toString();
						String location = locationInput.getText().toString();
						String locationPort = locationPortInput.getText().toString();
						// Checks server, then port, then fleet id, and shows a toast for the first
						// one that is empty. Only when all three are present does it close the
						// dialog and store "server:port", the fleet id and "location:port".
						if (!TextUtils.isEmpty(server)) {
							if (!TextUtils.isEmpty(port)) {
								if (!TextUtils.isEmpty(fleetId)) {
									dialogInterface.cancel();
									String serverAddress = server + ":" + port;
									String serverLocation = location + ":" + locationPort;
									DeviceDB.getInstance(SignInActivity.this).addTestingInfo(serverAddress, fleetId, serverLocation);
								} else {
									Toast.makeText(SignInActivity.this, "Please input fleetId !!!", Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(SignInActivity.this, "Please input port !!!", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(SignInActivity.this, "Please input server !!!", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		dialog.show();
	}

	private void fillServerFields(EditText serverInput, EditText portInput, EditText fleetIdInput, String s, String fleetId) {
		int position = s.lastIndexOf(":");
		if (s.contains("//") && position == 4) {
			serverInput.setText(s);
		} else {
			if (position > 0) {
				serverInput.setText(s.substring(0, position));
				portInput.setText(s.substring(position + 1, s.length()));
			} else {
				serverInput.setText(s);
			}
		}
		fleetIdInput.setText(fleetId);
		serverInput.setSelection(serverInput.length());
	}

	/**
	 * Applies the same host and port split as fillServerFields, for the location address.
	 */
	private void fillLocationFields(EditText locationInput, EditText locationPortInput, String s) {
		int position = s.lastIndexOf(":");
		if (s.contains("//") && position == 4) {
			locationInput.setText(s);
		} else {
			if (position > 0) {
				locationInput.setText(s.substring(0, position));
				locationPortInput.setText(s.substring(position + 1, s.length()));
			} else {
				locationInput.setText(s);
			}
		}
		locationInput.setSelection(locationInput.length());
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.action_search, menu);

		SearchManager searchManager =
				(SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView =
				(SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.actionSearch));
		// The search item stays hidden until showCountryList reveals it. setIconified(false) keeps
		// the field expanded whenever it is visible.
		searchView.setSearchableInfo(
				searchManager.getSearchableInfo(getComponentName()));
		searchView.setIconified(false);
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		this.menu = menu;
		menu.findItem(R.id.actionSearch).setVisible(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		return super.onCreateOptionsMenu(menu);
	}

	@SuppressWarnings("unused")
	@OnEditorAction(R.id.phone)
	boolean onEditorActionPhone(int actionId) {
		boolean handled = false;
		// Returns true only for the send action, so the field's default behaviour runs for every
		// other action.
		switch (actionId) {
			case IME_ACTION_CONTINUE:
				confirmPhoneNumber();
				handled = true;
				break;
			default:
				break;
		}
		return handled;

	}

	@SuppressWarnings("unused")
	@OnTextChanged(R.id.edtVerifyCode)
	void onTextChangeVerifyCode(CharSequence text) {
		// Fires when the code reaches exactly four characters. Because currentView is the verify
		// panel by then, sendRegisterRequest adds the code and uses mode 5. The empty text
		// produced when showVerifyCodeView clears the field is ignored.
		if (!TextUtils.isEmpty(text) && text.length() == 4) {
			Messages.showProgress(this);
			hideKeyboard(mCodeVerify);
			sendRegisterRequest();
		}
	}

	/**
	 * Builds the register payload from the selected country's ISO and the phone text exactly as
	 * displayed. Mode 3 asks for a code, and mode 5, used only on the verify panel, submits it. A
	 * null deviceToken leaves that key out, because JSONObject.put drops null values.
	 */
	private void sendRegisterRequest() {
		try {
			JSONObject payload = new JSONObject();
			JSONObject phoneJS = new JSONObject();
			phoneJS.put("country", selectedCountry.getCountryISO());
			phoneJS.put("number", mPhoneEdit.getText().toString());

			payload.put("phone", phoneJS);
			payload.put("fleetId", DeviceDB.getInstance(this).getFleetId());
			payload.put("deviceToken", deviceToken);
			payload.put("appType", "passenger");
			payload.put("platform", "android");
			payload.put("rv", BuildConfig.VERSION_NAME);
			payload.put("appName", BuildConfig.APP_ID);
			payload.put("ime", DeviceUtils.getDeviceId(this));
			RequestEvent event;
			if (currentView == VIEW_VERIFY_CODE) {
				payload.put("verifyCode", mCodeVerify.getText().toString());
				event = new RequestEvent(payload, QUPService.ACTION_REGISTER, this);
				event.setMode(5);
			} else {
				event = new RequestEvent(payload, QUPService.ACTION_REGISTER, this);
                event.setMode(3);
            }

            callSocket(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	@OnClick(R.id.btn_send)
	void onClickSend() {
		confirmPhoneNumber();
	}

	@SuppressWarnings("unused")
	@OnClick({R.id.tvCountryCode, R.id.tvCountryFlag})
	void onClickCountry() {
		showCountryList();
		hideKeyboard(mPhoneEdit);
	}

	protected void confirmPhoneNumber() {
		try {
			hideKeyboard(mPhoneEdit);
			mPhoneEdit.setError(null);
			String phone = mPhoneEdit.getText().toString();
			// Requires a number other than a lone "+" and a ticked terms checkbox before asking
			// the user to confirm "(code)number".
			if (!TextUtils.isEmpty(phone) && !phone.equals("+")) {
				if (cbTerm.isChecked()) {
					Messages.showMessageConfirm(this, String.format(
							getString(R.string.confirm_phone_number), "(" +
									tvCountryCode.getText().toString() + ")" +
									mPhoneEdit.getText().toString()), R.string.no,
							R.string.yes, new Messages.Listener() {

								@Override
								public void onClick() {
									// Without a token yet, fetchTokenAndRegister obtains one and
									// then sends the request itself; otherwise the request goes
									// out at once.
									if (TextUtils.isEmpty(deviceToken)) {
										fetchTokenAndRegister();
									} else {
										Messages.showProgress(SignInActivity.this);
                                        sendRegisterRequest();
									}

								}
							});
				} else {
					mPhoneEdit.requestFocus();
					Messages.showMessage(SignInActivity.this, R.string.check_tou);
				}
			} else {
				Messages.showToast(this, R.string.fill_phone, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	@OnClick(R.id.llCheckbox)
	void onCheckBoxClick() {
        // Tapping the row toggles the checkbox, so the label area works as well as the box.
        cbTerm.setChecked(!cbTerm.isChecked());
	}

	private void fetchTokenAndRegister() {
		Messages.showProgress(this);
		//use the Firebase token when Play Services are available, else the device id
		if (QUpMap.checkPlayServices(this)) {
			// The Firebase token can still be empty, for instance before one has been issued, and
			// in that case the device id is used.
			deviceToken = FirebaseInstanceId.getInstance().getToken();
		}
		if (TextUtils.isEmpty(deviceToken)) {
			deviceToken = DeviceUtils.getDeviceId(this);
		}
		sendRegisterRequest();
	}

	/**
	 * Closes any progress or message first, then branches on returnCode. Codes 0, 5, 6, 7, 8 and
	 * 10 drop the connection before reporting, -1 offers a retry that resends the last request, 2
	 * opens the code panel and 3 reports a wrong code. Code 1 completes sign-in, and any other
	 * code is ignored.
	 */
	@Override public void onSocketResponse(final String event, final Object obj) {
		try {
			Messages.closeMessage();
			JSONObject response = (JSONObject) obj;
			switch (response.getInt("returnCode")) {
				case 0:
					disconnectSocket();
					Messages.showToast(this, R.string.server_unavailable, false);
					break;
				case -1:
					Messages.showMessageConfirm(this, R.string.error_connection,
							R.string.cancel, R.string.try_again, new Messages.Listener() {

								@Override
								public void onClick() {
									Messages.showProgress(SignInActivity.this);
									sendRegisterRequest();
								}
							});
					break;
				case 1:
					Gson gson = new Gson();
					// Saves the number and the Country as JSON; onCreate reads this back and
					// prefills the screen next time.
					DeviceDB.getInstance(this).addPhoneNumberAndCountry(
							mPhoneEdit.getText().toString(), gson.toJson(selectedCountry));

					String currentRev = response.getString("currentRev");
					// Opens UpdateActivity only when NumberUtils.isOlderVersion holds for the
					// server's currentRev against this app's version and the reminder has not been
					// given yet. Otherwise a passenger with an unedited profile goes to
					// ProfileEditActivity and everyone else to the main screen. The activity
					// finishes in every branch.
					if (NumberUtils.isOlderVersion(currentRev, BuildConfig.VERSION_NAME) && !DeviceDB.getInstance(this).isUpdateAppReminded()) {
						Intent intent = new Intent(this, UpdateActivity.class);
						intent.putExtra("from", 1);
						startActivity(intent);
					} else {
						UserInfo userInfo = UserInfoDB.getInstance(this).getPassengerInfo();
						if (userInfo != null && !userInfo.isEditedProfile()) {
							String avatar = userInfo.getAvatar();
							String firstName = userInfo.getFirstName();
							String lastName = userInfo.getLastName();
							String email = userInfo.getEmail();
							int tips = userInfo.getTips();

							Intent intent = new Intent(this, ProfileEditActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("from", FROM_SIGNIN);
							intent.putExtra("email", email);
							intent.putExtra("ln", lastName);
							intent.putExtra("fn", firstName);
							// Tips are passed as text with a percent sign; for example, 15 becomes
							// "15%".
							intent.putExtra("tip", tips + "%");
							intent.putExtra("fullN", firstName+" "+lastName);
							intent.putExtra("url", avatar);

							startActivity(intent);
						} else {
							startActivityClearTop(QUpMainActivity.class);
						}
					}
					finish();
					break;
				case 2:
					Log.d(tag, "onSocketResponse "+event+ " - "+obj.toString());
					showVerifyCodeView(false);
					break;
				case 3:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Re-enables the up button at once, so after a wrong code the user can
							// return and change the number without the 30-second wait.
							actionBar.setDisplayHomeAsUpEnabled(true);
							Messages.showToast(SignInActivity.this, R.string.incorrect_verify_code, false);
						}
					});
					break;
				case 5:
					disconnectSocket();
					Messages.showToast(this, R.string.incorrect_phone_number, true);
					break;
				case 6:
					disconnectSocket();
					Messages.showToast(this, R.string.server_maintenance, false);
					break;
				case 7:
					disconnectSocket();
					startActivityClearTop(UpdateActivity.class);
					finish();
					break;
				case 8:
					disconnectSocket();
					Messages.showToast(this, R.string.error_account_inactive, false);
					break;
				case 10:
					disconnectSocket();
					Messages.showToast(this, response.getString("msg"), false);
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the country table and chooses the initial country. loadCountries runs in the
	 * background and writes the shared countriesByCode and selectedCountry fields; showCountries
	 * then runs on the main thread with the result.
	 */
	protected class AsyncPhoneInitTask extends AsyncTask<Void, Void, ArrayList<Country>> {
		private Context context;
		/**
		 * Stays -1 when no country row can be selected; showCountries then shows the default flag
		 * and label.
		 */
		private int selectedPosition = -1;
		/**
		 * True when selectedCountry was already set before loading, in which case its views are
		 * already filled and showCountries leaves them alone.
		 */
		private boolean countryResolved;

		AsyncPhoneInitTask(Context context) {
			this.context = context;
		}

		protected ArrayList<Country> loadCountries(Void... params) {
			// Filled off the main thread, so it is handed to the search only in showCountries.
			ArrayList<Country> countries = new ArrayList<>(233);
			BufferedReader in = null;
			try {
				in = new BufferedReader(new InputStreamReader(
						context.getApplicationContext().getAssets().open("countries.dat"), "UTF-8"));
				Country c;
				String line;
				int sort = 0;
				while ((line = in.readLine()) != null) {
					// Each asset line becomes a Country whose sort index is its zero-based line
					// number. Countries with the same dialing code are grouped together in
					// countriesByCode.
					c = new Country(line, sort);
					countries.add(c);
					ArrayList<Country> list = countriesByCode.get(c.getCountryCode());
					if (list == null) {
						list = new ArrayList<>();
						countriesByCode.put(c.getCountryCode(), list);
					}
					list.add(c);
					sort++;
				}
			} catch (IOException e) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
			countryResolved = true;
			if (selectedCountry == null) {
				countryResolved = false;
				String countryCode = SignInActivity.this.getDeviceCountry(context);
				// The region is turned into a dialing code, for example "GB" into 44; an unknown
				// region yields 0. Among the countries sharing that code, the first with priority
				// 0 is chosen, and if none has it selectedCountry stays null.
				int phoneCode = phoneUtil.getCountryCodeForRegion(countryCode);
				ArrayList<Country> list = countriesByCode.get(phoneCode);
				if (list != null) {
					for (Country now : list) {
						if (now.getPriority() == 0) {
							selectedCountry = now;
							selectedPosition = now.getNum();
							break;
						}
					}
				} else {
					// When no country has the detected code, a fallback Country is built from
					// resource values. selectedPosition stays -1 in that case.
					selectedCountry = new Country(getString(R.string.country_line), getResources().getInteger(
							R.integer.country_num));
				}
			} else {
				selectedPosition = selectedCountry.getNum();
			}
			return countries;
		}

		@Override
		protected ArrayList<Country> doInBackground(Void... params) {
			return loadCountries(params);
		}

		@Override
		protected void onPostExecute(ArrayList<Country> countries) {
			showCountries(countries);
		}

		protected void showCountries(ArrayList<Country> countries) {
			try {
				// Any exception is logged. For example, when selectedCountry is still null on the
				// -1 path, setCountryCode fails after the flag and label have already been set.
				SignInActivity.this.countries = countries;
				countryAdapter.clear();
				countryAdapter.addAll(countries);
				listCountryView.setSelection(selectedPosition);

				if (selectedPosition == -1) {
					tvCountryFlag.setBackgroundResource(R.drawable.flag);
					tvCountryCode.setText(R.string.plus_one);
					phoneTextWatcher.setCountryCode(selectedCountry.getCountryCodeStr());
				} else if (!countryResolved) {
					updateCountryViews();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the item through the list view, so the position refers to the filtered results
	 * currently shown.
	 */
	protected AdapterView.OnItemClickListener countryClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			selectedCountry = (Country) listCountryView.getItemAtPosition(position);
			updateCountryViews();
			showPhoneView();
		}
	};

	@Override
	public void onBackPressed() {
		// Finishes from any panel; unlike the up button, it never returns to the phone panel
		// first.
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(VIEW_STATE_KEY, currentView);
		outState.putString(LAST_ENTERED_PHONE_KEY, mPhoneEdit.getText().toString());
		// Only the ISO code is saved, which is all the restored verify request needs.
		outState.putString(LAST_COUNTRY_KEY, selectedCountry == null ? null : selectedCountry.getCountryISO());
		outState.putString(REG_ID_KEY, deviceToken);
		Log.d(tag, "onSaveInstanceState"+currentView);
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		//Load current view, set it as the current view
		currentView = savedInstanceState.getInt(VIEW_STATE_KEY);
		deviceToken = savedInstanceState.getString(REG_ID_KEY);
		Log.d(tag, "onRestoreInstanceState"+currentView);
		switch (currentView) {
			case VIEW_COUNTRY_LIST:
                Log.d(tag, "onRestoreInstanceState LIST_COUNTRY_VIEW");
				showCountryList();
				break;
            case VIEW_PHONE:
                Log.d(tag, "onRestoreInstanceState ENTERED_PHONE_VIEW");
                showPhoneView();
                break;
			case VIEW_VERIFY_CODE:
                Log.d(tag, "onRestoreInstanceState VERIFY_CODE_VIEW");
				// The verify panel is shown without a new 30-second wait. The mode-3 request is
				// sent again using the saved number and ISO, because the restored fields are not
				// read here.
				showVerifyCodeView(true);
				try {
					JSONObject payload = new JSONObject();
					JSONObject phoneJS = new JSONObject();
					phoneJS.put("country", savedInstanceState.getString(LAST_COUNTRY_KEY));
					phoneJS.put("number", savedInstanceState.getString(LAST_ENTERED_PHONE_KEY));

					payload.put("phone", phoneJS);
					payload.put("fleetId", DeviceDB.getInstance(this).getFleetId());
					payload.put("deviceToken", deviceToken);
					payload.put("appType", "passenger");
					payload.put("platform", "android");
					payload.put("rv", BuildConfig.VERSION_NAME);
					payload.put("appName", BuildConfig.APP_ID);
					payload.put("ime", DeviceUtils.getDeviceId(this));

					RequestEvent event = new RequestEvent(payload,
							QUPService.ACTION_REGISTER, this);
					event.setMode(3);
					callSocket(event);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
		}
	}

	@Override protected void onStop() {
		super.onStop();
	}

	@Override protected void onDestroy() {
		// shutdownNow cancels a pending up-button task so it cannot touch this activity's views
		// after destruction.
		scheduler.shutdownNow();
		super.onDestroy();
	}

	@Override protected void onPause() {
		super.onPause();
		hideKeyboard(mPhoneEdit);

	}

	private void showPhoneView() {
		if (menu != null) {
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(
					menu.findItem(R.id.actionSearch));
			// Clearing the query triggers onQueryTextChange with "", which every name contains, so
			// the full country list is restored.
			searchView.setQuery("", false);
			menu.findItem(R.id.actionSearch).setVisible(false);
		}
		actionBar.setTitle(getString(R.string.app_name));
		actionBar.setDisplayHomeAsUpEnabled(false);
		currentView = VIEW_PHONE;
		// The panels are l1 for phone, l2 for the code and l4 for the country list; exactly one is
		// made visible.
		findById(R.id.l4).setVisibility(View.GONE);
		findById(R.id.l2).setVisibility(View.GONE);
		findById(R.id.l1).setVisibility(View.VISIBLE);
		showPhoneKeyboard(mPhoneEdit);
	}

	private void showCountryList() {
		if (menu != null) {
			menu.findItem(R.id.actionSearch).setVisible(true);
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.your_country));
		currentView = VIEW_COUNTRY_LIST;

		// Starts another load when nothing has been loaded yet, for example after the asset could
		// not be read.
		if (countriesByCode == null || countriesByCode.size() <= 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new AsyncPhoneInitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new AsyncPhoneInitTask(this).execute();
			}
		}

		findById(R.id.l1).setVisibility(View.GONE);
		findById(R.id.l2).setVisibility(View.GONE);
		findById(R.id.l4).setVisibility(View.VISIBLE);
	}

	/**
	 * recreate is true when restoring state and shows the up button at once. A fresh entry delays
	 * the up button for 30 seconds and then shows it only if the code panel is still current.
	 */
	private void showVerifyCodeView(boolean recreate) {
        Log.d(tag, "showVerifyCodeView");
		// A reply that reaches a screen already destroyed (e.g. rotated meanwhile) schedules nothing.
		if (recreate) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		} else if (!scheduler.isShutdown()) {
			// The delayed task runs on the scheduler thread, so it posts to the l2 view to change
			// the action bar on the UI thread.
			scheduler.schedule(new Runnable() {
				@Override
				public void run() {
					findById(R.id.l2).post(new Runnable() {
						@Override
						public void run() {
							if (currentView == VIEW_VERIFY_CODE) {
								actionBar.setDisplayHomeAsUpEnabled(true);
							}
						}
					});
				}
			}, 30, TimeUnit.SECONDS);
		}
		currentView = VIEW_VERIFY_CODE;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findById(R.id.l1).setVisibility(View.GONE);
				findById(R.id.l4).setVisibility(View.GONE);
				findById(R.id.l2).setVisibility(View.VISIBLE);

				actionBar.setTitle("(" + tvCountryCode.getText().toString() + ")"
						+ mPhoneEdit.getText().toString());
				// Clearing the field triggers onTextChangeVerifyCode with empty text, which it
				// ignores.
				mCodeVerify.getText().clear();
				showCodeKeyboard(mCodeVerify);

				if ("cityride".endsWith("fleetgo") &&
						DeviceDB.getInstance(SignInActivity.this).getFleetId().toLowerCase().startsWith("demo"))
					findById(R.id.tvUse3210).setVisibility(View.VISIBLE);
			}
		});
	}

	@Override public boolean onQueryTextSubmit(String s) {
		return false;
	}

	@Override public boolean onQueryTextChange(final String newText) {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Matches case-insensitively anywhere in the name; for example, "ind" keeps
					// both India and Indonesia. Returning false leaves the SearchView's default
					// handling in place.
					ArrayList<Country> listSearch = new ArrayList<>();
					for (Country country : countries) {
						if (country.getName().toUpperCase().contains(newText.toUpperCase())) {
							listSearch.add(country);
						}
					}
					countryAdapter.clear();
					countryAdapter.addAll(listSearch);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override public boolean onClose() {
		return false;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 4:
				// A resultCode of 0 equals Activity.RESULT_CANCELED.
				if (resultCode == 0) {
					Toast.makeText(this, R.string.google_play_required, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	protected void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Posting defers showSoftInput until the view's message queue runs, after focus has been
	 * taken.
	 */
	protected void showPhoneKeyboard(View v) {
		v.requestFocus();
		v.post(showPhoneKeyboard);
	}

	protected void showCodeKeyboard(View v) {
		v.requestFocus();
		v.post(showCodeKeyboardTask);
	}

	/**
	 * Kept in fields so that every call posts the same Runnable instance; each one targets its own
	 * field regardless of the view passed in.
	 */
	private Runnable showPhoneKeyboard = new Runnable() {
		@Override
		public void run() {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(mPhoneEdit, 0);
			}
		}
	};

	private Runnable showCodeKeyboardTask = new Runnable() {
		@Override
		public void run() {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(mCodeVerify, 0);
			}
		}
	};
}
