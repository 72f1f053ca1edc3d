// Plays the phone's part for the app under Robolectric, which runs activities and services only when
// told to: it keeps the activity stack (starting, finishing, results, clear-top and singleTop), runs
// QUPService when the app starts or binds it, and lets the main looper's clock follow real time.
// Intents for other apps (dial, share, camera, card.io's scanner...) are kept for the caller to read
// and answer. Used by the start launcher and the tests; it is not part of the app.
package com.mivitra.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.service.QUPService;

import io.socket.thread.EventThread;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class Phone {
	/** The app's own singletons that would outlive one Robolectric application. */
	private static final String[] SINGLETONS = {
			"com.mivitra.taxi.client.core.database.DeviceDB", "com.mivitra.taxi.client.core.database.UserInfoDB",
			"com.mivitra.taxi.client.core.database.FareNormalDB", "com.mivitra.taxi.client.core.database.RVSSettingDB",
			"com.mivitra.taxi.client.core.database.RecentAddressDB", "com.mivitra.taxi.client.core.database.FleetFareDB",
			"com.mivitra.taxi.client.core.database.FareLocationDB", "com.mivitra.taxi.client.core.database.BookDB",
			"com.mivitra.taxi.client.core.database.ReceiptDB", "com.mivitra.taxi.client.core.database.RecentLocationDB",
			"com.mivitra.taxi.client.core.database.FleetInfoDB", "com.mivitra.taxi.client.core.app.PsgActivity"};

	/** An activity on the stack, with the one that started it for a result. */
	private static final class Entry {
		final ActivityController<? extends Activity> controller;
		final Entry caller;
		final Intent intent;
		final int requestCode;

		Entry(ActivityController<? extends Activity> controller, Entry caller, Intent intent, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	/** An intent for another app, answered by {@link #answer}. */
	public static final class External {
		public final Intent intent;
		public final int requestCode;
		final Entry caller;

		External(Intent intent, int requestCode, Entry caller) {
			this.intent = intent;
			this.requestCode = requestCode;
			this.caller = caller;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Entry> stack = new ArrayList<>();
	private final List<External> externals = new ArrayList<>();
	private QUPService service;
	private int startId;
	private int bindsSeen;

	public Phone() {
		for (Field field : singletons()) {
			try {
				field.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		// Bound or started, the system creates the service once, as BIND_AUTO_CREATE does.
		service = Robolectric.buildService(QUPService.class).create().get();
		bindsSeen = binds();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QUPService.class),
				service.onBind(new Intent(app, QUPService.class)));
	}

	/** The static fields that hold the app's singletons. */
	private static List<Field> singletons() {
		List<Field> fields = new ArrayList<>();
		for (String name : SINGLETONS) {
			try {
				for (Field field : Class.forName(name).getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) && field.getType().getName().equals(name)) {
						field.setAccessible(true);
						fields.add(field);
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return fields;
	}

	/** Points the app at the stand-in server, as the sign-in screen's server dialog does. */
	public Phone pointAt(StandInServer server) {
		DeviceDB.getInstance(app).addTestingInfo(server.serverUrl(), StandInServer.FLEET_ID, server.locationUrl());
		return this;
	}

	public Application app() {
		return app;
	}

	/** Starts the app as the launcher does, with the manifest's launcher activity. */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		intent.setPackage(null);
		return start(intent, null, -1);
	}

	/** Starts an activity of the app directly, as a notification or a test would. */
	public <T extends Activity> T launch(Class<T> type, Intent intent) {
		intent.setClass(app, type);
		return type.cast(start(intent, null, -1));
	}

	public Activity front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	public QUPService service() {
		return service;
	}

	/** Intents sent to other apps, oldest first. */
	public List<External> externals() {
		return externals;
	}

	/** Answers an intent sent to another app, as that app would on finishing. */
	public void answer(External external, int resultCode, Intent data) {
		externals.remove(external);
		if (external.caller != null && stack.contains(external.caller)) {
			shadowOf(external.caller.controller.get()).receiveResult(external.intent, resultCode, data);
		}
		step();
	}

	/** Presses back on the screen in front. */
	public void back() {
		front().onBackPressed();
		step();
	}

	/**
	 * The app's process ends (its screens close, its socket with it) and a new one starts on the same
	 * stored data: returns the phone for the new process.
	 */
	public Phone restart() {
		close();
		// The same Robolectric Application object carries on, so Application.onCreate does not run
		// again as it would in a real new process. Only the singletons listed above are cleared.
		return new Phone();
	}

	/**
	 * The app's process ends: its screens close, its socket and databases with it, and so do the
	 * timers of the requests it was waiting on, which would otherwise still show "No connection" on
	 * a later test's screens and close their message dialog.
	 */
	public void close() {
		for (Entry entry : stack) {
			// A killed process runs no lifecycle callbacks, but here every screen is finished and
			// destroyed through its controller, and the service's onDestroy runs below.
			entry.controller.get().finish();
		}
		step();
		// its windows go with it
		ShadowDialog.reset();
		service.disconnect();
		// what the socket's thread had under way, and what it hands the main thread, ends with the
		// process, before the new one lets its stores go
		CountDownLatch quiet = new CountDownLatch(1);
		EventThread.exec(quiet::countDown);
		try {
			quiet.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		step();
		service.onDestroy();
		try {
			Field field = QUPService.class.getDeclaredField("timeoutTimers");
			field.setAccessible(true);
			synchronized (service) {
				for (Object timeout : ((Map<?, ?>) field.get(service)).values()) {
					((Timer) timeout).cancel();
				}
			}
			// and its databases close here, on the main thread, not later in a finalizer's thread
			for (Field singleton : singletons()) {
				Object store = singleton.get(null);
				if (store instanceof SQLiteOpenHelper) {
					((SQLiteOpenHelper) store).close();
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Answers the front screen's last permission request as the system's dialog does: the screen
	 * pauses under the dialog, hears the result, and resumes.
	 */
	public void answerPermissions(boolean grant) {
		Entry top = stack.get(stack.size() - 1);
		ShadowActivity.PermissionsRequest request = shadowOf(top.controller.get()).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		// Every requested permission gets the same answer, where the system's dialog lets each one
		// be granted or denied separately.
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant) {
			shadowOf(app).grantPermissions(request.requestedPermissions);
		}
		top.controller.pause();
		// The dialog's result ends the request, so that the screen may ask again.
		Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		shadowOf(top.controller.get()).internalCallDispatchActivityResult("@android:requestPermissions:",
				request.requestCode, Activity.RESULT_OK, answer);
		top.controller.resume();
		step();
	}

	/** One round of the phone's work, then whatever the main looper has due. */
	public void step() {
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!runServices() && !runActivities() && !finishActivities()) {
				return;
			}
		}
	}

	/** Lets the given time pass on the main looper's clock, doing the phone's work meanwhile. */
	public void idle(long millis) {
		step();
		for (long left = millis; left > 0; left -= 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
			step();
		}
	}

	/** Waits in real time (the looper's clock following) until the condition holds. */
	public void waitUntil(BooleanSupplier condition, long timeoutMillis) {
		long start = System.currentTimeMillis();
		long last = start;
		step();
		while (!condition.getAsBoolean()) {
			long now = System.currentTimeMillis();
			if (now - start > timeoutMillis) {
				throw new AssertionError("timed out after " + timeoutMillis + " ms; in front: " + front());
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			step();
		}
	}

	/** Waits until a screen of the given class is in front, and returns it. */
	public <T extends Activity> T waitFor(Class<T> type, long timeoutMillis) {
		waitUntil(() -> type.isInstance(front()), timeoutMillis);
		return type.cast(front());
	}

	private boolean runServices() {
		boolean did = false;
		// Robolectric records each bindService as a started service too; a bind only creates the
		// service (done once above), so as many plain intents as new binds are not starts.
		int binds = binds();
		int bindsLeft = binds - bindsSeen;
		bindsSeen = binds;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			did = true;
			if (bindsLeft > 0 && intent.getExtras() == null) {
				bindsLeft--;
			} else if (QUPService.class.getName().equals(intent.getComponent().getClassName())) {
				service.onStartCommand(intent, 0, ++startId);
			}
		}
		return did;
	}

	/** Service connections the app has bound or unbound so far. */
	private int binds() {
		return shadowOf(app).getBoundServiceConnections().size() + shadowOf(app).getUnboundServiceConnections().size();
	}

	private boolean runActivities() {
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		if (started == null) {
			return false;
		}
		Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		ComponentName component = started.intent.getComponent();
		// An intent without a component is never matched against the app's own intent filters, as
		// Android's resolver would do. It goes to externals like any other app's intent.
		if (component == null || !component.getClassName().startsWith("com.mivitra.")) {
			externals.add(new External(started.intent, started.requestCode, caller));
			return true;
		}
		start(started.intent, caller, started.requestCode);
		return true;
	}

	private Activity start(Intent intent, Entry caller, int requestCode) {
		String className = intent.getComponent().getClassName();
		int flags = intent.getFlags();
		// Android honours FLAG_ACTIVITY_CLEAR_TASK only together with FLAG_ACTIVITY_NEW_TASK,
		// while here it clears the stack on its own. All screens share one stack, so NEW_TASK has
		// no effect, and singleTask and singleInstance screens start a new instance as the
		// standard mode does.
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			for (Entry entry : stack) {
				entry.controller.get().finish();
			}
		} else {
			Entry same = null;
			for (Entry entry : stack) {
				if (entry.controller.get().getClass().getName().equals(className)) {
					same = entry;
				}
			}
			boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
					|| launchMode(intent.getComponent()) == ActivityInfo.LAUNCH_SINGLE_TOP;
			if (same != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				for (int i = stack.indexOf(same) + 1; i < stack.size(); i++) {
					stack.get(i).controller.get().finish();
				}
				if (singleTop) {
					finishActivities();
					same.controller.newIntent(intent);
					return same.controller.get();
				}
				same.controller.get().finish();
			} else if (same != null && same == stack.get(stack.size() - 1) && singleTop) {
				same.controller.pause().newIntent(intent).resume();
				return same.controller.get();
			}
		}
		if (!stack.isEmpty()) {
			Entry top = stack.get(stack.size() - 1);
			if (top.controller.get().isFinishing()) {
				finishActivities();
			}
		}
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).controller.pause().stop();
		}
		Class<? extends Activity> type;
		try {
			type = Class.forName(className).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		if (caller != null && requestCode >= 0) {
			shadowOf(controller.get()).setCallingActivity(caller.controller.get().getComponentName());
		}
		Entry entry = new Entry(controller, caller, intent, requestCode);
		stack.add(entry);
		controller.setup();
		return controller.get();
	}

	private int launchMode(ComponentName component) {
		try {
			return app.getPackageManager().getActivityInfo(component, 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			return ActivityInfo.LAUNCH_MULTIPLE;
		}
	}

	private boolean finishActivities() {
		boolean did = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry entry = stack.get(i);
			Activity activity = entry.controller.get();
			if (!activity.isFinishing() && !activity.isDestroyed()) {
				continue;
			}
			did = true;
			boolean wasFront = i == stack.size() - 1;
			stack.remove(i);
			if (!activity.isDestroyed()) {
				if (wasFront) {
					entry.controller.pause();
				}
				entry.controller.stop().destroy();
			}
			if (entry.caller != null && entry.requestCode >= 0 && stack.contains(entry.caller)) {
				shadowOf(entry.caller.controller.get()).receiveResult(entry.intent,
						shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			}
			if (wasFront && !stack.isEmpty() && i == stack.size()) {
				Entry top = stack.get(stack.size() - 1);
				if (!top.controller.get().isFinishing()) {
					top.controller.restart().resume();
				}
			}
		}
		return did;
	}
}
