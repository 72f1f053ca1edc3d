package com.mivitra.taxi.client.core.service;

import android.view.View;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.feature.payment.CardEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A screen's request goes out through PsgActivity and QUPService to the stand-in, and its reply, or
 * the network error when the server is gone, comes back to that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest extends StandInTest {
	@Test
	public void theServersReplyOrTheNetworkErrorComesBackToTheScreen() {
		Ui.signIn(phone, server, "2025550160");
		// The add-card screen asks "isShowZipCode" on opening; the reply hides or shows the postal code.
		server.setShowZipCode(false);
		CardEditActivity card = phone.launch(CardEditActivity.class, CardEditActivity.getIntent(phone.app(), false, null));
		View zip = card.findViewById(R.id.edtPostalCode);
		phone.waitUntil(() -> zip.getVisibility() == View.GONE, 10000);
		phone.back();

		server.stop();
		phone.launch(CardEditActivity.class, CardEditActivity.getIntent(phone.app(), false, null));
		String error = phone.app().getString(R.string.error_connection);
		phone.waitUntil(() -> Ui.toasted(error), 20000);
	}
}
