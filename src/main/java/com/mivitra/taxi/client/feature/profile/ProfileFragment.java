/*
 * Shows the passenger's profile and saved home and frequent addresses, and opens the edit and
 * address-search screens. refreshProfile fills the injected views from the local user, fleet,
 * device and recent-location stores and loads the avatar with Picasso; it runs from onViewCreated
 * and again after a successful edit. The address rows start a search with request code 3 and the
 * menu's edit action uses ACTION_EDIT, and onActivityResult uses these codes to reload everything
 * or patch one address line.
 */
package com.mivitra.taxi.client.feature.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgFragment;
import com.mivitra.taxi.client.core.control.RoundedImageView;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.database.FleetInfoDB;
import com.mivitra.taxi.client.core.database.RecentLocationDB;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.model.user.UserInfo;
import com.mivitra.taxi.client.core.util.Messages;
import com.mivitra.taxi.client.feature.location.SearchLocationActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import javax.inject.Inject;

public class ProfileFragment extends PsgFragment {
	/**
	 * Request code for the edit screen; it must differ from 3, the literal code used for address
	 * searches, or onActivityResult would mix the two up.
	 */
	public static final int ACTION_EDIT = 1;
	@InjectView(R.id.imAvatarProfile)
	RoundedImageView mAvatarProfile;
	@InjectView(R.id.tvPhoneProfile)
	EditText mEditTextPhone;
	@InjectView(R.id.tvEmailProfile)
	TextView mEditTextEmail;
	@InjectView(R.id.tvLastName)
	EditText mEditTextLastName;
	@InjectView(R.id.tvFirstName)
	EditText mEditTextFirstName;
	@InjectView(R.id.tvTipDefault)
	EditText mEditTextTip;
	@InjectView(R.id.tvFullName)
	TextView tvFullName;
	@InjectView(R.id.progressAvatar)
	View mProgressAvatar;
	@Inject
	Picasso picasso;
	@InjectView(R.id.imvEditHomeAddress)
	ImageView imvEditHomeAddress;
	@InjectView(R.id.tvHomeAddressProfile)
	TextView tvHomeAddressProfile;
	@InjectView(R.id.imvEditFrequentAddress)
	ImageView imvEditFrequentAddress;
	@InjectView(R.id.tvFrequentAddressProfile)
	TextView tvFrequentAddressProfile;
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Without this, onCreateOptionsMenu is never called and the edit action does not appear.
		setHasOptionsMenu(true);
		setActionBarTitle(R.string.menu_profile);
		refreshProfile();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.profile_activity;
	}

	/**
	 * If no passenger is stored, the profile fields keep their layout contents and only the
	 * address lines are updated.
	 */
	private void refreshProfile() {
		UserInfo psgInfo = UserInfoDB.getInstance(getActivity()).getPassengerInfo();
		if (psgInfo != null) {
			// First name A and last name B give "A B".
			tvFullName.setText(String.format("%s %s", psgInfo.getFirstName(), psgInfo.getLastName()));
			mEditTextPhone.setText(psgInfo.getPhoneFormat().getFull());
			mEditTextEmail.setText(psgInfo.getEmail());
			mEditTextLastName.setText(psgInfo.getLastName());
			mEditTextFirstName.setText(psgInfo.getFirstName());
			if (FleetInfoDB.getInstance(getActivity()).isTipActive()) {
				// A stored tip of 10 displays as "10%"; when tips are off, the whole tip row is
				// hidden, found through the activity rather than this fragment's view.
				mEditTextTip.setText(String.format("%s%%", String.valueOf(psgInfo.getTips())));
			}else {
				getActivity().findViewById(R.id.llTipDefault).setVisibility(View.GONE);
			}

			// The spinner is shown before loading and hidden by either Picasso callback, or at
			// once when there is no avatar path.
			mProgressAvatar.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(psgInfo.getAvatar())) {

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
				// The avatar value is a path appended to the device's image base URL; NO_CACHE
				// skips the disk cache so each refresh fetches the image again, and noFade drops
				// Picasso's fade-in.
				String url = DeviceDB.getInstance(getActivity()).getImageUrl() + psgInfo.getAvatar();
				picasso.load(url).noFade().networkPolicy(NetworkPolicy.NO_CACHE).into(mAvatarProfile, callback);
			} else {
				mProgressAvatar.setVisibility(View.GONE);
			}
		}
		// A missing saved address leaves its text unchanged and only hides the edit icon.
		BookingLocation home = RecentLocationDB.getInstance(getActivity()).getHome();
		if (home != null){
			tvHomeAddressProfile.setText(home.getAddress());
			imvEditHomeAddress.setVisibility(View.VISIBLE);
		} else {
			imvEditHomeAddress.setVisibility(View.GONE);
		}
		
		BookingLocation frequent = RecentLocationDB.getInstance(getActivity()).getFrequent();
		if (frequent != null){
			tvFrequentAddressProfile.setText(frequent.getAddress());
			imvEditFrequentAddress.setVisibility(View.VISIBLE);
		} else {
			imvEditFrequentAddress.setVisibility(View.GONE);
		}
	}

	@OnClick(R.id.llAddressHome)
	void onHomeAddressClick() {
		Intent searchAddress = new Intent(getActivity(), SearchLocationActivity.class);
		// onActivityResult reads searchType back from the result to tell home from frequent, so
		// both rows can share request code 3.
		searchAddress.putExtra("searchType", SearchLocationActivity.SearchType.home);
		startActivityForResult(searchAddress, 3);
	}
	
	@OnClick(R.id.llAddressFrequent)
	void onFrequentAddressClick() {
		Intent searchAddress = new Intent(getActivity(), SearchLocationActivity.class);
		searchAddress.putExtra("searchType", SearchLocationActivity.SearchType.frequent);
		startActivityForResult(searchAddress, 3);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.action_edit, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown items return false so the activity or other fragments can still handle them.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.actionEdit:
				openProfileEdit();
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	private void openProfileEdit() {
		
		Intent i = new Intent(getActivity(), ProfileEditActivity.class);
		Bundle args = new Bundle();
		args.putString("from", "ProfileActivity");
		// Values come from the displayed views rather than the store, so tip carries the "%"
		// suffix added in refreshProfile, for example "10%".
		args.putString("email", mEditTextEmail.getText().toString());
		args.putString("ln", mEditTextLastName.getText().toString());
		args.putString("fn", mEditTextFirstName.getText().toString());
		args.putString("tip", mEditTextTip.getText().toString());
		args.putString("fullN", tvFullName.getText().toString());
		args.putString("url", UserInfoDB.getInstance(getActivity()).getAvatar());
		i.putExtras(args);
		startActivityForResult(i, ACTION_EDIT);
	}
	
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		
		// Any exception while handling the result is printed and swallowed, leaving the screen as
		// it was.
		try{
			// Keeps the soft keyboard hidden on return from the edit or search screen.
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			switch (resultCode) {
				case Activity.RESULT_OK:
					switch (requestCode) {
					case ACTION_EDIT:
						Messages.showToast(getActivity(), getString(R.string.change_profile_ok), false);
						// A successful edit reloads every field from the store instead of reading
						// values from data.
						refreshProfile();
						break;
					case 3:
						SearchLocationActivity.SearchType type = (SearchLocationActivity.SearchType) data.getSerializableExtra("searchType");
						String searchAddress = data.getStringExtra("searchAddress");
						if (type == SearchLocationActivity.SearchType.home){
							// A successful search that returns no address clears the line and
							// hides its edit icon.
							if (searchAddress == null) {
								tvHomeAddressProfile.setText("");
								imvEditHomeAddress.setVisibility(View.GONE);
							} else {
								tvHomeAddressProfile.setText(searchAddress);
								imvEditHomeAddress.setVisibility(View.VISIBLE);
							}
						} else if (type == SearchLocationActivity.SearchType.frequent){
							if (searchAddress == null) {
								tvFrequentAddressProfile.setText("");
								imvEditFrequentAddress.setVisibility(View.GONE);
							} else {
								tvFrequentAddressProfile.setText(searchAddress);
								imvEditFrequentAddress.setVisibility(View.VISIBLE);
							}
						}
						break;
					default:
						break;
					}
					break;
				default:
					// Cancelled or failed results clear the matching address only when data is
					// present and the request was an address search; without data nothing changes.
					if (data != null){
						if (requestCode == 3){
							SearchLocationActivity.SearchType type = (SearchLocationActivity.SearchType) data.getSerializableExtra("searchType");
							if (type == SearchLocationActivity.SearchType.home){
								tvHomeAddressProfile.setText("");
								imvEditHomeAddress.setVisibility(View.GONE);
							} else if (type == SearchLocationActivity.SearchType.frequent){
								tvFrequentAddressProfile.setText("");
								imvEditFrequentAddress.setVisibility(View.GONE);
							}
						}
						break;
					}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}

}
