/*
 * Sends requests both from a real screen and straight through phone.service(), and waits on
 * listeners or on the screen for the result. It covers four cases. A live server's reply reaches
 * the screen. A stopped server turns into the connection-error toast. Every queued request gets
 * its own onRequestNetworkError. A session opened again after a kick-out can still register and
 * then posts its first disconnect on the service bus.
 */
package com.mivitra.taxi.client.core.service;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.database.RVSSettingDB;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.service.event.SocketEvent;
import com.mivitra.taxi.client.core.util.ServiceUtils;
import com.mivitra.taxi.client.feature.payment.CardEditActivity;
import com.mivitra.taxi.client.feature.signin.SignInActivity;
import com.squareup.otto.Subscribe;

import io.socket.client.Socket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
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
		// phone and server come from StandInTest; signing in opens the session the add-card
		// screen's request needs.
		Ui.signIn(phone, server, "2025550160");
		// The add-card screen asks "isShowZipCode" on opening; the reply hides or shows the postal code.
		server.setShowZipCode(false);
		CardEditActivity card = phone.launch(CardEditActivity.class, CardEditActivity.getIntent(phone.app(), false, null));
		View zip = card.findViewById(R.id.edtPostalCode);
		// The field is hidden only once the reply arrives, so the test polls for GONE instead of
		// checking right after launch.
		phone.waitUntil(() -> zip.getVisibility() == View.GONE, 10000);
		phone.back();

		// With the server stopped, the same screen's opening request can only fail; the failure
		// must show as the error_connection toast.
		server.stop();
		phone.launch(CardEditActivity.class, CardEditActivity.getIntent(phone.app(), false, null));
		String error = phone.app().getString(R.string.error_connection);
		phone.waitUntil(() -> Ui.toasted(error), 20000);
	}

	@Test
	public void eachQueuedRequestHearsItsOwnNetworkError() {
		// The listeners may be called off the test thread, so they write into a copy-on-write
		// list.
		List<String> errors = new CopyOnWriteArrayList<>();
		// Two different actions queued without a sign-in. The wait passes only when both listeners
		// have reported a network error, so one failure must not be delivered to the first request
		// alone.
		for (String action : new String[] {QUPService.ACTION_GET_LIST_ALL_BOOKING, QUPService.ACTION_GET_USER_INFO}) {
			phone.service().callSocket(new JSONObject(), action, new QUpListener() {
				@Override
				public void onSocketResponse(String event, Object response) {
				}

				@Override
				public void onRequestNetworkError() {
					errors.add(action);
				}
			});
		}
		phone.waitUntil(() -> errors.size() == 2, 10000);
	}

	@Test
	public void aSessionAfterAKickOutRegistersAndHearsItsFirstDrop() throws Exception {
		Ui.signIn(phone, server, "2025550161");
		// After kickOut the app must fall back to SignInActivity before the same number signs in
		// again.
		server.kickOut("2025550161");
		phone.waitFor(SignInActivity.class, 10000);
		Ui.signIn(phone, server, "2025550161");

		// A registration that fetches the user info again answers as "register" too.
		RVSSettingDB.getInstance(phone.app()).clear();
		// The authorise JSON is built from the stored passenger info, with verifyCode added to it
		// before it is sent.
		JSONObject register = ServiceUtils.getJSONAuthorise(UserInfoDB.getInstance(phone.app()).getPassengerInfo(), phone.app());
		List<String> answers = new CopyOnWriteArrayList<>();
		phone.service().registration(register.put("verifyCode", "1"), QUPService.ACTION_REGISTER, new QUpListener() {
			@Override
			public void onSocketResponse(String event, Object response) {
				answers.add(event);
			}

			@Override
			public void onRequestNetworkError() {
				answers.add("network error");
			}
		});
		phone.waitUntil(() -> !answers.isEmpty(), 20000);
		// The first answer must carry ACTION_REGISTER as its event, not a network error or a
		// differently named reply.
		assertEquals(QUPService.ACTION_REGISTER, answers.get(0));

		List<String> states = new CopyOnWriteArrayList<>();
		// The subscriber is registered only after registration has answered, so the first status
		// it records belongs to the drop caused by server.stop below.
		phone.service().bus.register(new Object() {
			@Subscribe
			public void onSocketEvent(SocketEvent event) {
				states.add(event.status);
			}
		});
		server.stop();
		phone.waitUntil(() -> !states.isEmpty(), 20000);
		assertEquals(Socket.EVENT_DISCONNECT, states.get(0));
	}
}
