/*
 * Robolectric tests that launch the add-card screen directly, with no sign-in. They check how the
 * number, CVV and expiry fields reformat as they are typed, and which toast "done" gives for bad
 * input. submit types a full form and clears recorded toasts before pressing, so a null answer
 * means the form was accepted.
 */
package com.mivitra.taxi.client.feature.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mivitra.standin.Phone;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The card rules as the add-card screen applies them while typing and on "done". */
@RunWith(RobolectricTestRunner.class)
public class CardEditActivityTest {
	/**
	 * Two-digit form of next year, so the expiry stays in the future whenever the tests run: the
	 * last two digits of the current year plus one.
	 */
	private static final String NEXT_YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1).substring(2);
	private CardEditActivity screen;
	private View root;

	@Before
	public void setUp() {
		// A cross-zone card asks no postal code, so no server is needed.
		screen = new Phone().launch(CardEditActivity.class, CardEditActivity.getIntent(
				org.robolectric.RuntimeEnvironment.getApplication(), true, null));
		root = screen.getWindow().getDecorView();
	}

	private String text(int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Fills the form, presses done, and returns the toast it shows (null for none). */
	private String submit(String number, String expiry, String cvv) {
		Ui.type(root, R.id.edtCardHolder, "Ada Lovelace");
		Ui.type(root, R.id.edtCardNumber, number);
		Ui.type(root, R.id.edtExpDate, expiry);
		Ui.type(root, R.id.edtCVV, cvv);
		ShadowToast.reset();
		shadowOf(screen).clickMenuItem(R.id.actionDone);
		return Ui.toast();
	}

	@Test
	public void theBrandFromThePrefixSetsGroupingLengthAndCvvLength() {
		Ui.type(root, R.id.edtCardNumber, "41111111111111119999");
		// The 20 digits typed are cut to 16 for a number starting with 4, grouped 4-4-4-4, and its
		// CVV is cut to three digits.
		assertEquals("4111 1111 1111 1111", text(R.id.edtCardNumber));
		Ui.type(root, R.id.edtCVV, "1234");
		assertEquals("123", text(R.id.edtCVV));

		Ui.type(root, R.id.edtCardNumber, "3782822463100059");
		// A number starting with 37 is cut to 15 digits and grouped 4-6-5, and its CVV field keeps
		// four digits.
		assertEquals("3782 822463 10005", text(R.id.edtCardNumber));
		Ui.type(root, R.id.edtCVV, "12345");
		assertEquals("1234", text(R.id.edtCVV));

		Ui.type(root, R.id.edtExpDate, "4");
		// A lone 4 can only be a month, so it becomes "04/" at once.
		assertEquals("04/", text(R.id.edtExpDate));
		Ui.type(root, R.id.edtExpDate, "12" + NEXT_YEAR);
		assertEquals("12/" + NEXT_YEAR, text(R.id.edtExpDate));
	}

	@Test
	public void doneRefusesABadNumberExpiryOrCvvWithTheScreensMessage() {
		String badNumber = screen.getString(R.string.error_card_number_invalid);
		String badDate = screen.getString(R.string.error_exp_date_invalid_format);
		String badCvv = screen.getString(R.string.cvv_invalid);
		// The valid number with its last digit changed, a number with too few digits, and one with
		// an unknown leading digit all get the same message.
		assertEquals(badNumber, submit("4111111111111112", "12/" + NEXT_YEAR, "123"));
		assertEquals(badNumber, submit("41111111111", "12/" + NEXT_YEAR, "123"));
		assertEquals(badNumber, submit("9111111111111111", "12/" + NEXT_YEAR, "123"));
		// Month 13 and a date already past both get the format message.
		assertEquals(badDate, submit("4111111111111111", "13/" + NEXT_YEAR, "123"));
		assertEquals(badDate, submit("4111111111111111", "01/20", "123"));
		// CVV length follows the brand: two digits are too few for the 4-prefix card, three too
		// few for the 37-prefix card, and that card passes with four.
		assertEquals(badCvv, submit("4111111111111111", "12/" + NEXT_YEAR, "12"));
		assertEquals(badCvv, submit("378282246310005", "12/" + NEXT_YEAR, "123"));
		assertNull(submit("378282246310005", "12/" + NEXT_YEAR, "1234"));
	}
}
