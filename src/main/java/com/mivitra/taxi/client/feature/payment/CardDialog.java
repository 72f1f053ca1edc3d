/*
 * onCreate loads the check page in a WebView. Both link navigations and finished page loads are
 * passed to handleResult. The first time an address carries the result, handleResult closes the
 * dialog and calls the listener.
 */
package com.mivitra.taxi.client.feature.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.mivitra.taxi.R;

/**
 * The card's 3-D Secure check. It shows the bank's page from the 3ds_url in a web view. The check
 * ends on a page whose address carries the result in its "data3ds" query parameter: that value is
 * handed to the listener (the card screen sends it with the card again) and the dialog closes.
 */
public class CardDialog extends Dialog {
	private static final String DATA_PARAMETER = "data3ds";

	public interface Listener {
		void onCardResponse(Object data);
	}

	private String url;
	private Listener listener;

	public CardDialog(Activity activity, String url, Listener listener) {
		super(activity);
		this.url = url;
		this.listener = listener;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_card_3ds);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress3ds);
		WebView webView = (WebView) findViewById(R.id.webView3ds);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the result address; any other
				// address loads normally.
				return handleResult(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The spinner hides after the first finished page and is never shown again.
				progressBar.setVisibility(View.GONE);
				// Also catches loads that never pass through shouldOverrideUrlLoading, such as the
				// first loadUrl.
				handleResult(url);
			}
		});
		webView.loadUrl(url);
	}

	/**
	 * True when the address carried the result, which is then handed back once.
	 */
	private boolean handleResult(String pageUrl) {
		Uri uri = pageUrl == null ? null : Uri.parse(pageUrl);
		// Opaque addresses such as mailto: have no query, and getQueryParameter throws on them, so
		// they count as having no result.
		String data = uri != null && uri.isHierarchical() ? uri.getQueryParameter(DATA_PARAMETER) : null;
		// isShowing turns false after dismiss, so when both callbacks see the same address, only
		// the first one hands the result back.
		if (data == null || !isShowing()) {
			return false;
		}
		// Dismissing before calling the listener means any call that re-enters handleResult
		// already sees the dialog as closed.
		dismiss();
		if (listener != null) {
			listener.onCardResponse(data);
		}
		return true;
	}
}
