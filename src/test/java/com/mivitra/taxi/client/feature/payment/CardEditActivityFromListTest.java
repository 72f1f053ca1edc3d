package com.mivitra.taxi.client.feature.payment;

import static com.mivitra.taxi.client.feature.payment.CardFragmentTest.PHONE;
import static com.mivitra.taxi.client.feature.payment.CardFragmentTest.cards;
import static com.mivitra.taxi.client.feature.payment.CardFragmentTest.drawer;
import static com.mivitra.taxi.client.feature.payment.CardFragmentTest.rows;
import static com.mivitra.taxi.client.feature.payment.CardFragmentTest.signIn;
import static com.mivitra.taxi.client.feature.payment.CardFragmentTest.toMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivitra.standin.Phone;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.stripe.android.Stripe;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Adding a card from the card list (by hand, scanned, through Stripe or 3-D Secure), the fields it
 * requires, and editing a card. The number, expiry and CVV rules are in CardEditActivityTest.
 */
// card.io's classes come without the stack map frames the JVM verifier needs: instrumented, they get them.
@Config(instrumentedPackages = "io.card.payment")
@RunWith(RobolectricTestRunner.class)
public class CardEditActivityFromListTest extends StandInTest {
	@After
	public void tearDown() {
		Stripe.setTokensSucceedForTest(false);
	}

	/** Signs in and opens the add screen from the personal tab of the card list. */
	private CardEditActivity openAdd() {
		signIn(phone, server);
		return add(toMain(phone));
	}

	private CardEditActivity add(QUpMainActivity main) {
		// Menu id 1 opens the card list; the add button belongs to the personal tab (crossZone
		// false) and is found on the list's parent view.
		ListView list = cards(phone, drawer(phone, main, 1), false);
		Ui.click(phone, (View) list.getParent(), R.id.btn_add_personal_card);
		return phone.waitFor(CardEditActivity.class, 10000);
	}

	private static View fill(CardEditActivity screen, String holder, String number, String expiry, String cvv, String zip) {
		View root = screen.getWindow().getDecorView();
		Ui.type(root, R.id.edtCardHolder, holder);
		Ui.type(root, R.id.edtCardNumber, number);
		Ui.type(root, R.id.edtExpDate, expiry);
		Ui.type(root, R.id.edtCVV, cvv);
		Ui.type(root, R.id.edtPostalCode, zip);
		return root;
	}

	/** Presses "done"; returns the toast the screen answers with, or null. */
	private String done(CardEditActivity screen) {
		ShadowToast.reset();
		shadowOf(screen).clickMenuItem(R.id.actionDone);
		// step runs the posted work, so a validation toast exists before it is read.
		phone.step();
		return Ui.toast();
	}

	/** Waits for the screen to close on the server's answer and returns the personal card list. */
	private ListView saved() {
		// Once the edit screen finishes, the main activity returns with the card list fragment
		// still in its content frame, so the personal list is read from there.
		QUpMainActivity main = phone.waitFor(QUpMainActivity.class, 10000);
		return cards(phone, main.getSupportFragmentManager().findFragmentById(R.id.content_frame), false);
	}

	@Test
	public void addsCard() {
		CardEditActivity screen = openAdd();
		assertEquals("Add card", screen.getSupportActionBar().getTitle());
		fill(screen, "Ada Lovelace", "5555555555554444", "12/40", "123", "94103");
		assertNull(done(screen));
		// The new card is listed before the cash row, masked to its last four digits, and cash
		// stays the default.
		assertEquals(Arrays.asList("Cash (default)", "Ada Lovelace XXXX XXXX XXXX 4444"), rows(phone, saved()));
	}

	@Test
	public void refusesEachMissingFieldAndAsksThePostalCodeOnlyWhenTheFleetDoes() {
		CardEditActivity screen = openAdd();
		String visa = "4111111111111111";
		// Each case leaves exactly one field empty, postal code last; the sixth column is the
		// toast expected.
		String[][] cases = {
				{"", visa, "12/40", "123", "94103", "Please enter the cardholder name."},
				{"Ada", "", "12/40", "123", "94103", "Please enter the card number."},
				{"Ada", visa, "", "123", "94103", "Please enter the expiry date."},
				{"Ada", visa, "12/40", "", "94103", "Please enter the security code."},
				{"Ada", visa, "12/40", "123", "", "Please enter the postal code."}};
		for (String[] refused : cases) {
			fill(screen, refused[0], refused[1], refused[2], refused[3], refused[4]);
			assertEquals(Arrays.toString(refused), refused[5], done(screen));
			// A refused save keeps the add screen in front.
			assertSame(screen, phone.front());
		}
		phone.back();
		// With the fleet's postal code switched off on the server, the reopened screen hides the
		// field and accepts an empty postal code.
		server.setShowZipCode(false);
		screen = add((QUpMainActivity) phone.front());
		View zip = screen.findViewById(R.id.edtPostalCode);
		// The field is hidden only after the screen gets the fleet setting, so this waits rather
		// than checking at once.
		phone.waitUntil(() -> !zip.isShown(), 10000);
		fill(screen, "Ada", visa, "12/40", "123", "");
		assertNull(done(screen));
		assertTrue(rows(phone, saved()).contains("Ada XXXX XXXX XXXX 1111"));
	}

