package com.valbebex.uvdi;

import static com.valbebex.uvdi.AppTestSupport.runClockUntil;
import static com.valbebex.uvdi.AppTestSupport.waitFor;

import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.valbebex.stubs.device.UvDeviceStub;
import com.valbebex.uvdi.utils.UVDISharedPreference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives My Devices as a user would: the user "Bob" of the portal stand-in, whose devices are
 * UVDI-0001 (a device stand-in, in range) and UVDI-0002 (out of range).
 */
final class DeviceScreens {
	/**
	 * Tests look up the same BluetoothDevice by this address.
	 */
	static final String DEVICE_ADDRESS = "00:11:22:33:44:01";

	/**
	 * The 60 s default time is what openDevice expects to see as "01:00".
	 */
	final UvDeviceStub device = new UvDeviceStub(DEVICE_ADDRESS, "UVDI-0001", 60);
	ActivityController<MyDevicesListings> controller;
	MyDevicesListings screen;

	DeviceScreens() {
		device.bringInRange();
		// The session is stored before any screen is built, so My Devices opens as user 2 of group
		// 1.
		UVDISharedPreference.setUserId("2");
		UVDISharedPreference.setGroupId("1");
		UVDISharedPreference.setUserType("user");
	}

	/** Opens My Devices and waits for the grid to show the user's devices. */
	GridView openMyDevices(String userType, int count) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyDevicesListings.class)
				.putExtra("UserType", userType);
		controller = Robolectric.buildActivity(MyDevicesListings.class, intent).setup();
		return showGrid(controller.get(), count);
	}

	/** Waits for the grid of the given My Devices screen to show count devices. */
	GridView showGrid(MyDevicesListings myDevices, int count) {
		screen = myDevices;
		// The wait ends only once the fragment's view exists and its adapter holds exactly count
		// items.
		waitFor(() -> grid() != null && grid().getAdapter().getCount() == count);
		return grid();
	}

	GridView grid() {
		GridViewFragmentNew fragment = (GridViewFragmentNew) screen.getFragmentManager()
				.findFragmentByTag("GridViewFragment");
		// This is null while the fragment is not added or its view is not created yet.
		return fragment == null || fragment.getView() == null ? null
				: (GridView) fragment.getView().findViewById(R.id.deviceGrid);
	}

	static String rangeShown(GridView grid, int position) {
		// A null convertView makes the adapter build a fresh item view, so the range text is what
		// the adapter sets for that position.
		View item = grid.getAdapter().getView(position, null, grid);
		return ((TextView) item.findViewById(R.id.device_range)).getText().toString();
	}

	/** Opens the device stand-in from the grid and waits until the screen shows it ready. */
	DeviceOperationNew openDevice() {
		GridView grid = openMyDevices("user", 2);
		// Position 0 is UVDI-0001, the device in range.
		grid.performItemClick(null, 0, 0);
		waitFor(() -> operation() != null && operation().isResumed());
		runClockUntil(() -> status().equals("DEVICE READY") && text(R.id.timer_text_1).equals("01:00"), 10);
		return operation();
	}

	DeviceOperationNew operation() {
		// This is null when no device screen is shown, for example after going back to the grid.
		return (DeviceOperationNew) screen.getFragmentManager().findFragmentByTag("DeviceOperation");
	}

	String text(int id) {
		return ((TextView) operation().getView().findViewById(id)).getText().toString();
	}

	String status() {
		return text(R.id.timer_status_text);
	}

	View view(int id) {
		return operation().getView().findViewById(id);
	}

	/** Taps run/stop and slides the given slider of the confirmation dialog. */
	void slide(int sliderId) {
		view(R.id.run_stop_cycle_layout).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		((CompoundButton) confirm.findViewById(sliderId)).setChecked(true);
		// Sliding must also close the confirmation dialog.
		assertFalse(confirm.isShowing());
	}
}
