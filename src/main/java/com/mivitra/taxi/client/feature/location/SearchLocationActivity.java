/*
 * Lets the user search for a place and either return it to the caller as a pickup or destination,
 * or save it on the server as the home or frequent address. Typing in the SearchView is debounced
 * by SearchRunnable, which queries Google Places through GetPlaceBackground or calls
 * autocompleteTencent, and passes the results to the single SearchLocationFragment. A tapped
 * prediction arrives through the Otto @Subscribe handlers. A Google place is resolved with
 * detailGG and onPlaceDetail, while a save is sent as the editProfileAddressPax socket request,
 * whose answer handleEditAddressResponse applies to RecentLocationDB and the result Intent. The
 * fragment's currentView, searchType, isHomeClick and isRemove flags, together with the shared
 * fields below, choose every branch.
 */
package com.mivitra.taxi.client.feature.location;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.InjectView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.mapprovider.model.PlaceDetailResponse;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgActivity;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.database.FleetInfoDB;
import com.mivitra.taxi.client.core.database.RecentLocationDB;
import com.mivitra.taxi.client.core.map.PlaceAutocomplete;
import com.mivitra.taxi.client.core.map.PlaceDetailAutocomplete;
import com.mivitra.taxi.client.core.map.SearchDetailResponse;
import com.mivitra.taxi.client.core.util.Messages;
import com.mivitra.taxi.client.core.util.ServiceUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchLocationActivity extends PsgActivity implements SearchView.OnCloseListener,
		SearchView.OnQueryTextListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	public static final int SEARCH_LOCATION_FOR_BOOK = 1;
	public static final int SEARCH_LOCATION_FOR_DESTINATION = 2;
	public static final int SEARCH_LOCATION_FOR_SAVE = 3;
	/**
	 * Intent extra keys. SEARCH_TYPE carries a SearchType as a Serializable, SEARCH_ADDRESS
	 * carries the chosen address text, and SEARCH_RESULT carries a SearchDetailResponse.
	 */
	public static final String SEARCH_TYPE = "searchType";
	public static final String SEARCH_ADDRESS = "searchAddress";
	public static final String SEARCH_RESULT = "searchResult";

	/**
	 * Filled by the members injector. setupTitle reads it, so it must be set before onCreate
	 * reaches that call.
	 */
	@Inject
	ActionBar actionBar;

	@InjectView(R.id.pager)
	ViewPager mViewPager;

	@InjectView(R.id.pagerTabStrip)
	TabLayout mPagerTabStrip;

	/**
	 * Assigned in onCreateOptionsMenu. resetSearch and the socket-answer handler both use it, so
	 * they assume the options menu has already been built.
	 */
	public SearchView mSearchView;
	
	private GoogleApiClient apiClient;
	/**
	 * The latest scheduled search that has not run yet; it is kept so the next keystroke can
	 * remove it from handler.
	 */
	private SearchRunnable pendingSearch;
	/**
	 * True while the first tab is selected; SearchRunnable only queries when this is true.
	 */
	private boolean googleTabSelected = true;
	/**
	 * Loaded from DeviceDB in onCreate. showPredictions also sets it to true, after which searches
	 * go straight to autocompleteTencent.
	 */
	private boolean inChina;
	private Handler handler = new Handler();

	/**
	 * State for the place being picked. placeId and description come from the tapped prediction,
	 * geocodeRequested limits the geocode retry to one, lastQuery is the last searched text
	 * lowercased and trimmed, and detailLocation is the place to return or save, which
	 * handleEditAddressResponse later writes to RecentLocationDB.
	 */
	String placeId;
	boolean geocodeRequested;
	CharSequence description;
	String lastQuery;
	BookingLocation detailLocation;
	@Override
	protected int getLayoutId() {
		return R.layout.search_pager_view;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTitle();
		setupViewPager();

		// The client is only built here and is connected in onStart; until it connects,
		// queryAutocomplete logs an error and returns null.
		apiClient = new GoogleApiClient.Builder(this)
				.addApi(Places.GEO_DATA_API)
				.addApi(Places.PLACE_DETECTION_API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		inChina = DeviceDB.getInstance(this).isInChina();

	}

	/**
	 * Chooses the action bar title from the SEARCH_TYPE extra. A missing extra leaves the title
	 * unchanged.
	 */
	private void setupTitle() {
		Intent intent = getIntent();
		SearchType type = (SearchType)intent.getSerializableExtra(SEARCH_TYPE);
		if(type == SearchType.from) {
			actionBar.setTitle(R.string.pick_up_location);
		} else if(type == SearchType.to) {
			actionBar.setTitle(R.string.destination);
		} else if(type == SearchType.home) {
			actionBar.setTitle(R.string.home);
		} else if(type == SearchType.frequent) {
			actionBar.setTitle(R.string.frequent);
		}
	}
	/**
	 * Links the tabs and the pager in both directions: selecting a tab moves the pager and may
	 * repeat the last search, and swiping a page selects the matching tab.
	 */
	private void setupViewPager() {
		SearchLocationPagerAdapter adapter = new SearchLocationPagerAdapter(getSupportFragmentManager());

		mViewPager.setAdapter(adapter);

		mPagerTabStrip.setupWithViewPager(mViewPager);
		mPagerTabStrip.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// The search is repeated with lastQuery unless the fragment already shows results
				// for it. For example, lastQuery "hanoi" with keySearch "hanoi" does nothing,
				// while an empty keySearch schedules a new debounced search.
				googleTabSelected = isFirstPosition(tab.getPosition());
				SearchLocationFragment fragment = getFragmentAt(mViewPager.getCurrentItem());
				if (fragment != null && (lastQuery == null || TextUtils.isEmpty(fragment.keySearch) || !fragment.keySearch.equals(lastQuery))) {
					onQueryTextChange(lastQuery);
				}
				mViewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
		mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mPagerTabStrip));

		mViewPager.setCurrentItem(0);
	}

	private boolean isFirstPosition(int position) {
		return position == 0;
	}

	/**
	 * Returns null until the adapter has instantiated the page, because findFragment looks the
	 * fragment up by the tag recorded in instantiateItem.
	 */
	private SearchLocationFragment getFragmentAt(int position) {
		SearchLocationPagerAdapter adapter = (SearchLocationPagerAdapter) mViewPager.getAdapter();
		return (SearchLocationFragment) adapter.findFragment(position);
	}

	/**
	 * Handles a prediction posted on the bus. An item with a placeId is resolved through detailGG,
	 * and both its success and failure end in onPlaceDetail (failure passes an empty
	 * PlaceDetailResponse). An item that already carries its detail is used at once.
	 */
	@Subscribe
	public void onItemClick(PlaceAutocomplete item) {
		if(!TextUtils.isEmpty(item.placeId)) {//search Google
			placeId = String.valueOf(item.placeId);
			description = item.description;
			// Reset on each tap so onPlaceDetail can make its geocode retry once for this place.
			geocodeRequested = false;
            provideQUpLocationClient(false).detailGG(placeId, Locale.getDefault().getLanguage(), getString(R.string.aipKey_detail), new Callback<PlaceDetailResponse>() {
                @Override
                public void success(PlaceDetailResponse placeDetailResponse, Response response) {
                    onPlaceDetail(placeDetailResponse);
                }

                @Override
                public void failure(RetrofitError error) {
                    onPlaceDetail(new PlaceDetailResponse());
                }
            });
		}
		else if(item.getSearchDetail() != null){
			// A place from the map server carries its detail; a home or frequent one is saved as
			// onPlaceDetail saves a Google place.
			SearchLocationFragment fragment = getFragmentAt(mViewPager.getCurrentItem());
			// Only a pickup or destination search on the default view returns the place. Any other
			// view or type saves it instead: as home when the type is home or the home row was
			// tapped, otherwise as frequent.
			if (fragment.currentView != SearchLocationFragment.VIEW_DEFAULT || (fragment.searchType != SearchType.from && fragment.searchType != SearchType.to)) {
				detailLocation = item.getSearchDetail();
				if (fragment.searchType != SearchType.home && !fragment.isHomeClick) {
					saveFrequentAddress(detailLocation);
				} else {
					saveHomeAddress(detailLocation);
				}
				// The activity stays open here; it finishes only when the socket answer is
				// handled.
				return;
			}

			// The launching Intent is reused as the result, so its SEARCH_TYPE extra goes back to
			// the caller as well.
			Intent result = getIntent();
			result.putExtra(SEARCH_RESULT, new SearchDetailResponse(item.getSearchDetail()));
			result.putExtra(SEARCH_ADDRESS, item.getSearchDetail().getAddress());
			setResult(Activity.RESULT_OK, result);
			finish();

		}
	}
	/**
	 * Called with both the detail response and the geocode response. If the address equals the
	 * vicinity, one geocodeDetailGG request is made, and its answer re-enters this method with
	 * geocodeRequested already true, so it falls through to return or save. Any exception is only
	 * printed.
	 */
	public void onPlaceDetail(PlaceDetailResponse placeDetailResponse) {
		try {
			detailLocation = placeDetailResponse.getSearchDetail();
			if(detailLocation != null) {
				if (detailLocation.getAddress().equals(detailLocation.getVicinity()) && !geocodeRequested) {
					geocodeRequested = true;
					provideQUpLocationClient(false).geocodeDetailGG(placeId,
							Locale.getDefault().getLanguage(),
							getString(R.string.aipKey_detail),
							new Callback<PlaceDetailResponse>() {
								@Override
								public void success(PlaceDetailResponse placeDetailResponse, Response response) {
									onPlaceDetail(placeDetailResponse);
								}

								@Override
								public void failure(RetrofitError error) {
									onPlaceDetail(new PlaceDetailResponse());
								}
							}
					);
				}
				else {
					// With address format 1, the prediction's description replaces the address,
					// cut before its last comma: "12 Main St, Springfield, Country" becomes "12
					// Main St, Springfield". If there is no comma, lastIndexOf gives -1, substring
					// throws, and the full description is kept.
					if(FleetInfoDB.getInstance(this).getGoogleAddressFormat() == 1) {
						try {
							description = description.toString().substring(0, description.toString().lastIndexOf(","));
						} catch (Exception e) {
							e.printStackTrace();
						}
						detailLocation.setAddress(description.toString());
					}
					// Uses the same routing rule as onItemClick, but the result carries only
					// SEARCH_RESULT and no SEARCH_ADDRESS.
					if (getFragmentAt(mViewPager.getCurrentItem()).currentView == SearchLocationFragment.VIEW_DEFAULT && (getFragmentAt(mViewPager.getCurrentItem()).searchType == SearchType.from
							|| getFragmentAt(mViewPager.getCurrentItem()).searchType == SearchType.to)) {

						Intent result = getIntent();
						result.putExtra(SEARCH_RESULT, new SearchDetailResponse(detailLocation));
						setResult(RESULT_OK, result);
						finish();
					} else if (getFragmentAt(mViewPager.getCurrentItem()).searchType != SearchType.home && !getFragmentAt(mViewPager.getCurrentItem()).isHomeClick) {
						saveFrequentAddress(detailLocation);
					} else {
						saveHomeAddress(detailLocation);
					}
				}
			} else {
				// Reached when the response has no detail, for example after the empty response
				// passed on a failed request.
				Messages.showToast(SearchLocationActivity.this, R.string.google_location_error, false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A history entry is returned unchanged, whatever the search type, with no detail lookup and
	 * no save request.
	 */
	@Subscribe
	public void onItemRecentLocationClick(BookingLocation item) {

		Intent result = getIntent();
		result.putExtra(SEARCH_RESULT, new SearchDetailResponse(item));
		result.putExtra(SEARCH_ADDRESS, item.getAddress());
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	@Override
	public void onRequestNetworkError() {
		super.onRequestNetworkError();
		// Clearing the flag makes a later socket answer count as a save rather than a removal.
		getFragmentAt(mViewPager.getCurrentItem()).isRemove = false;
	}

	@Override
	public void onSocketResponse(String event, Object object) {
		switch (event) {
		case "editProfileAddressPax":
			handleEditAddressResponse((JSONObject)object);
			break;

		default:
			break;
		}
		Messages.closeMessage();
	}

	/**
	 * Code 1 means the server accepted the change, and the current fragment's isRemove flag tells
	 * whether it was a removal or a save. For the home or frequent search type, RecentLocationDB
	 * is updated and the activity finishes with SEARCH_TYPE, plus the address when saving. For
	 * other types, the change is made on the UI thread after returning the fragment to its default
	 * view, and isHomeClick chooses home or frequent. Any other code shows R.string.remove_failed.
	 */
	private void handleEditAddressResponse(JSONObject jsonObject) {

		try {
			// The code arrives as a JSON string and is parsed to int. A non-numeric value throws
			// into the outer catch, which also skips clearing the query below.
			int code = Integer.parseInt(jsonObject.getString("code"));
			switch (code) {
			case 1:
				if(getFragmentAt(mViewPager.getCurrentItem()).isRemove ) {			
					// Cleared before acting so the next answer is treated as a save.
					getFragmentAt(mViewPager.getCurrentItem()).isRemove  = false;
					if(getFragmentAt(mViewPager.getCurrentItem()).searchType == SearchType.home) {	
						RecentLocationDB.getInstance(SearchLocationActivity.this).deleteHome();
						// A new Intent rather than getIntent(), so SEARCH_TYPE is the only extra
						// returned.
						Intent result = new Intent();
						result.putExtra(SEARCH_TYPE, getFragmentAt(mViewPager.getCurrentItem()).searchType);
						setResult(Activity.RESULT_OK, result);
						finish();	
					}else if (getFragmentAt(mViewPager.getCurrentItem()).searchType == SearchType.frequent) 
					{
						RecentLocationDB.getInstance(SearchLocationActivity.this).deleteFrequent();
						Intent result = new Intent();
						result.putExtra(SEARCH_TYPE, getFragmentAt(mViewPager.getCurrentItem()).searchType);
						setResult(Activity.RESULT_OK, result);
						finish();
					}else {
						//xoa home hoac diachichuathuong
						runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								resetSearch();
								if(getFragmentAt(mViewPager.getCurrentItem()).isHomeClick) {																																												
									RecentLocationDB.getInstance(SearchLocationActivity.this)
											.deleteHome();
									// Passing null clears the home address shown in the fragment.
									getFragmentAt(mViewPager.getCurrentItem()).setHomeAddressText(null);
								}else {									
									RecentLocationDB.getInstance(SearchLocationActivity.this)
											.deleteFrequent();	
									getFragmentAt(mViewPager.getCurrentItem()).setFrequentAddressText(null);
								}			
							}
						});				
					}
				}else {
					if(getFragmentAt(mViewPager.getCurrentItem()).searchType == SearchType.home) {
						// detailLocation is the place set by onItemClick or onPlaceDetail before
						// the save request was sent.
						RecentLocationDB.getInstance(SearchLocationActivity.this)
						.addHome(detailLocation);	
						Intent result = new Intent();
						result.putExtra(SEARCH_ADDRESS, detailLocation.getAddress());
						result.putExtra(SEARCH_TYPE, getFragmentAt(mViewPager.getCurrentItem()).searchType);
						setResult(Activity.RESULT_OK, result);
						finish();		
					}else if(getFragmentAt(mViewPager.getCurrentItem()).searchType == SearchType.frequent) 
					{
						RecentLocationDB.getInstance(SearchLocationActivity.this)
						.addFrequent(detailLocation);	
						Intent result = new Intent();
						result.putExtra(SEARCH_ADDRESS, detailLocation.getAddress());
						result.putExtra(SEARCH_TYPE, getFragmentAt(mViewPager.getCurrentItem()).searchType);
						setResult(Activity.RESULT_OK, result);
						finish();				
					}else {
						//save diachi ve home thuong
						runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								resetSearch();
								if(getFragmentAt(mViewPager.getCurrentItem()).isHomeClick) {
									RecentLocationDB.getInstance(SearchLocationActivity.this)
											.addHome(detailLocation);
									getFragmentAt(mViewPager.getCurrentItem()).setHomeAddressText(detailLocation.getAddress());
								}else {
									RecentLocationDB.getInstance(SearchLocationActivity.this)
											.addFrequent(detailLocation);
									getFragmentAt(mViewPager.getCurrentItem()).setFrequentAddressText(detailLocation.getAddress());
								}			
							}
						});		
					} 
						
				}			
				break;
			default:
				Messages.showToast(SearchLocationActivity.this, R.string.remove_failed, false);
				break;
			}
			
			// Clears the search text after any parsed code. It has its own try because mSearchView
			// exists only once the options menu has been built.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {					
						mSearchView.setQuery("", false);						
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		try {
			getMenuInflater().inflate(R.menu.action_search, menu);
			MenuItem searchItem = menu.findItem(R.id.actionSearch);
			mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
			final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			mSearchView.setIconified(false);
			mSearchView.setOnQueryTextListener(this);

			Intent intent = getIntent();
			SearchType type = (SearchType)intent.getSerializableExtra(SEARCH_TYPE);
			if(type == SearchType.to) {
				mSearchView.setQueryHint(getString(R.string.hint_destination_location));
			} else if (type == SearchType.from) {
				mSearchView.setQueryHint(getString(R.string.hint_pickup_location));
			} else if (type == SearchType.frequent || type == SearchType.home) {
				mSearchView.setQueryHint(getString(R.string.hint_add_address));
			}
			mSearchView.setOnCloseListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// From the home or frequent edit view, Up returns to the default view instead of
			// closing the activity; from any other view it finishes as cancelled.
			if (getFragmentAt(mViewPager.getCurrentItem()).currentView == SearchLocationFragment.VIEW_FREQUENT || getFragmentAt(mViewPager.getCurrentItem()).currentView == SearchLocationFragment.VIEW_HOME) {
				resetSearch();
			} else {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
			return true;
		default:
			break;
		}

		return false;
	}

	@Override
	public void onBackPressed() {
		// Follows the same rule as the Up button.
		if (getFragmentAt(mViewPager.getCurrentItem()).currentView == SearchLocationFragment.VIEW_FREQUENT || getFragmentAt(mViewPager.getCurrentItem()).currentView == SearchLocationFragment.VIEW_HOME) {
			resetSearch();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Returns the current fragment to its default view: the home row and history become visible,
	 * the history adapter is reloaded, the remove button is hidden and currentView is set to 0. It
	 * then restores the hint and leaves the search box empty and expanded.
	 */
	private void resetSearch()
	{
		getFragmentAt(mViewPager.getCurrentItem()).llHomeAddress.setVisibility(View.VISIBLE);
		getFragmentAt(mViewPager.getCurrentItem()).tvHistory.setVisibility(View.VISIBLE);
		getFragmentAt(mViewPager.getCurrentItem()).setAdapterHistory();
		getFragmentAt(mViewPager.getCurrentItem()).btnRemoveAddress.setVisibility(View.GONE);
		getFragmentAt(mViewPager.getCurrentItem()).currentView = 0;
		Intent intent = getIntent();
		SearchType type = (SearchType)intent.getSerializableExtra(SEARCH_TYPE);
		if(type == SearchType.to) {
			mSearchView.setQueryHint(getString(R.string.hint_destination_location));
		} else if (type == SearchType.from) {
			mSearchView.setQueryHint(getString(R.string.hint_pickup_location));
		} else if (type == SearchType.frequent || type == SearchType.home) {
			mSearchView.setQueryHint(getString(R.string.hint_add_address));
		}
		// Setting an empty query fires onQueryTextChange, and the runnable it schedules does
		// nothing because the text is empty.
		mSearchView.setQuery("", false);
		mSearchView.setIconified(false);
	}

	@Override
	public boolean onClose() {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		// Returning false leaves submit to the SearchView's default handling; results come only
		// from the debounced text-change path.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		// Each change cancels the previous runnable before scheduling a new one, so typing "a",
		// "ab", "abc" quickly runs only the search for "abc".
		if (pendingSearch != null) {
			handler.removeCallbacks(pendingSearch);
		}

		pendingSearch = new SearchRunnable(s);
		// wait 1 seconds after last keyboard activity for performing the search
		handler.postDelayed(pendingSearch, 1000);
		return true;
	}

	/**
	 * Runs on the main thread through handler. It skips empty text and text the fragment has
	 * already searched (compared lowercased and trimmed), and records lastQuery. On the first tab
	 * it then queries Google Places near the last known location, or calls autocompleteTencent
	 * when inChina is set.
	 */
	private class SearchRunnable implements Runnable {
		private final String query;
		SearchRunnable(String query) {
			this.query = query;
		}

		@Override
		public void run() {
			SearchLocationFragment rootFragment = getFragmentAt(mViewPager.getCurrentItem());
			if (rootFragment != null && (rootFragment.keySearch == null || !rootFragment.keySearch.equals(query.toLowerCase().trim())) && !TextUtils.isEmpty(query)) {
				lastQuery = query.toLowerCase().trim();
				Location currentLoc = DeviceDB.getInstance(SearchLocationActivity.this).getLastKnowLocation();
				if (currentLoc == null) {
					// Without a last known location, the bias point falls back to latitude 0,
					// longitude 0.
					currentLoc = new Location("");
					currentLoc.setLatitude(0);
					currentLoc.setLongitude(0);
				}
				if(googleTabSelected) {
					if (!inChina) {
						// The bounds are built from a single point, so their south-west and
						// north-east corners are the same location.
						LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
						boundsBuilder.include(new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude()));

						// From API 11 onward the task runs on the thread-pool executor, so it does
						// not wait behind other AsyncTasks on the serial executor.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new GetPlaceBackground(query, boundsBuilder.build()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							new GetPlaceBackground(query, boundsBuilder.build()).execute();
						}
					} else {
						autocompleteTencent(query);
					}
				}
			}
		}
	}
	
	/**
	 * A blocking call meant for doInBackground: it waits up to 60 seconds for predictions and
	 * turns each one into a PlaceAutocomplete with its place id, full text and place types. It
	 * returns null when the client is not connected or the status is not a success, and releases
	 * the buffer on both the success and failure paths.
	 */
	private ArrayList<PlaceAutocomplete> queryAutocomplete(CharSequence constraint, LatLngBounds bounds) {
		ArrayList<PlaceAutocomplete> resultList = null;
		if (apiClient.isConnected()) {
			Log.i(tag, "Starting autocomplete query for: " + constraint);
			PendingResult<AutocompletePredictionBuffer> results =
					Places.GeoDataApi
							.getAutocompletePredictions(apiClient, constraint.toString(),
									bounds, null);

			AutocompletePredictionBuffer autocompletePredictions = results
					.await(60, TimeUnit.SECONDS);

			final Status status = autocompletePredictions.getStatus();
			if (!status.isSuccess()) {
				Log.e(tag, "Error getting autocomplete prediction API call: " + status.toString());
				autocompletePredictions.release();
				return null;
			}

			Log.i(tag, "Query completed. Received " + autocompletePredictions.getCount()
					+ " predictions.");

			Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
			resultList = new ArrayList<>(autocompletePredictions.getCount());
			while (iterator.hasNext()) {
				AutocompletePrediction prediction= iterator.next();
				resultList.add(new PlaceAutocomplete(prediction.getPlaceId(),
						prediction.getFullText(null), prediction.getPlaceTypes()));
			}

			// Buffer release
			autocompletePredictions.release();
		} else {
			Log.e(tag, "Google API client is not connected for autocomplete query.");
		}

		return resultList;
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.d(tag, "mGoogleApiClient onConnected");
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.e(tag, "mGoogleApiClient onConnectionSuspended : i = " + i);
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		Log.e(tag, "mGoogleApiClient onConnectionFailed");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The connection follows the start and stop of the activity: it is connected here and
		// disconnected in onStop.
		apiClient.connect();
	}

	@Override
	protected void onStop() {
		apiClient.disconnect();
		super.onStop();
	}

	/**
	 * Shows progress and sends editProfileAddressPax with 0 as the first argument, where
	 * saveFrequentAddress passes 1. Geo index 1 is passed before index 0. The reply comes back
	 * through onSocketResponse, which closes the progress.
	 */
	private void saveHomeAddress(BookingLocation detailLocation) {
		Messages.showProgress(this);
		JSONObject json = ServiceUtils.getJSONUpdateHomeAddress(0, detailLocation.getAddress(), detailLocation.getZipCode(), "", detailLocation.getCity(), false, detailLocation.getGeo()[1], detailLocation.getGeo()[0]);
		callSocket(new RequestEvent(json, "editProfileAddressPax", this));
	}

	private void saveFrequentAddress(BookingLocation detailLocation) {
		Messages.showProgress(this);
		JSONObject json = ServiceUtils.getJSONUpdateHomeAddress(1, detailLocation.getAddress(), detailLocation.getZipCode(), "", detailLocation.getCity(), false, detailLocation.getGeo()[1], detailLocation.getGeo()[0]);
		callSocket(new RequestEvent(json, "editProfileAddressPax", this));
	}

	/**
	 * Calls the map server's autocomplete with the fleet id and map token from DeviceDB. On
	 * success the list and lastQuery go to the current fragment; a null body or a failed request
	 * shows the server-unavailable toast.
	 */
	private void autocompleteTencent(CharSequence s) {
		provideQUpLocationClient(true).autocomplete(DeviceDB.getInstance(SearchLocationActivity.this).getFleetId(),
				DeviceDB.getInstance(SearchLocationActivity.this).getTokenMap(), s.toString(),
				"android_v3_demofleet",
				"tencent",
				new Callback<PlaceDetailAutocomplete>() {
					@Override
					public void success(PlaceDetailAutocomplete placeDetailAutocomplete, Response response) {
						try {
							Log.e(tag, "callTencent success");
							if (placeDetailAutocomplete != null) {
								getFragmentAt(mViewPager.getCurrentItem()).updateViewPlace(placeDetailAutocomplete.getAutocompleteList(), lastQuery);
							} else {
								Messages.showToast(SearchLocationActivity.this, R.string.server_unavailable, false);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void failure(RetrofitError error) {
						Messages.showToast(SearchLocationActivity.this, R.string.server_unavailable, false);
						Log.e(tag, "callTencent fail");
					}
				});
	}

	/**
	 * 
	 * Background task that queries Google Places autocomplete predictions
	 *
	 */
	public class GetPlaceBackground extends AsyncTask<Void, Void, ArrayList<PlaceAutocomplete>> {

		/**
		 * query is kept so showPredictions can pass the same text to autocompleteTencent.
		 */
		CharSequence query;
		LatLngBounds bounds;

		GetPlaceBackground(CharSequence s, LatLngBounds b) {
			query = s;
			bounds = b;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * getting autocomplete predictions
		 * */
		@Override
		protected ArrayList<PlaceAutocomplete> doInBackground(Void... params) {
			return queryAutocomplete(query, bounds);
		}
		
		/**
		 * After completing background task it shows the predictions, or falls back to Tencent in China
		 * */
		@Override
		protected void onPostExecute(ArrayList<PlaceAutocomplete> result) {
			 showPredictions(result);
		}

		/**
		 * When DeviceDB reports China, an empty or null result also sets inChina, so later
		 * searches in this activity skip Google entirely.
		 */
		protected void showPredictions(ArrayList<PlaceAutocomplete> result) {
			if(result == null || result.isEmpty()) {
				if (DeviceDB.getInstance(SearchLocationActivity.this).isInChina()) {
					inChina = true;
					autocompleteTencent(query);
				} else {
					Messages.showToast(SearchLocationActivity.this, R.string.google_location_error, false);
				}
			} else {
				getFragmentAt(mViewPager.getCurrentItem()).updateViewPlace(result, lastQuery);
			}
		}

	}

	/**
	 * Serves one SearchLocationFragment and records each instantiated fragment's tag by position,
	 * so findFragment can fetch the live instance from the FragmentManager.
	 */
	public class SearchLocationPagerAdapter extends FragmentPagerAdapter {
		private FragmentManager fragmentManager;

		private SparseArray<String> fragmentTags;

		/**
		 * Constructor of <code>SearchLocationPagerAdapter</code>
		 *
		 * @param fm
		 */
		SearchLocationPagerAdapter(FragmentManager fm) {
			super(fm);
			this.fragmentManager = fm;
			this.fragmentTags = new SparseArray<String>();
		}

		@Override
		public int getCount() {
			// There is a single page, so the tab strip shows only the title for position 0.
			return 1;
		}

		@Override
		public Fragment getItem(int position) {
			SearchLocationFragment fragment = new SearchLocationFragment();
			final Bundle args = new Bundle();
			// The fragment receives the same SEARCH_TYPE the activity was started with.
			args.putSerializable(SEARCH_TYPE, getIntent().getSerializableExtra(SEARCH_TYPE));//xac dinh fragement search from/to hay home/frequent
			fragment.setArguments(args);
			return fragment;
		}


		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			if (item instanceof Fragment) {
				String tag = ((Fragment) item).getTag();
				fragmentTags.put(position, tag);
			}
			return item;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title;
			switch (position) {
				case 0:
					title = getString(R.string.google);
					break;
				case 1:
					title = getString(R.string.foursquare);
					break;
				default:
					title = getString(R.string.google);
					break;
			}
			return title;
		}


		Fragment findFragment(int position) {
			String tag = fragmentTags.get(position);
			// Null until instantiateItem has recorded a tag for that position.
			if (TextUtils.isEmpty(tag)) {
				return null;
			}
			return fragmentManager.findFragmentByTag(tag);
		}
	}
	/**
	 * Passed as a Serializable under SEARCH_TYPE. from and to return the chosen place; home and
	 * frequent save it.
	 */
	public enum SearchType {
		from, to, home, frequent
	}
}