	@Test
	public void stripeFleetTokenisesTheCardFirst() {
		server.setCreditGateway("Stripe");
		CardEditActivity screen = openAdd();
		fill(screen, "Ada Lovelace", "4242424242424242", "12/40", "123", "94103");
		// While tokenising fails, the first press shows an error dialog and saves nothing; the
		// dialog is dismissed before the retry.
		done(screen);
		assertEquals("Card payments are not available: the card could not be tokenised.", Ui.dialogText());
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		Stripe.setTokensSucceedForTest(true);
		// With tokens now succeeding, the same form is sent again and this time the card is saved.
		done(screen);
		assertTrue(rows(phone, saved()).contains("Ada Lovelace XXXX XXXX XXXX 4242"));
	}

	@Test
	public void threeDSecureCardIsConfirmedOnTheIssuersPage() throws Exception {
		CardEditActivity screen = openAdd();
		fill(screen, "Ada Lovelace", "4000000000003220", "12/40", "123", "94103");
		done(screen);
		phone.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CardDialog, 10000);
		WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webView3ds);
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/3ds/3220"));
		// Robolectric's web view shows nothing: the page is read here and its link followed as a tap would.
		String html;
		try (InputStream in = new URL(url).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The confirm link's href is passed to the web view client as a tap would pass it, which
		// finishes the check and lets the card be saved.
		Matcher confirm = Pattern.compile("id=\"confirm\" href=\"([^\"]+)\"").matcher(html);
		assertTrue(html, confirm.find());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, confirm.group(1));
		assertTrue(rows(phone, saved()).contains("Ada Lovelace XXXX XXXX XXXX 3220"));
	}

	@Test
	public void scannedCardFillsTheNumber() {
		CardEditActivity screen = openAdd();
		View root = screen.getWindow().getDecorView();
		Ui.click(phone, root, R.id.btn_scan_card);
		// The scan button starts card.io as an external activity, recorded last in the phone's
		// list.
		Phone.External scan = phone.externals().get(phone.externals().size() - 1);
		assertEquals(CardIOActivity.class.getName(), scan.intent.getComponent().getClassName());
		// The default of true makes this fail unless the screen sets the extra to false, so the
		// scan does not demand an expiry.
		assertFalse(scan.intent.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true));
		phone.answer(scan, CardIOActivity.RESULT_CARD_INFO, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
				new CreditCard("4111111111111111", 0, 0, null, null, null)));
		assertEquals("4111111111111111", ((TextView) root.findViewById(R.id.edtCardNumber)).getText().toString().replace(" ", ""));
	}

	@Test
	public void editsCard() {
		signIn(phone, server);
		server.addCard(PHONE, "4111111111111111", "Ada Lovelace", "12/40", false);
		ListView list = cards(phone, drawer(phone, toMain(phone), 1), false);
		// Row 0 is the added card, ahead of cash; clicking it opens the edit screen.
		list.performItemClick(list.getChildAt(0), 0, 0);
		CardEditActivity screen = phone.waitFor(CardEditActivity.class, 10000);
		assertEquals("Edit card", screen.getSupportActionBar().getTitle());
		View root = screen.getWindow().getDecorView();
		assertEquals("Ada Lovelace", ((TextView) root.findViewById(R.id.edtCardHolder)).getText().toString());
		// The edit screen shows only the masked number, so the number is not typed again; holder,
		// expiry and CVV are.
		assertEquals("XXXX XXXX XXXX 1111", ((TextView) root.findViewById(R.id.edtCardNumber)).getText().toString());
		Ui.type(root, R.id.edtCardHolder, "Ada King");
		Ui.type(root, R.id.edtExpDate, "11/41");
		Ui.type(root, R.id.edtCVV, "123");
		assertNull(done(screen));
		// The renamed card keeps its masked number, and cash stays the default.
		assertEquals(Arrays.asList("Ada King XXXX XXXX XXXX 1111", "Cash (default)"), rows(phone, saved()));
	}
}
