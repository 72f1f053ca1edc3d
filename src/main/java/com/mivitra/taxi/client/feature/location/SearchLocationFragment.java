/*
 * Lets the user pick a location from recent history, a saved home or frequent address, or search
 * results, and posts the chosen item on the bus. The list is refilled by setting a new adapter
 * each time, and onItemClick checks the adapter's class to decide whether it posts a
 * BookingLocation or a PlaceAutocomplete. The search type from the arguments picks the start
 * state: history for to and from, and a single saved entry for home or frequent. Tapping an edit
 * icon records home or frequent in currentView and isHomeClick. onRemoveAddressClick reads
 * isHomeClick to choose which saved address goes into the edit request it sends.
 */
package com.mivitra.taxi.client.feature.location;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgFragment;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.database.RecentLocationDB;
import com.mivitra.taxi.client.core.map.PlaceAutocomplete;
import com.mivitra.taxi.client.core.util.Messages;
import com.mivitra.taxi.client.core.util.ServiceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchLocationFragment extends PsgFragment {

	/**
	 * currentView holds one of these. The edit-mode methods set 1 for home and 2 for frequent.
	 */
	static final int VIEW_DEFAULT = 0;
	static final int VIEW_HOME = 1;
    static final int VIEW_FREQUENT = 2;

	@InjectView(R.id.lvLocation) ListView mListViewLocation;
	@InjectView(R.id.llHomeAddress) LinearLayout llHomeAddress;
	@InjectView(R.id.tvHistory) TextView tvHistory;
	@InjectView(R.id.btn_remove_address) Button btnRemoveAddress;

    @InjectView(R.id.tvAddressFrequentSaved) TextView tvAddressFrequentSaved;
	@InjectView(R.id.tvAddressHomeSaved) TextView tvAddressHomeSaved;
	@InjectView(R.id.imvHomeSaved) ImageView imvHomeSaved;
    @InjectView(R.id.imvFrequentSaved) ImageView imvFrequentSaved;

    /**
     * isRemove turns true once a remove request is sent. isHomeClick is true after the last edit
     * mode was home and false after it was frequent.
     */
    public boolean isRemove;
    public boolean isHomeClick;
    /**
     * keySearch takes the key of the last list fill. History and saved-entry fills pass null.
     */
    public String keySearch;
    public int currentView = VIEW_DEFAULT;
    /**
     * Loaded on the first setAdapterHistory call and then reused, so later calls do not query the
     * database again.
     */
    private List<BookingLocation> recentLocations;
    SearchLocationActivity.SearchType searchType;
    BookingLocation home, frequent;

    @Override
	protected int getLayoutId() {
		return R.layout.search_location_fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The arguments must carry SEARCH_TYPE. Only the to and from types start with the history
		// list.
		searchType = (SearchLocationActivity.SearchType) (getArguments().getSerializable(SearchLocationActivity.SEARCH_TYPE));
		if (searchType == SearchLocationActivity.SearchType.to || searchType == SearchLocationActivity.SearchType.from) {
            setAdapterHistory();
		}

        // Both saved entries are read once here and kept in home and frequent. An edit icon is
        // visible only when its entry exists.
        home = RecentLocationDB.getInstance(getActivity()).getHome();
        frequent = RecentLocationDB.getInstance(getActivity()).getFrequent();
        if(home != null) {
            tvAddressHomeSaved.setText(home.getAddress());
            imvHomeSaved.setVisibility(View.VISIBLE);
        }
        else {
            imvHomeSaved.setVisibility(View.GONE);
        }

        if(frequent != null) {
            tvAddressFrequentSaved.setText(frequent.getAddress());
            imvFrequentSaved.setVisibility(View.VISIBLE);
        }
        else {
            imvFrequentSaved.setVisibility(View.GONE);
        }
        // The home and frequent types replace the list with their single saved entry and hide the
        // saved-address block and history label.
        if (searchType == SearchLocationActivity.SearchType.home) {
			showHomeView();
		} else if (searchType == SearchLocationActivity.SearchType.frequent) {
            showFrequentView();
        }
	}

	/**
	 * A null address clears the text and hides the edit icon, so a later tap on the text takes the
	 * empty branch of onAddressHomeClick instead of posting.
	 */
	void setHomeAddressText(String address) {
		if (address == null) {
			tvAddressHomeSaved.setText("");
			imvHomeSaved.setVisibility(View.GONE);
		}
		else {
			tvAddressHomeSaved.setText(address);
			imvHomeSaved.setVisibility(View.VISIBLE);
		}

	}

    void setFrequentAddressText(String address) {
        if (address == null) {
            tvAddressFrequentSaved.setText("");
            imvFrequentSaved.setVisibility(View.GONE);
        }
        else {
            tvAddressFrequentSaved.setText(address);
            imvFrequentSaved.setVisibility(View.VISIBLE);
        }

    }

	/**
	 * With no history an empty HomeFrequentAdapter is set, so onItemClick still finds an adapter
	 * type it knows. Otherwise the history goes through updateViewFoursquare with a null key.
	 */
	public void setAdapterHistory() {
        if (recentLocations == null) {
            recentLocations = RecentLocationDB.getInstance(getActivity()).getRecentLocation();
        }

        if (null == recentLocations || recentLocations.isEmpty()) {
            HomeFrequentAdapter adapter = new HomeFrequentAdapter(getActivity());
            mListViewLocation.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            updateViewFoursquare(recentLocations, null);
        }
	}

    /**
     * The list is replaced and the remove button shown only when a frequent entry exists.
     * Otherwise the list keeps its previous contents and only the block and label are hidden.
     */
    private void showFrequentView() {
        if (frequent != null) {
            btnRemoveAddress.setVisibility(View.VISIBLE);
            List<BookingLocation> frequentLocations = new ArrayList<BookingLocation>();
            frequentLocations.add(frequent);
            updateViewFoursquare(frequentLocations, null);
        }

        llHomeAddress.setVisibility(View.GONE);
        tvHistory.setVisibility(View.GONE);
    }

	/**
	 * Same steps as showFrequentView, applied to the saved home entry.
	 */
	private void showHomeView() {

        if (home != null) {
            List<BookingLocation> homeLocations = new ArrayList<BookingLocation>();
            homeLocations.add(home);
            updateViewFoursquare(homeLocations, null);
            btnRemoveAddress.setVisibility(View.VISIBLE);
        }

        llHomeAddress.setVisibility(View.GONE);
        tvHistory.setVisibility(View.GONE);
	}

    /**
     * Edit mode is set first, so currentView and isHomeClick already name home when the list shows
     * the saved entry.
     */
    @OnClick(R.id.imvHomeSaved)
    void onEditHomeAddress() {
        setHomeEditMode();
        showHomeView();
    }

    @OnClick(R.id.imvFrequentSaved)
    void onEditFrequentAddress() {
        setFrequentEditMode();
        showFrequentView();
    }

    private void setHomeEditMode() {
        currentView = VIEW_HOME;
        isHomeClick = true;
        ((SearchLocationActivity) getActivity()).mSearchView.setQueryHint(getString(R.string.hint_add_address));
    }

    private void setFrequentEditMode() {
        currentView = VIEW_FREQUENT;
        isHomeClick = false;
        ((SearchLocationActivity) getActivity()).mSearchView.setQueryHint(getString(R.string.hint_add_address));
    }

    /**
     * The text, not the database, decides the branch. Non-empty text means a home entry was shown,
     * so it is read again and posted. Empty text leaves an empty list and enters home edit mode.
     * Any exception is only printed.
     */
    @OnClick(R.id.tvAddressHomeSaved)
	void onAddressHomeClick() {
		try {
			if (!TextUtils.isEmpty(tvAddressHomeSaved.getText())) {
				BookingLocation selectedLocation = RecentLocationDB.getInstance(getActivity()).getHome();
				bus.post(selectedLocation);
			}
            else {
                llHomeAddress.setVisibility(View.GONE);
                tvHistory.setVisibility(View.GONE);
                HomeFrequentAdapter adapter = new HomeFrequentAdapter(getActivity());
                mListViewLocation.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                setHomeEditMode();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors onAddressHomeClick for the frequent entry, ending in frequent edit mode when no
	 * address is shown.
	 */
	@OnClick(R.id.tvAddressFrequentSaved)
	void onAddressFrequentClick() {
		try {
			if (!TextUtils.isEmpty(tvAddressFrequentSaved.getText())) {
				BookingLocation selectedLocation = RecentLocationDB.getInstance(getActivity()).getFrequent();
				bus.post(selectedLocation);
			}
            else {
                llHomeAddress.setVisibility(View.GONE);
                tvHistory.setVisibility(View.GONE);
                HomeFrequentAdapter adapter = new HomeFrequentAdapter(getActivity());
                mListViewLocation.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                setFrequentEditMode();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@OnClick(R.id.btn_remove_address)
	void onRemoveAddressClick() {
		Messages.showProgress(getActivity());
        JSONObject param;
		// The home entry (type 0) is used when the fragment was opened for home or home edit was
		// chosen last. Otherwise the frequent entry (type 1) is used. geo is [lng, lat] and the
		// builder takes lat, lng, as in SearchLocationActivity's save.
		if(searchType == SearchLocationActivity.SearchType.home || isHomeClick) {
            BookingLocation homeLocation = RecentLocationDB.getInstance(getActivity()).getHome();
            param = ServiceUtils.getJSONUpdateHomeAddress(0, homeLocation.getAddress(), homeLocation.getZipCode(), "", homeLocation.getCity(),true, homeLocation.getGeo()[1], homeLocation.getGeo()[0]);
        }
        else
        {
            BookingLocation frequentLocation = RecentLocationDB.getInstance(getActivity()).getFrequent();
            param = ServiceUtils.getJSONUpdateHomeAddress(1, frequentLocation.getAddress(), frequentLocation.getZipCode(), "", frequentLocation.getCity(),true, frequentLocation.getGeo()[1], frequentLocation.getGeo()[0]);
        }
        // Set before sendRequest, so the flag is already true by the time any response to this
        // request arrives.
        isRemove = true;
        sendRequest(new RequestEvent(param, "editProfileAddressPax", (SearchLocationActivity) getActivity()));
	}

	@OnItemClick(R.id.lvLocation)
	public void onItemClick(int position) {
		// The adapter's class tells which kind of item the tapped row holds. Any other adapter
		// type posts nothing.
		Adapter adapter = mListViewLocation.getAdapter();
		if (adapter instanceof HomeFrequentAdapter) {
			HomeFrequentAdapter homeFrequentAdapter = (HomeFrequentAdapter) adapter;
            BookingLocation selectedLocation = homeFrequentAdapter.getItem(position);
            bus.post(selectedLocation);
		} else if (adapter instanceof PlaceAdapter) {
			PlaceAdapter placeAdapter = (PlaceAdapter) adapter;
			PlaceAutocomplete selectedLocation = placeAdapter.getItem(position);
			bus.post(selectedLocation);
		}
	}

	/**
	 * Each call builds a fresh adapter, so the list shows only these results. A later tap posts a
	 * PlaceAutocomplete.
	 */
	public void updateViewPlace(List<PlaceAutocomplete> predictionResults, String key) {
		keySearch = key;
		PlaceAdapter adapter = new PlaceAdapter(getActivity());
		adapter.addAll(predictionResults);
		mListViewLocation.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Serves history, saved entries and lookup results alike. Rows tapped after this fill post
	 * BookingLocation objects.
	 */
	public void updateViewFoursquare(List<BookingLocation> predictionResults, String key) {
		keySearch = key;
		HomeFrequentAdapter adapter = new HomeFrequentAdapter(getActivity());
		adapter.addAll(predictionResults);
		mListViewLocation.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
}
