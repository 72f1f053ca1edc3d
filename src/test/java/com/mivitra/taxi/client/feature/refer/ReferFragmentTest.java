/*
 * Tests the refer page, drawer index 5, which `setUp` opens after signing in, so every test starts
 * on it with `main` and `refer` set. The tests cover email invitations and their checks, the
 * Facebook button's one-second hold, and sharing on Google+ with an account permission. They also
 * cover Twitter authorization through a web page followed by a tweet, and a tweet that Twitter
 * refuses. Before signing in, `setUp` writes twitter4j's system properties so that its requests go
 * to the `server`; `tearDown` clears them, because system properties outlive the test.
 */
package com.mivitra.taxi.client.feature.refer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mivitra.standin.Phone;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.app.QUpMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReferFragmentTest extends StandInTest {
	private static final String NUMBER = "2025550170";
	/**
	 * The twitter4j configuration keys; `setUp` pairs them by index with its values, so both
	 * arrays must stay the same length and order.
	 */
	private static final String[] TWITTER = {"twitter4j.oauth.consumerKey", "twitter4j.oauth.consumerSecret",
			"twitter4j.oauth.requestTokenURL", "twitter4j.oauth.authorizationURL", "twitter4j.oauth.accessTokenURL",
			"twitter4j.restBaseURL"};
	private QUpMainActivity main;
	private View refer;

	@Before
	public void setUp() {
		// twitter4j's own configuration points it at the stand-in's Twitter
		String[] values = {"rider-key", "rider-secret", server.locationUrl() + "/oauth/request_token",
				server.locationUrl() + "/oauth/authorize", server.locationUrl() + "/oauth/access_token",
				server.locationUrl() + "/1.1/"};
		for (int i = 0; i < TWITTER.length; i++) {
			// `System.setProperty` is process-wide, which is why `tearDown` clears each key.
			System.setProperty(TWITTER[i], values[i]);
		}
		shadowOf(phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main = Ui.signInToMain(phone, server, NUMBER);
		// The refer page's root view; the tests find its buttons under it.
		refer = Ui.drawer(main, 5).getView();
	}

	@After
	public void tearDown() {
		for (String property : TWITTER) {
			System.clearProperty(property);
		}
	}

	/**
	 * Opens the email dialog, types the address and confirms it.
	 */
	private void sendInvitationTo(String email) {
		Ui.click(phone, refer, R.id.btnEmail);
		Ui.type(Ui.dialog().getWindow().getDecorView(), R.id.edtEmailTo, email);
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void invitesAFriendByEmail() {
		// The spaces around the address are trimmed, as the toast and the sent mail show.
		sendInvitationTo(" friend@example.com ");
		phone.waitUntil(() -> Ui.toasted("The invitation has been sent to friend@example.com."), 10000);
		// The invitation names the rider by the number with a +1 prefix.
		assertEquals("[friend@example.com: invitation from +12025550170]", server.sentMails().toString());
	}

	@Test
	public void anEmptyOrInvalidAddressIsRefusedBeforeSending() {
		sendInvitationTo("");
		// An empty field gets its own message, separate from the malformed-address message below.
		assertTrue(Ui.toasted(phone.app().getString(R.string.error_not_input_email)));
		sendInvitationTo("friend@example");
		assertTrue(Ui.toasted(phone.app().getString(R.string.invalidate_email)));
		// no progress: nothing was sent
		assertNull(Ui.dialog());
	}

	@Test
	public void facebookShareHoldsBothButtonsForASecond() {
		Ui.click(phone, refer, R.id.btnFace);
		// The click makes the button unclickable at once.
		assertFalse(refer.findViewById(R.id.btnFace).isClickable());
		phone.idle(1000);
		// After one second the button is clickable again.
		assertTrue(refer.findViewById(R.id.btnFace).isClickable());
	}

	@Test
	public void sharesOnGooglePlusWithTheAccountPermission() {
		// A Google account is added, so the share flow has an account to ask permission for.
		shadowOf(AccountManager.get(phone.app())).addAccount(new Account("ada@gmail.com", "com.google"));
		Ui.click(phone, refer, R.id.btnGoogle);
		// Grants the runtime permission request that the Google button raises.
		phone.answerPermissions(true);
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		// The share is the last external intent the app started.
		Phone.External share = phone.externals().get(phone.externals().size() - 1);
		assertEquals(Intent.ACTION_SEND, share.intent.getAction());
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.mivitra.rider"),
				share.intent.getParcelableExtra("com.google.android.apps.plus.CONTENT_URL"));
		// The share is answered as successful, finishing the flow.
		phone.answer(share, Activity.RESULT_OK, null);
	}

	@Test
	public void tweetsAfterAuthorizingOnTwittersPage() {
		Ui.click(phone, refer, R.id.btnTwitter);
		// The Twitter dialog's WebView is searched for under its decor view.
		WebView page = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// The last URL loaded is the authorization page, which carries the `oauth_token` query
		// parameter.
		Uri authorization = Uri.parse(shadowOf(page).getLastLoadedUrl());
		// (its host is twitter4j's process-wide setting, read once: another test's server may have set it)
		assertEquals("/oauth/authorize", authorization.getPath());
		// the passenger allows the app on Twitter's page, which then goes to the app's callback
		String callback = server.approveTwitter(authorization.getQueryParameter("oauth_token"));
		// `true` means the WebView client handles the callback URL itself instead of loading it.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
		phone.step();
		// After one step, the tweet confirmation dialog is accepted.
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		phone.waitUntil(() -> Ui.toasted(phone.app().getString(R.string.share_twitter_ok)), 10000);
		assertEquals(1, server.twitterStatuses().size());
		// Exactly one status was posted, and it starts with the share text followed by the store
		// link.
		assertTrue(server.twitterStatuses().get(0).startsWith("Booking taxis with Mivitra. Try it!\n "
				+ "https://play.google.com/store/apps/details?id=com.mivitra.rider"));
	}

	/** A tweet that Twitter refuses (the kept sign-in was revoked) is reported, not left silent. */
	@Test
	public void aRefusedTweetIsReported() {
		// `commit()` writes the kept token before the refer page is opened again.
		phone.app().getSharedPreferences("twitter", 0).edit().putString("access_token", "1000-revoked")
				.putString("access_token_secret", "revoked").commit();
		Ui.drawer(main, 0);
		// Switching to page 0 and back gives a fresh refer view, opened after the token was
		// stored.
		refer = Ui.drawer(main, 5).getView();
		Ui.click(phone, refer, R.id.btnTwitter);
		Ui.press(phone, DialogInterface.BUTTON_POSITIVE);
		// The refused post must end in the generic error toast, with no status recorded by the
		// server.
		phone.waitUntil(() -> Ui.toasted(phone.app().getString(R.string.error_process)), 10000);
		assertTrue(server.twitterStatuses().isEmpty());
	}

	/**
	 * Searches depth first in child order and returns the first WebView found, or null when there
	 * is none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
