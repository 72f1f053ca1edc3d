/*
 * Drives the signed-in app through the address search screen, starting from the device position
 * set in setUp. The first test writes a recent place and a home straight into RecentLocationDB,
 * then picks each one into the booking's pick-up and destination fields. The second test saves a
 * home from the profile through a typed search and then removes it. Each step opens
 * SearchLocationActivity with a click, acts on it and waits for QUpMainActivity to be in front
 * again. It then reads views that were captured before the search opened, so those fragment views
 * must outlive the trip to the search screen.
 */
package com.mivitra.taxi.client.feature.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.database.RecentLocationDB;
import com.mivitra.taxi.client.core.menu.MenuAdapter;
import com.mivitra.taxi.client.feature.trip.NewBookFragmentTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Searching an address, and saving and removing the home address (jobs 14-16), in Shanghai. */
@RunWith(RobolectricTestRunner.class)
public class SearchLocationActivityTest extends StandInTest {
	@Before
	public void setUp() {
		// Runs before each test so every search starts from the same coordinates, given latitude
		// first, the reverse of the geo arrays below.
		NewBookFragmentTest.placeDevice(phone, 31.2323, 121.4758);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The JSON here uses single quotes and unquoted keys, which Gson's fromJson accepts; geo lists
	 * longitude before latitude.
	 */
	private static BookingLocation place(String json) {
		return new Gson().fromJson(json, BookingLocation.class);
	}

	@Test
	public void picksARecentPlaceAndTheSavedHomeForTheBooking() {
		QUpMainActivity main = Ui.signInToMain(phone, server, "2025550121");
		View book = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
		RecentLocationDB places = RecentLocationDB.getInstance(phone.app());
		places.addRecentLocation(place("{address:'Yu Garden, Shanghai',geo:[121.4921,31.2272],city:'Shanghai'}"));
		places.addHome(place("{address:'Century Park, Shanghai',geo:[121.5510,31.2165],city:'Shanghai'}"));

		Ui.click(phone, book, R.id.tvAddFromPickUp);
		SearchLocationActivity search = phone.waitFor(SearchLocationActivity.class, 5000);
		// its one page is one fragment
		assertEquals(1, search.getSupportFragmentManager().getFragments().stream()
				.filter(page -> page instanceof SearchLocationFragment).count());
		ListView list = NewBookFragmentTest.places(search.getWindow().getDecorView());
		// Only the one recent place is a row here; the saved home is not in this list but in the
		// separate tvAddressHomeSaved view, reached later through the list's parent.
		assertEquals(1, list.getAdapter().getCount());
		NewBookFragmentTest.pick(phone, list, 0);
		phone.waitFor(QUpMainActivity.class, 5000);
		assertEquals("Yu Garden, Shanghai", text(book, R.id.tvAddFromPickUp));

		Ui.click(phone, book, R.id.tvAddToPickUp);
		search = phone.waitFor(SearchLocationActivity.class, 5000);
		Ui.click(phone, (View) NewBookFragmentTest.places(search.getWindow().getDecorView()).getParent(), R.id.tvAddressHomeSaved);
		phone.waitFor(QUpMainActivity.class, 5000);
		assertEquals("Century Park, Shanghai", text(book, R.id.tvAddToPickUp));
	}

	@Test
	public void savesAndRemovesTheHomeAddressFromTheProfile() {
		QUpMainActivity main = Ui.signInToMain(phone, server, "2025550122");
		ListView drawer = main.findViewById(R.id.left_drawer);
		int position = ((MenuAdapter) drawer.getAdapter()).getPositionById(0);
		drawer.performItemClick(drawer.getChildAt(position), position, position);
		phone.step();
		View profile = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();

		Ui.click(phone, profile, R.id.llAddressHome);
		NewBookFragmentTest.searchAndPick(phone, "jing");
		phone.waitFor(QUpMainActivity.class, 10000);
		assertEquals("Jing'an Temple, Shanghai", text(profile, R.id.tvHomeAddressProfile));
		// Index 0 of the stored geo is the longitude, matching the order of the geo arrays above,
		// and it is checked to four decimals.
		assertEquals(121.4454, RecentLocationDB.getInstance(phone.app()).getHome().getGeo()[0], 0.0001);

		Ui.click(phone, profile, R.id.llAddressHome);
		SearchLocationActivity search = phone.waitFor(SearchLocationActivity.class, 5000);
		Ui.click(phone, (View) NewBookFragmentTest.places(search.getWindow().getDecorView()).getParent(), R.id.btn_remove_address);
		phone.waitFor(QUpMainActivity.class, 10000);
		// After removal the profile field reads empty and the store holds no home at all, not an
		// empty one.
		assertEquals("", text(profile, R.id.tvHomeAddressProfile));
		assertNull(RecentLocationDB.getInstance(phone.app()).getHome());
	}
}
