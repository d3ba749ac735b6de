/*
 * Robolectric tests check that the command exchange with a device carries on after its screen is
 * paused. setUp opens a device through DeviceScreens and runs main-looper tasks one at a time
 * until the simulated device holds only part of a request. It then records the transaction id
 * counter for that half-sent request. Each test pauses the screen, starts by hand the service the
 * app asked for, and runs the clock until the device has the whole request carrying that id.
 */
package com.valbebex.uvdi;

import static com.valbebex.uvdi.AppTestSupport.runClockUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import bleServices.BleIntentService;
import bleServices.UVDIBleService;

import com.valbebex.uvdi.utils.UVDISharedPreference;
import com.valbebex.uvdi.utils.UvdiConstant;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The command exchange goes on when the app is left or the screen goes off. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	/**
	 * Holds the simulated device and the controller of its screen, shared by the test and its
	 * helpers.
	 */
	private DeviceScreens screens;
	private int halfSentId;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.prepare();
		screens = new DeviceScreens();
		screens.openDevice();
		// The looper runs one task at a time so that it stops mid-request; a full idle could
		// finish the request before the screen is paused.
		while (!screens.device.isRequestPartial()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// The counter at this point is the transaction id of the half-sent request.
		halfSentId = MyDevicesListings.countTrans;
	}

	/** The half-sent request, once the device has it whole. */
	private void assertSentWhole(int before) throws Exception {
		List<String> requests = screens.device.requests();
		runClockUntil(() -> requests.size() > before, 30);
		// The first request to arrive after before must carry the recorded id, which shows that
		// the half-sent request is resumed rather than replaced.
		assertEquals(halfSentId, new JSONObject(requests.get(before)).getInt("Transaction ID"));
	}

	@Test
	public void leavingTheAppFinishesTheRequestThroughBleIntentService() throws Exception {
		int before = screens.device.requests().size();
		// Robolectric records service starts without running them, so the test finds the
		// BleIntentService start and runs it itself.
		screens.controller.pause().stop();
		Intent intent = AppTestSupport.startedService(BleIntentService.class);
		Robolectric.buildService(BleIntentService.class, intent).create().startCommand(0, 1);
		assertSentWhole(before);
		runClockUntil(() -> UvdiConstant.checkRead, 5);
	}

	/** Turns the screen off and starts the UVDIBleService that the paused device screen asked for. */
	private void screenOff() {
		PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
		// The screen is marked off before the pause; this is the case in which the paused screen
		// asks for UVDIBleService.
		shadowOf(power).setIsInteractive(false);
		screens.controller.pause();
		Intent intent = AppTestSupport.startedService(UVDIBleService.class);
		Robolectric.buildService(UVDIBleService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void screenOffHandsTheExchangeToUVDIBleService() throws Exception {
		int before = screens.device.requests().size();
		screenOff();
		assertSentWhole(before);
		// More than three further requests show that the exchange goes on after the resumed
		// request.
		runClockUntil(() -> screens.device.requests().size() > before + 3, 10);
	}

	@Test
	public void screenOffMidCycleKeepsTheCycleTimeLeft() {
		screens.slide(R.id.confirm_slider);
		runClockUntil(() -> screens.status().equals("CYCLE TIMER"), 45);
		// Clearing the stored timer ensures the value read later is one written after the screen
		// went off.
		UVDISharedPreference.setCurrentCycleTimeTimer("");
		screenOff();
		runClockUntil(() -> !UVDISharedPreference.getCurrentCycleTimeTimer().isEmpty(), 10);
		long left = Long.parseLong(UVDISharedPreference.getCurrentCycleTimeTimer());
		// Whatever remains of the cycle must be stored as a positive number of milliseconds under
		// one minute.
		assertTrue(String.valueOf(left), left > 0 && left < 60000);
	}
}
