/*
 * Shows the terms or privacy page in a WebView. onCreate reads the fromAction extra set by
 * AboutFragment and loads the terms link for 1; any other value loads the privacy link under a
 * privacy title. A progress message is shown first, and the WebView client closes it when a page
 * finishes loading.
 */
package com.mivitra.taxi.client.feature.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.InjectView;

import com.mivitra.taxi.BuildConfig;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgActivity;
import com.mivitra.taxi.client.core.util.Messages;

public class TermOfUseActivity extends PsgActivity {

    @InjectView(R.id.wvTermOfUse)
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is set before loadUrl so that onPageFinished fires for the first page and
        // closes the progress message.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url){
                Messages.closeMessage();
            }
        });
        Messages.showProgress(this);
        webView.getSettings().setJavaScriptEnabled(true);
        Intent data = getIntent();
        if (data != null) {
            // A missing extra reads as 0, which takes the else branch and loads the privacy page.
            int action = data.getIntExtra("fromAction", 0);
            if (action == 1) {
                // The chofer flavor wraps the terms link in an embedded document-viewer address
                // instead of loading it directly.
                if (BuildConfig.FLAVOR.equals("chofer"))
                    webView.loadUrl("http://docs.google.com/gview?embedded=true&url="+getString(R.string.link_term));
                else
                    webView.loadUrl(getString(R.string.link_term));
            } else {
                setTitle(getString(R.string.privacy));
                webView.loadUrl(getString(R.string.link_privacy));
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.term_of_user_activity;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
