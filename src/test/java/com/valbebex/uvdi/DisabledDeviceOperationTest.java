/*
 * Drives the screen shown for a device that is out of range. It is opened straight from an intent
 * carrying the device's id, name and status, with no Bluetooth link, and its countdown and cycle
 * run only on the main looper's clock. The tests follow the cycle through completion and reset, a
 * stop, and reopening after the activity is destroyed.
 */
package com.valbebex.uvdi;

import static com.valbebex.uvdi.AppTestSupport.runClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The screen of a device out of range: its own startup countdown and cycle. */
@RunWith(RobolectricTestRunner.class)
public class DisabledDeviceOperationTest {
	private ActivityController<DisabledDeviceOperation> controller;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.prepare();
		open();
	}

	private void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisabledDeviceOperation.class)
				.putExtra("deviceId", "2").putExtra("deviceName", "UVDI-0002")
				.putExtra("deviceStatus", "Out of Range");
		controller = Robolectric.buildActivity(DisabledDeviceOperation.class, intent).setup();
	}

	private String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	/**
	 * Turns "mm:ss" into seconds, so "01:05" gives 65; it expects exactly two digits before the
	 * colon.
	 */
	private static int seconds(String shown) {
		return Integer.parseInt(shown.substring(0, 2)) * 60 + Integer.parseInt(shown.substring(3));
	}

	private void slide(int sliderId) {
		controller.get().findViewById(R.id.run_stop_cycle_layout).performClick();
		((CompoundButton) ShadowDialog.getLatestDialog().findViewById(sliderId)).setChecked(true);
	}

	@Test
	public void cycleRunsFromCountdownToCompletedAndResets() {
		assertEquals("UVDI-0002", text(R.id.tvheading));
		slide(R.id.confirm_slider);
		runClock(5);
		assertEquals("COUNTDOWN TIMER", text(R.id.timer_status_text));
		// Five seconds in, the countdown shows 25 left, so it starts from 30.
		assertEquals("00:25", text(R.id.timer_text_1));
		runClock(30);
		assertEquals("CYCLE TIMER", text(R.id.timer_status_text));
		// Now past the 30-second countdown plus the 60-second cycle.
		runClock(61);
		assertEquals("CYCLE COMPLETED", text(R.id.timer_status_text));
		assertEquals("RESET CYCLE", text(R.id.run_stop_cycle_button_text));

		controller.get().findViewById(R.id.run_stop_cycle_layout).performClick();
		assertEquals("DEVICE READY", text(R.id.timer_status_text));
		assertEquals("01:00", text(R.id.timer_text_1));
	}

	@Test
	public void stopDuringTheCycleShowsInterrupted() {
		slide(R.id.confirm_slider);
		runClock(40);
		slide(R.id.stop_slider);
		assertEquals("CYCLE INTERRUPTED", text(R.id.timer_status_text));
		assertEquals("RESET CYCLE", text(R.id.run_stop_cycle_button_text));
	}

	@Test
	public void stateIsRestoredWhenOpenedAgain() {
		slide(R.id.confirm_slider);
		runClock(40);
		int left = seconds(text(R.id.timer_text_1));
		controller.pause().stop().destroy();
		// Clock time that passes while no screen is open.
		runClock(5);

		open();
		runClock(1);
		assertEquals("CYCLE TIMER", text(R.id.timer_status_text));
		// The restored timer must have gone on through the 5 seconds closed and the 1 after
		// reopening, 6 in all, give or take a second.
		assertTrue(Math.abs(left - 6 - seconds(text(R.id.timer_text_1))) <= 1);
	}
}
