/*
 * Robolectric tests of the base activity. They check that its bus delivers an event posted off the
 * main thread on the main thread, and that ActivityModule's adapter registers a binding for every
 * provider. They also check that a socket request made before QUPService is bound waits, and is
 * sent after setup.
 */
package com.mivitra.taxi.client.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Looper;

import com.mivitra.standin.Phone;
import com.mivitra.standin.StandInServer;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.model.user.PhoneFormat;
import com.mivitra.taxi.client.core.model.user.UserInfo;
import com.mivitra.taxi.client.core.service.QUpListener;
import com.mivitra.taxi.client.core.service.event.SocketEvent;
import com.mivitra.taxi.client.core.util.ServiceUtils;
import com.mivitra.taxi.client.feature.about.TermOfUseActivity;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import dagger.Provides;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Keys;
import dagger.internal.SetBinding;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The base screen's links: the app's bus across threads, and requests made before the service is bound. */
@RunWith(RobolectricTestRunner.class)
public class PsgActivityTest {

	@Test
	public void aPushPostedFromASocketThreadReachesTheSubscriberOnTheMainThread() throws Exception {
		Phone phone = new Phone();
		Bus bus = phone.launch(TermOfUseActivity.class, new Intent()).bus;
		List<Thread> delivered = new ArrayList<>();
		bus.register(new Object() {
			@Subscribe
			public void on(SocketEvent event) {
				delivered.add(Thread.currentThread());
			}
		});
		// join makes sure the post has returned before the count is checked.
		Thread socket = new Thread(() -> bus.post(new SocketEvent("reconnecting")));
		socket.start();
		socket.join();
		// Nothing is delivered on the posting thread; the event waits on the main looper until the
		// step.
		assertEquals(0, delivered.size());
		phone.step();
		assertEquals(1, delivered.size());
		assertSame(Looper.getMainLooper().getThread(), delivered.get(0));
	}

	/** The activity graph offers each of ActivityModule's providers under the key its annotations give. */
	@Test
	public void theActivityGraphBindsEachProviderUnderItsQualifiedKey() {
		// Set bindings are accepted and dropped, since only plain bindings are checked.
		BindingsGroup bindings = new BindingsGroup() {
			@Override
			public Binding<?> contributeSetBinding(String key, SetBinding<?> value) {
				return null;
			}
		};
		// getBindings is only asked to register the providers here; none is invoked.
		new ActivityModule$$ModuleAdapter().getBindings(bindings, new ActivityModule(null));
		for (Method method : ActivityModule.class.getDeclaredMethods()) {
			if (method.isAnnotationPresent(Provides.class)) {
				// The key is built from the return type and the method's annotations, so a
				// qualifier such as ForActivity must give the same key text the adapter uses.
				assertNotNull(method.getName(), bindings.get(Keys.get(method.getGenericReturnType(), method.getAnnotations(), method)));
			}
		}
	}

	/**
	 * A register built by ServiceUtils from a user's details, asked before the screen has bound QUPService,
	 * is sent once it has: the stand-in reads its keys and texts a code, then accepts that code.
	 */
	@Test
	public void aRequestMadeBeforeBindingIsSentOnceBoundAndTheServerReadsTheRegisterKeys() throws Exception {
		StandInServer server = StandInServer.start();
		// try and finally stop the server even when an assertion fails.
		try {
			Phone phone = new Phone().pointAt(server);
			UserInfo user = new UserInfo();
			user.setPhoneFormat(new PhoneFormat("US", "2025550177", "+12025550177"));
			user.setFleetId(StandInServer.FLEET_ID);
			user.setDeviceToken("device-token-1");
			AtomicReference<JSONObject> reply = new AtomicReference<>();
			QUpListener listener = new QUpListener() {
				@Override
				public void onSocketResponse(String action, Object response) {
					reply.set((JSONObject) response);
				}

				@Override
				public void onRequestNetworkError() {
				}
			};
			// Built but not set up, so the screen has not yet bound QUPService.
			ActivityController<TermOfUseActivity> screen = Robolectric.buildActivity(TermOfUseActivity.class);
			RequestEvent register = new RequestEvent(ServiceUtils.getJSONAuthorise(user, phone.app()), "register", listener);
			register.setMode(3);
			screen.get().callSocket(register);
			phone.idle(1000);
			// A second of idling sends nothing: no code is texted while the screen is unbound.
			assertNull(server.lastVerificationCode("2025550177"));

			// setup drives the screen through its lifecycle, which binds the service and lets the
			// held register go out.
			screen.setup();
			phone.waitUntil(() -> reply.get() != null, 10000);
			assertEquals(2, reply.get().optInt("returnCode"));
			String code = server.lastVerificationCode("2025550177");
			assertNotNull(code);

			// Cleared so the wait below sees the second reply, not the first.
			reply.set(null);
			// The same user details, with the texted code added.
			JSONObject verify = ServiceUtils.getJSONAuthorise(user, phone.app()).put("verifyCode", code);
			RequestEvent withCode = new RequestEvent(verify, "register", listener);
			withCode.setMode(5);
			screen.get().callSocket(withCode);
			phone.waitUntil(() -> reply.get() != null, 10000);
			assertEquals(1, reply.get().optInt("returnCode"));
		} finally {
			server.stop();
		}
	}
}
