package com.valbebex.uvdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import bleServices.BluetoothLeService;

import com.valbebex.stubs.portal.PortalStub;
import com.valbebex.uvdi.utils.AppController;
import com.valbebex.uvdi.utils.UVDISharedPreference;
import com.valbebex.uvdi.utils.UvdiConstant;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the tests share: the portal stand-in, a fresh app state, and Robolectric playing the parts
 * of the system (Bluetooth on, the BLE service bound, started activities launched).
 */
public final class AppTestSupport {
	/**
	 * Shared by all tests in the JVM. It is null after portalDown until the next prepare.
	 */
	static PortalStub portal;
	/**
	 * Kept across portalDown, so a restarted portal gets the port already held in the
	 * "uvdi.portal" address.
	 */
	private static int port;
	static BluetoothLeService bleService;

	private AppTestSupport() {
	}

	/**
	 * Starts the portal stand-in on this machine once, before the app builds its addresses from the
	 * "uvdi.portal" setting, and gives every test the same fresh data and app state.
	 */
	static void prepare() throws IOException {
		// Only the first prepare, or the first after portalDown, starts a portal. The property is
		// set only then.
		if (portal == null) {
			portal = PortalStub.start(port);
			port = new URL(portal.url()).getPort();
			System.setProperty("uvdi.portal", portal.url());
		}
		// Every test starts from the same portal data.
		portal.reset();
		UVDISharedPreference.getPreference().edit().clear().commit();
		// These statics outlive a test in the same JVM, so each one is reset here.
		AppController._objAddedItemList.clear();
		AppController._objNewSelectedItemList.clear();
		AppController._objUnselectedItemList.clear();
		AppController.savedValuesDataMap.clear();
		AppController.isCycleRunningMap.clear();
		AppController.isLagCycleRunningMap.clear();
		UvdiConstant.serviceCommandsList = new ArrayList<String>();
		UvdiConstant.runnningServicePosition = 0;
		UvdiConstant.checkRead = false;
		UvdiConstant.RunningCommandStr = "";
		MyDevicesListings.countTrans = 0;
		GridViewFragmentNew.positionConnected = -1;

		Application app = RuntimeEnvironment.getApplication();
		// Granted so that the app's permission checks for scanning, connecting and location pass.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Every media source reports a 500 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		bleService = Robolectric.setupService(BluetoothLeService.class);
		// A bindService to BluetoothLeService is handed this bleService's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), bleService.onBind(null));
	}

	/** Takes the portal away: every request then gets no reply, as with no network. */
	static void portalDown() {
		// The next prepare() starts a new portal on the same port.
		portal.stop();
		portal = null;
	}

	/** Runs the main looper and waits in real time, for background work such as portal calls. */
	static void waitFor(BooleanSupplier done) {
		// Gives up after 15 s of real time.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// The short real-time sleep lets background threads finish between runs of the main
			// looper.
			sleep(5);
		}
	}

	/**
	 * Lets the app's clock run in steps of 100 ms until done. Gives up once maxSeconds of it and
	 * 5 s of real time have passed, so that the app's own threads get real time to do their part.
	 */
	static void runClockUntil(BooleanSupplier done, long maxSeconds) {
		long realEnd = System.currentTimeMillis() + 5000;
		// The loop stops only once both limits have passed. For example, maxSeconds 30 means at
		// least 300 steps of 100 ms, and more while 5 s of real time has not yet passed.
		for (long ms = 0; ms < maxSeconds * 1000 || System.currentTimeMillis() < realEnd; ms += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.getAsBoolean()) {
				return;
			}
			sleep(1);
		}
		throw new AssertionError("not done within " + maxSeconds + " s of app time and 5 s of real time");
	}

	static void runClock(long seconds) {
		// Advances the app clock only and does not wait in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The activity the app asked to start last, launched as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Class<T> expected) {
		// Takes the intent off the queue, so the next call sees the start after this one.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** On a device screen the run/stop button lies inside the window and the timer on one line. */
	static void assertFitsTheWindow(View screen) {
		View button = screen.findViewById(R.id.run_stop_cycle_layout);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		// The bottom edge of the button must not pass the bottom of the root view.
		assertTrue(at[1] + button.getHeight() <= screen.getRootView().getHeight());
		assertEquals(1, ((TextView) screen.findViewById(R.id.timer_text_1)).getLineCount());
	}

	/** The dialog on screen once it holds the given view. */
	static Dialog shownDialogWith(int viewId) {
		// Only the latest dialog is checked. An older dialog holding the view never matches.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(viewId) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** The last start of the given service that the app asked for, or null. */
	static Intent startedService(Class<?> service) {
		Intent intent;
		// Start requests for other services are taken off the queue and lost to later calls.
		// Returns null once the queue is empty.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& !intent.getComponent().getClassName().equals(service.getName())) {
		}
		return intent;
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	/** Logs in on the login screen with the user of the stand-in's data. */
	static LoginActivity login(String username, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_username, username);
		type(login, R.id.et_password, password);
		click(login.getWindow().getDecorView(), R.id.ib_login_btn);
		return login;
	}
}
