/*
 * Signs in to the main screen, opens drawer entry 7 and follows each of the about page's contacts
 * in turn. The email goes through a chooser. The hotline call waits for the permission answer. The
 * website opens as a view intent, and the two spans in the terms text open TermOfUseActivity with
 * different URLs. Outgoing intents are read from phone.externals, newest last.
 */
package com.mivitra.taxi.client.feature.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest extends StandInTest {
	/**
	 * The most recently started outside intent. At least one must have been recorded, or the index
	 * -1 throws.
	 */
	private Intent lastExternal() {
		return phone.externals().get(phone.externals().size() - 1).intent;
	}

	private void tapSpan(TextView text, int index) {
		// index picks among the TextView's ClickableSpans. Calling onClick directly skips touch
		// handling, and phone.step then lets the started intent or activity be processed.
		ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
		spans[index].onClick(text);
		phone.step();
	}

	@Test
	public void showsTheVersionAndReachesSupportTheWebsiteAndTheTerms() {
		shadowOf(phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		QUpMainActivity main = Ui.signInToMain(phone, server, "2025550180");
		View about = Ui.drawer(main, 7).getView();
		assertEquals("Version 4.6.0 (R20500)", ((TextView) about.findViewById(R.id.app_version)).getText().toString());

		// the support address is cut out of the marked-up text it is shown in
		Ui.click(phone, about, R.id.tvIfYou);
		// The click starts a chooser, so the send intent sits inside it as EXTRA_INTENT.
		Intent email = lastExternal().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("support@mivitra.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// the hotline (shown for one brand only) asks for the call permission first
		Ui.click(phone, about, R.id.txtHotlineAbout);
		// Answering the permission request with a grant is what lets the call intent go out. Its
		// data string keeps the space after "tel:".
		phone.answerPermissions(true);
		assertEquals(Intent.ACTION_CALL, lastExternal().getAction());
		assertEquals("tel: +18005550100", lastExternal().getDataString());

		tapSpan(about.findViewById(R.id.txtWebsite), 0);
		assertEquals(Intent.ACTION_VIEW, lastExternal().getAction());
		assertEquals(Uri.parse("http://www.mivitra.com"), lastExternal().getData());

		TextView terms = about.findViewById(R.id.txtTermsOfUser);
		assertTrue(terms.getText().toString().startsWith("By using this app you agree to our Terms of use and Privacy policy"));
		tapSpan(terms, 0);
		TermOfUseActivity page = phone.waitFor(TermOfUseActivity.class, 5000);
		assertEquals("https://www.mivitra.com/terms", shadowOf(page.webView).getLastLoadedUrl());
		// Back closes the first page so the second span is tapped on the about page again.
		phone.back();
		tapSpan(terms, 1);
		page = phone.waitFor(TermOfUseActivity.class, 5000);
		assertEquals("https://www.mivitra.com/privacy", shadowOf(page.webView).getLastLoadedUrl());
	}
}
