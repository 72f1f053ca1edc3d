/*
 * Lets the passenger sign in to Twitter once and then post status updates through one twitter4j
 * client per instance. The constructor builds the client and puts any saved access token on it, so
 * updateStatus can be used at once in later sessions. Otherwise authorize() starts the sign-in,
 * and the request token it keeps in a field is read again by onCallback when the WebView reaches
 * the callback address. Both calls must therefore run on the same instance, in that order. Set the
 * listener before authorize() if the outcome matters, because every report is skipped while it is
 * null.
 */
package com.mivitra.taxi.client.feature.refer;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivitra.taxi.R;
import com.mivitra.taxi.library.util.Log;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Posts to Twitter for the passenger through twitter4j. authorize() gets an OAuth request token and
 * shows Twitter's authorisation page in a dialog; when the page returns to the callback address
 * with the verifier, the access token is fetched and kept in the app's preferences, so later
 * sessions need no new authorisation. The consumer key and secret come from the resources
 * twitter_consumer_key and twitter_consumer_secret when they are set, otherwise from twitter4j's
 * own configuration, which also gives the service addresses. Network calls run on the calling
 * thread (the refer screen permits them on the UI thread).
 */
public class TwitterApp {
	private static final String TAG = "TwitterApp";
	/**
	 * Name of the private preferences file. The two keys below hold the access token pair and are
	 * always written together in onCallback.
	 */
	private static final String PREFERENCES = "twitter";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_TOKEN_SECRET = "access_token_secret";

	public interface TwDialogListener {
		void onComplete(String value);

		void onError(String value);
	}

	private final Activity activity;
	private final Twitter twitter;
	private final SharedPreferences preferences;
	private final String callbackUrl;
	private TwDialogListener listener;
	/**
	 * Set by authorize() and read by onCallback to exchange the verifier. It stays null until
	 * authorize() gets a token.
	 */
	private RequestToken requestToken;

	public TwitterApp(Activity activity) {
		this.activity = activity;
		callbackUrl = activity.getString(R.string.twitter_callback_url);
		ConfigurationBuilder builder = new ConfigurationBuilder();
		String consumerKey = activity.getString(R.string.twitter_consumer_key);
		String consumerSecret = activity.getString(R.string.twitter_consumer_secret);
		// If either resource is empty, the builder keeps twitter4j's own consumer settings. Key
		// and secret are only ever set as a pair.
		if (!TextUtils.isEmpty(consumerKey) && !TextUtils.isEmpty(consumerSecret)) {
			builder.setOAuthConsumerKey(consumerKey);
			builder.setOAuthConsumerSecret(consumerSecret);
		}
		twitter = new TwitterFactory(builder.build()).getInstance();
		preferences = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
		String token = preferences.getString(KEY_TOKEN, null);
		String tokenSecret = preferences.getString(KEY_TOKEN_SECRET, null);
		// Only a complete saved pair is applied. A lone token or secret leaves the client without
		// an access token.
		if (token != null && tokenSecret != null) {
			twitter.setOAuthAccessToken(new AccessToken(token, tokenSecret));
		}
	}

	public void setListener(TwDialogListener listener) {
		this.listener = listener;
	}

	public boolean hasAccessToken() {
		// Looks only at the saved token key, not at the client. It turns true as soon as
		// onCallback has applied its edit.
		return preferences.getString(KEY_TOKEN, null) != null;
	}

	/**
	 * Asks for a request token and shows the authorisation page. The listener hears onComplete
	 * with the screen name once the access token is kept, or onError.
	 */
	public void authorize() {
		try {
			// Twitter is given the callback address so its page returns there. The dialog's
			// WebView watches for that prefix.
			requestToken = twitter.getOAuthRequestToken(callbackUrl);
			showAuthorizationDialog(requestToken.getAuthorizationURL());
		} catch (TwitterException | IllegalStateException e) {
			Log.e(TAG, "authorize: " + e.getMessage());
			if (listener != null) {
				listener.onError(e.getMessage());
			}
		}
	}

	/**
	 * Runs on the calling thread. Failures reach the caller as TwitterException, never the
	 * listener.
	 */
	public Status updateStatus(String status) throws TwitterException {
		return twitter.updateStatus(status);
	}

	private void showAuthorizationDialog(String url) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(activity);
		// Every navigation passes through here. An address starting with callbackUrl closes the
		// dialog and is handled by onCallback instead of being loaded; any other address loads in
		// the WebView as usual.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.startsWith(callbackUrl)) {
					dialog.dismiss();
					onCallback(Uri.parse(url));
					return true;
				}
				return false;
			}
		});
		dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		webView.loadUrl(url);
		dialog.show();
	}

	/**
	 * The callback carries oauth_verifier when the passenger allowed access, denied otherwise.
	 */
	private void onCallback(Uri uri) {
		// A refused page has no verifier, and the listener then hears the denied parameter's
		// value, which may itself be null.
		String verifier = uri.getQueryParameter("oauth_verifier");
		if (verifier == null) {
			if (listener != null) {
				listener.onError(uri.getQueryParameter("denied"));
			}
			return;
		}
		try {
			AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
			// Saved before the listener is told, so hasAccessToken() already reads true inside
			// onComplete, and the next TwitterApp loads this pair in its constructor.
			preferences.edit()
					.putString(KEY_TOKEN, accessToken.getToken())
					.putString(KEY_TOKEN_SECRET, accessToken.getTokenSecret())
					.apply();
			if (listener != null) {
				listener.onComplete(accessToken.getScreenName());
			}
		} catch (TwitterException e) {
			Log.e(TAG, "getOAuthAccessToken: " + e.getMessage());
			if (listener != null) {
				listener.onError(e.getMessage());
			}
		}
	}
}
