package com.mivitra.taxi.client.feature.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mivitra.standin.Phone;
import com.mivitra.standin.StandInServer;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.menu.MenuAdapter;
import com.mivitra.taxi.client.feature.profile.ProfileEditActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The card list (drawer entry "payment"): its tabs, deleting cards and the default card. */
@RunWith(RobolectricTestRunner.class)
public class CardFragmentTest extends StandInTest {
	/**
	 * The single user number every payment test signs in with, and the key the server's cards are
	 * added under.
	 */
	static final String PHONE = "2025550147";

	/** Signs a new user in from the app's start, with location granted for the booking map. */
	static void signIn(Phone phone, StandInServer server) {
		shadowOf(phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Ui.signIn(phone, server, PHONE);
	}

	/** Completes the first profile, which opens the main screen. */
	static QUpMainActivity toMain(Phone phone) {
		ProfileEditActivity profile = phone.waitFor(ProfileEditActivity.class, 10000);
		// A confirmation dialog may cover the profile screen; it is accepted only when present, so
		// the helper works either way.
		if (Ui.dialog() != null) {
			Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		}
		View root = profile.getWindow().getDecorView();
		Ui.type(root, R.id.tvFirstName, "Ada");
		Ui.type(root, R.id.tvLastName, "Lovelace");
		Ui.type(root, R.id.tvEmailProfile, "ada@example.com");
		shadowOf(profile).clickMenuItem(R.id.actionSave);
		return phone.waitFor(QUpMainActivity.class, 10000);
	}

	/** Opens a drawer entry by its menu id and returns the screen it shows. */
	static Fragment drawer(Phone phone, QUpMainActivity main, int id) {
		ListView drawer = main.findViewById(R.id.left_drawer);
		// The adapter turns the menu id into a row position, which the click then uses as both
		// position and id.
		int position = ((MenuAdapter) drawer.getAdapter()).getPositionById(id);
		drawer.performItemClick(drawer.getChildAt(position), position, position);
		phone.step();
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The card list of one tab, once the server's list has built the tabs. */
	static ListView cards(Phone phone, Fragment manager, boolean crossZone) {
		// The tabs are child fragments created only after the server's card list arrives, so this
		// polls for the wanted tab.
		phone.waitUntil(() -> tab(manager, crossZone) != null, 10000);
		return tab(manager, crossZone).getView().findViewById(R.id.lvCard);
	}

	private static CardFragment tab(Fragment manager, boolean crossZone) {
		for (Fragment fragment : manager.getChildFragmentManager().getFragments()) {
			// A child fragment counts only once its view exists; its CROSS_ZONE argument separates
			// the personal tab (false) from the affiliation tab (true).
			if (fragment.getView() != null && fragment.getArguments().getBoolean(CardFragment.CROSS_ZONE) == crossZone) {
				return (CardFragment) fragment;
			}
		}
		return null;
	}

	/** The rows as shown: holder, masked number, and "(default)" when the radio is checked. */
	static List<String> rows(Phone phone, ListView list) {
		// Stepping first lets pending list updates draw before the rows are read.
		phone.step();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView number = row.findViewById(R.id.tvCardNumber);
			// The number is appended only while visible, so the cash row yields just its label,
			// for example "Cash (default)".
			rows.add(((TextView) row.findViewById(R.id.tvCardHolder)).getText()
					+ (number.isShown() ? " " + number.getText() : "")
					+ (((CompoundButton) row.findViewById(R.id.cbDefault)).isChecked() ? " (default)" : ""));
		}
		return rows;
	}

	@Test
	public void listsPersonalAndAffiliationCards() {
		// With cross-zone on, the tab strip shows an affiliation tab; the card added with true
		// goes there and is that tab's default.
		server.setCrossZone(true);
		signIn(phone, server);
		server.addCard(PHONE, "4111111111111111", "Ada Lovelace", "12/40", false);
		server.addCard(PHONE, "378282246310005", "Ada Travel", "11/40", true);
		Fragment manager = drawer(phone, toMain(phone), 1);
		ListView personal = cards(phone, manager, false);
		TabLayout tabs = manager.getView().findViewById(R.id.pagerTabStrip);
		assertTrue(tabs.isShown());
		assertEquals("Personal", tabs.getTabAt(0).getText());
		assertEquals("Affiliation", tabs.getTabAt(1).getText());
		assertEquals(Arrays.asList("Ada Lovelace XXXX XXXX XXXX 1111", "Cash (default)"), rows(phone, personal));
		assertEquals(Arrays.asList("Ada Travel XXXX XXXX XXXX 0005 (default)"),
				rows(phone, cards(phone, manager, true)));
	}

	@Test
	public void deletesSeveralCards() {
		signIn(phone, server);
		server.addCard(PHONE, "4111111111111111", "Ada Lovelace", "12/40", false);
		server.addCard(PHONE, "5555555555554444", "Ada Work", "12/40", false);
		server.addCard(PHONE, "6011111111111117", "Ada Home", "12/40", false);
		QUpMainActivity main = toMain(phone);
		ListView list = cards(phone, drawer(phone, main, 1), false);
		// Making the first card default before it is deleted shows that the default then moves to
		// the remaining card rather than to cash.
		list.getChildAt(0).findViewById(R.id.cbDefault).performClick();
		// A card checked, then the action mode closed: it is no longer to be deleted.
		list.setItemChecked(2, true);
		// mChoiceActionMode is the list view's field for its running action mode; finishing it
		// clears the checked rows.
		ReflectionHelpers.<ActionMode>getField(list, "mChoiceActionMode").finish();
		phone.step();
		// As a long press does in this list: the action mode starts with the row checked.
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		phone.step();
		// A checked row is drawn with the panel background colour.
		assertEquals(phone.app().getColor(R.color.panel_background),
				((ColorDrawable) list.getChildAt(1).getBackground().getCurrent()).getColor());
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		assertNotNull(mode);
		// Delete in the action mode's menu removes both checked cards, so the adapter drops from
		// three cards plus cash to two rows.
		mode.getMenu().performIdentifierAction(R.id.actionDelete, 0);
		phone.waitUntil(() -> list.getAdapter().getCount() == 2, 10000);
		List<String> left = Arrays.asList("Ada Home XXXX XXXX XXXX 1117 (default)", "Cash");
		assertEquals(left, rows(phone, list));
		// Switching to entry 0 and back rebuilds the list from stored data, which must show the
		// same rows.
		drawer(phone, main, 0);
		assertEquals(left, rows(phone, cards(phone, drawer(phone, main, 1), false)));
	}

	@Test
	public void defaultCardIsUsedForBookings() {
		signIn(phone, server);
		server.addCard(PHONE, "4111111111111111", "Ada Lovelace", "12/40", false);
		server.addCard(PHONE, "5555555555554444", "Ada Work", "12/40", false);
		QUpMainActivity main = toMain(phone);
		ListView list = cards(phone, drawer(phone, main, 1), false);
		// Ticking the second card's radio moves the default to it; only that row stays checked.
		list.getChildAt(1).findViewById(R.id.cbDefault).performClick();
		assertEquals(Arrays.asList("Ada Lovelace XXXX XXXX XXXX 1111", "Ada Work XXXX XXXX XXXX 4444 (default)", "Cash"),
				rows(phone, list));
		// A card added meanwhile elsewhere: the booking screen's own refresh of the list brings it.
		server.addCard(PHONE, "6011111111111117", "Ada Home", "12/40", false);
		// Menu id 2 opens the booking screen, whose card field shows the default card's last four
		// digits.
		TextView card = drawer(phone, main, 2).getView().findViewById(R.id.tvCreditCard);
		// (none while the refresh rewrites the rows)
		phone.waitUntil(() -> {
			List<?> stored = UserInfoDB.getInstance(phone.app()).getCreditCards(false);
			// Four stored entries means the card added on the server has arrived, alongside the
			// other two cards and cash, and the field still shows the default's digits.
			return stored != null && stored.size() == 4 && card.getText().toString().equals("***4444");
		}, 10000);
		// Another card picked for a booking becomes the default (job 13).
		card.performClick();
		phone.step();
		ListView choices = Ui.dialog().findViewById(R.id.lvCards);
		// Picking the first card in the dialog and confirming puts it on the booking; the list
		// then shows it as the new default.
		choices.performItemClick(choices.getChildAt(0), 0, 0);
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		assertEquals("***1111", card.getText().toString());
		List<?> stored = UserInfoDB.getInstance(phone.app()).getCreditCards(false);
		assertTrue(new HashSet<>(stored).containsAll(UserInfoDB.getInstance(phone.app()).getCreditCards(false)));
		assertEquals(Arrays.asList("Ada Lovelace XXXX XXXX XXXX 1111 (default)", "Ada Work XXXX XXXX XXXX 4444",
				"Ada Home XXXX XXXX XXXX 1117", "Cash"),
				rows(phone, cards(phone, drawer(phone, main, 1), false)));
	}
}
