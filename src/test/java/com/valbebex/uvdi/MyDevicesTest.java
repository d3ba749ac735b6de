/*
 * Covers the My Devices screen. It checks the grid after a user's login with the range of each
 * device, and opens an out-of-range device in its own activity and an in-range one as a fragment
 * on the same screen, then goes back. It also checks an admin's grid, the cached device list when
 * there is no network, the info dialog and logout. Devices and session come from DeviceScreens and
 * AppTestSupport.
 */
package com.valbebex.uvdi;

import static com.valbebex.uvdi.AppTestSupport.click;
import static com.valbebex.uvdi.AppTestSupport.follow;
import static com.valbebex.uvdi.AppTestSupport.waitFor;
import static com.valbebex.uvdi.DeviceScreens.rangeShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.GridView;
import android.widget.TextView;

import bleServices.UploadOfflineUserandDevices;

import com.valbebex.uvdi.utils.UVDISharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** My Devices: the grid, opening a device in and out of range, back, logout and info. */
@RunWith(RobolectricTestRunner.class)
public class MyDevicesTest {
	private DeviceScreens screens;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.prepare();
		screens = new DeviceScreens();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gridShowsTheUsersDevicesAndOpensThemByRange() {
		waitFor(AppTestSupport.login("user@uvdi.example", "user123")::isFinishing);
		// Two devices for this user, the one in range first and UVDI-0002, out of range, second.
		GridView grid = screens.showGrid(follow(MyDevicesListings.class), 2);
		assertEquals("In Range", rangeShown(grid, 0));
		assertEquals("Out of Range", rangeShown(grid, 1));
		assertEquals("My Devices", ((TextView) screens.screen.findViewById(R.id.tvheading)).getText().toString());

		// The out-of-range item starts a separate activity, given the device's id, name and status
		// as extras.
		grid.performItemClick(null, 1, 1);
		DisabledDeviceOperation disabled = follow(DisabledDeviceOperation.class);
		assertEquals("2", disabled.getIntent().getStringExtra("deviceId"));
		assertEquals("UVDI-0002", disabled.getIntent().getStringExtra("deviceName"));
		assertEquals("Out of Range", disabled.getIntent().getStringExtra("deviceStatus"));
		assertEquals("DEVICE READY", ((TextView) disabled.findViewById(R.id.timer_status_text)).getText().toString());
		assertEquals("01:00", ((TextView) disabled.findViewById(R.id.timer_text_1)).getText().toString());
		AppTestSupport.assertFitsTheWindow(disabled.getWindow().getDecorView());

		// The in-range item instead opens as the DeviceOperation fragment in this activity, which
		// is told the device's Bluetooth address.
		grid.performItemClick(null, 0, 0);
		waitFor(() -> screens.operation() != null && screens.operation().isResumed());
		assertEquals("UVDI Unit 1", screens.text(R.id.tvheading));
		assertEquals(DeviceScreens.DEVICE_ADDRESS,
				screens.operation().getArguments().getString("deviceConnectedAddress"));

		// Back removes the fragment and shows the grid again without finishing My Devices.
		screens.screen.onBackPressed();
		waitFor(() -> screens.operation() == null && screens.grid() != null);
		assertFalse(screens.screen.isFinishing());
	}

	@Test
	public void adminsSeeAllDevicesAndOfflineTheCachedList() {
		waitFor(AppTestSupport.login("admin@uvdi.example", "admin123")::isFinishing);
		click(follow(Dashboard.class).getWindow().getDecorView(), R.id.myDevice);
		// The admin gets all three devices.
		assertEquals("In Range", rangeShown(screens.showGrid(follow(MyDevicesListings.class), 3), 0));
		// Emptied so the wait below passes only once the service has filled it again.
		UVDISharedPreference.setOfflineDevicelist("");
		// Runs the service once, through create and a single start command.
		Robolectric.buildService(UploadOfflineUserandDevices.class).create().startCommand(0, 1);
		waitFor(() -> !UVDISharedPreference.getOfflineDeviceList().isEmpty());

		// No active network and no portal reply, so the three devices must come from the list the
		// service cached.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppTestSupport.portalDown();
		screens.openMyDevices("Admin", 3);
	}

	@Test
	public void logoutAndInfo() {
		screens.openMyDevices("user", 2);
		// Set so that logout clearing the flag can be seen.
		UVDISharedPreference.setIsUserLogin(true);
		click(screens.screen.getWindow().getDecorView(), R.id.infoBttn);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.helpline_button));

		click(screens.screen.getWindow().getDecorView(), R.id.logout);
		follow(LoginActivity.class);
		assertTrue(screens.screen.isFinishing());
		assertFalse(UVDISharedPreference.isUserLogin());
		// Once the activity is destroyed, its service connection must be among those unbound.
		screens.controller.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
				.contains(screens.screen.mServiceConnection));
	}
}
