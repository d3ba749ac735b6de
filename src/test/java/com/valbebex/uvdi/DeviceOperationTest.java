/*
 * Exercises the device operation screen of My Devices against the Bluetooth device object that
 * DeviceScreens puts in range with a 60-second default cycle. Each test calls
 * AppTestSupport.prepare and deletes Logs.csv. It then opens the device through DeviceScreens,
 * advances the main looper's clock, and polls the screen's status text, the CSV file and the
 * requests the device object recorded. Between them the tests cover a full run with log and
 * upload, a stop, a refused transaction id, a dropped and restored link, a one-hour default time,
 * a device that never answers, and a manual sync.
 */
package com.valbebex.uvdi;

import static com.valbebex.uvdi.AppTestSupport.runClock;
import static com.valbebex.uvdi.AppTestSupport.runClockUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import bleServices.UploadCsvIntentService;

import com.valbebex.stubs.device.UvDeviceStub;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Operating the device stand-in from DeviceOperationNew. */
@RunWith(RobolectricTestRunner.class)
public class DeviceOperationTest {
	private DeviceScreens screens;
	private File csv;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.prepare();
		screens = new DeviceScreens();
		// Logs.csv in the app's external files directory is where every CSV check below looks;
		// deleting it first means csv::exists can only pass on a file written during this test.
		csv = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Logs.csv");
		csv.delete();
	}

	/**
	 * Reads the numeric "Transaction ID" field of one recorded request; recorded requests are
	 * whole JSON texts, since the device object adds a request to its list only once it parses.
	 */
	private int transactionId(String request) throws Exception {
		return new JSONObject(request).getInt("Transaction ID");
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void runCycleCompletesWritesLogsAndUploads() throws Exception {
		// Returns only once the status is DEVICE READY and the timer reads 01:00, the device
		// object's 60-second default time.
		screens.openDevice();
		// Checked at the 360 by 640 dp window set by @Config, drawn with native graphics.
		AppTestSupport.assertFitsTheWindow(screens.operation().getView());
		assertEquals("", screens.text(R.id.last_synced_time_text));
		assertEquals(R.drawable.logo_run, shadowOf(((ImageView) screens.view(R.id.device_icon)).getDrawable())
				.getCreatedFromResId());

		// Once the app sends Start Cycle, the device object answers Idle to Cycle Status for the
		// first 30000 ms and Running until a further 60 seconds pass, so the waits below allow for
		// the countdown and then the whole cycle.
		screens.slide(R.id.confirm_slider);
		runClockUntil(() -> screens.status().equals("COUNTDOWN TIMER"), 10);
		assertEquals("STOP CYCLE", screens.text(R.id.run_stop_cycle_button_text));
		runClockUntil(() -> screens.status().equals("CYCLE TIMER"), 40);
		runClockUntil(() -> screens.status().equals("CYCLE COMPLETED"), 70);
		runClockUntil(csv::exists, 10);
		String log = new String(Files.readAllBytes(csv.toPath()));
		// Cycle Data for a complete run gives a run time of max(0, min(elapsed - 30000, 60000)) /
		// 1000 = 60 seconds; the expected text quotes each field, which the device's reply does
		// not, so the quoting is done by the app.
		assertTrue(log, log.contains("\"UVDI-0001\",\"60\",\"60\",\"Complete\""));

		runClockUntil(() -> !screens.text(R.id.last_synced_time_text).isEmpty(), 20);
		// Two-digit date and time fields, a year starting with 20 and an AM or PM suffix.
		assertTrue(screens.text(R.id.last_synced_time_text).matches("\\d\\d/\\d\\d/20\\d\\d \\d\\d:\\d\\d [AP]M"));
		// A one-element array lets the lambda keep the intent it found, since a lambda can only
		// capture effectively final locals.
		Intent[] started = new Intent[1];
		runClockUntil(() -> (started[0] = AppTestSupport.startedService(UploadCsvIntentService.class)) != null, 10);
		assertEquals(csv.getAbsolutePath(), started[0].getStringExtra("csvUrl"));
	}

	@Test
	public void stopGivesInterruptedAndItsCycleData() throws Exception {
		screens.openDevice();
		screens.slide(R.id.confirm_slider);
		runClockUntil(() -> screens.status().equals("CYCLE TIMER"), 45);
		// Lets the cycle run for a while, so Stop Cycle reaches the device while it is Running;
		// the device object marks a stop only when started, not already interrupted and not
		// complete.
		runClock(5);
		screens.slide(R.id.stop_slider);
		runClockUntil(() -> screens.status().equals("CYCLE INTERRUPTED"), 10);
		runClockUntil(csv::exists, 10);
		// The elapsed time is frozen at the stop, so Cycle Data reports the run as Interrupted.
		assertTrue(new String(Files.readAllBytes(csv.toPath())).contains("Interrupted"));
		assertEquals("RUN CYCLE", screens.text(R.id.run_stop_cycle_button_text));
	}

	@Test
	public void wrongTransactionIdIsResentWithTheExpectedOne() throws Exception {
		screens.openDevice();
		List<String> requests = screens.device.requests();
		// Runs the main looper one task at a time until the device object holds no half-received
		// request, so the last list entry is the latest whole request and no chunk is mid-way when
		// the counter changes.
		while (screens.device.isRequestPartial()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		int accepted = transactionId(requests.get(requests.size() - 1));
		// Skips seven ids. The device expects the accepted id plus one and, on a mismatch, answers
		// with Expected Transaction ID without moving its expectation. With accepted 5, the next
		// request carries 13 and is refused, it is sent again as 6, and the one after that is 7.
		MyDevicesListings.countTrans += 7;
		int before = requests.size();
		runClockUntil(() -> requests.size() >= before + 3, 5);

		assertEquals(accepted + 8, transactionId(requests.get(before)));
		assertEquals(accepted + 1, transactionId(requests.get(before + 1)));
		assertEquals(accepted + 2, transactionId(requests.get(before + 2)));
	}

	@Test
	public void outOfRangeCountsDownLocallyAndBackInRangeReconnectsAndCompletes() throws Exception {
		screens.openDevice();
		screens.slide(R.id.confirm_slider);
		runClockUntil(() -> screens.status().equals("COUNTDOWN TIMER"), 10);
		runClock(5);

		screens.device.takeOutOfRange();
		runClockUntil(() -> !screens.view(R.id.run_stop_cycle_layout).isEnabled(), 5);
		// -1 while no grid position is connected; 0, the first grid item, after reconnection.
		assertEquals(-1, GridViewFragmentNew.positionConnected);
		String shown = screens.text(R.id.timer_text_1);
		// The timer text still changes with the link down, so the countdown goes on without the
		// device.
		runClock(3);
		assertNotEquals(shown, screens.text(R.id.timer_text_1));

		int before = screens.device.requests().size();
		screens.device.bringInRange();
		runClockUntil(() -> screens.view(R.id.run_stop_cycle_layout).isEnabled(), 10);
		assertEquals(0, GridViewFragmentNew.positionConnected);
		runClockUntil(() -> screens.device.requests().size() > before, 5);
		// The first request after reconnecting asks for the cycle status.
		assertTrue(screens.device.requests().get(before).contains("Cycle Status"));
		// Steps 40 times by 100 ms, four seconds in all, checking after every step that no
		// Bluetooth LE scan is running once the link is back.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
		}

		runClockUntil(() -> screens.status().equals("CYCLE COMPLETED"), 90);
		runClockUntil(csv::exists, 10);
		assertTrue(new String(Files.readAllBytes(csv.toPath())).contains("Complete"));
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DeviceScreens.DEVICE_ADDRESS);
		// One GATT for the first connection and one for the reconnection.
		assertEquals(2, shadowOf(device).getBluetoothGatts().size());
	}

	@Test
	public void anHourLongDefaultTimeShowsAsOneHour() {
		// Removes the first device object's scan result, so scans find only the object made next,
		// which has the same address and a 3600-second default time.
		screens.device.takeOutOfRange();
		new UvDeviceStub(DeviceScreens.DEVICE_ADDRESS, "UVDI-0001", 3600).bringInRange();
		screens.openMyDevices("user", 2).performItemClick(null, 0, 0);
		runClockUntil(() -> screens.operation() != null && screens.status().equals("DEVICE READY"), 10);
		// An hour shows with an hours field, where the 60-second default showed as 01:00.
		assertEquals("01:00:00", screens.text(R.id.timer_text_1));
	}

	@Test
	public void deviceGoneBeforeItAnswersShowsNotResponding() {
		screens.openMyDevices("user", 2).performItemClick(null, 0, 0);
		// Taken out of range right after the tap, the device object never reports a connection,
		// and its link ignores writes and reads.
		screens.device.takeOutOfRange();
		runClock(13);
		assertEquals("Device Not Responding.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void syncTapFetchesTheCycleData() {
		screens.openDevice();
		screens.view(R.id.rl_sync_time).performClick();
		runClockUntil(csv::exists, 10);
		// Checked only after the CSV exists, when the last recorded request is the Cycle Data one.
		assertTrue(screens.device.requests().get(screens.device.requests().size() - 1).contains("Cycle Data"));
	}
}
