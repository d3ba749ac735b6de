/*
 * Robolectric tests cover the work a connectivity broadcast sets off, and the datalog upload done
 * by SendDatalog. The main test sets preference flags, a user and a Logs.csv file, then sends
 * CONNECTIVITY_ACTION. It waits for the vibration as the sign that the receiver ran, then runs
 * every service the app started, because Robolectric only records those starts. It then waits
 * until all the queued work has reached the portal and the offline caches have been refreshed.
 */
package com.valbebex.uvdi;

import static com.valbebex.uvdi.AppTestSupport.portal;
import static com.valbebex.uvdi.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Vibrator;

import com.valbebex.uvdi.servicecalls.SendDatalog;
import com.valbebex.uvdi.utils.UVDISharedPreference;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What runs when a network returns, and the datalog upload. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppTestSupport.prepare();
	}

	/**
	 * Drains the recorded service starts until none is left, so a start recorded while an earlier
	 * service runs is also run. Each service is built from its class name.
	 */
	@SuppressWarnings("unchecked")
	private void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
		}
	}

	@Test
	public void networkBackUploadsLogsQueuedTermsAndRefreshesOfflineData() throws Exception {
		// The terms flags are set while the user id is "3"; the later asserts show the upload
		// applies them to user 3 although user "2" is signed in afterwards.
		UVDISharedPreference.setUserId("3");
		UVDISharedPreference.setHashSetTncFlag();
		UVDISharedPreference.setHashSetCstFlag();
		UVDISharedPreference.setUserId("2");
		UVDISharedPreference.setGroupId("1");
		UVDISharedPreference.setSerialNumber("UVDI-0001");
		UVDISharedPreference.setUserType("user");
		File csv = new File(app.getExternalFilesDir(null), "Logs.csv");
		// One log line for UVDI-0001; the upload is expected to delete the file.
		Files.write(csv.toPath(), "\"UVDI-0001\",\"60\",\"60\",\"Complete\"\n".getBytes());

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		runStartedServices();

		// All four effects are awaited together: the CSV is gone, both flag sets are empty, and
		// the offline device list has been refreshed.
		waitFor(() -> !csv.exists() && UVDISharedPreference.getHashSetTncFlag().isEmpty()
				&& UVDISharedPreference.getHashSetCstFlag().isEmpty()
				&& UVDISharedPreference.getOfflineDeviceList().contains("UVDI-0002"));
		assertEquals("UVDI-0001", portal.uploads().get(0).get("serial_number"));
		assertEquals("1", portal.user("3").getString("terms"));
		assertEquals("1", portal.user("3").getString("customer_terms"));
		assertTrue(UVDISharedPreference.getLoginOfflineData().contains("newuser@uvdi.example"));
		// The refreshed offline list holds user 2's devices but not UVDI-0003.
		assertFalse(UVDISharedPreference.getOfflineDeviceList().contains("UVDI-0003"));
		// With the portal gone, My Devices is opened for a user, so it has to work from the
		// offline data cached above.
		AppTestSupport.portalDown();
		new DeviceScreens().openMyDevices("user", 2);
	}

	@Test
	public void sendDatalogPostsOneRecord() {
		// Twenty-four positional string arguments make up one record; the fourth, "12", is the one
		// the assertion below traces into room_no.
		new SendDatalog().sendDatalog(app, "user@uvdi.example", "user123", "2026-01-01 10:00:00", "12",
				"60", "2026-01-01 10:01:00", "2026-01-01 10:02:00", "2026-01-01 11:00:00", "1", "UVDI-0001",
				"A", "2", "ICU", "", "Complete", "OK", "OK", "1", "1", "1", "1", "5", "3");
		waitFor(() -> "Data Logs Uploaded successfully".equals(ShadowToast.getTextOfLatestToast()));
		// The body the portal receives is a JSON array whose first object carries room_no "12".
		assertTrue(portal.datalogs().get(0).startsWith("[{"));
		assertTrue(portal.datalogs().get(0).contains("\"room_no\":\"12\""));
	}
}
