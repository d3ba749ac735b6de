/*
 * Robolectric tests cover the dashboard, the admin tools screen, the info popup with its FAQ and
 * helpline buttons, and the privacy policy page. The dashboard helper opens Dashboard with a
 * UserType extra, which decides whether the admin tools are shown and is passed on to My Devices.
 * The tests switch Robolectric's Bluetooth, network and SIM states to steer each branch. They then
 * check which activity or service the app asked for, launching activities with follow and running
 * services by hand.
 */
package com.valbebex.uvdi;

import static com.valbebex.uvdi.AppTestSupport.click;
import static com.valbebex.uvdi.AppTestSupport.follow;
import static com.valbebex.uvdi.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import bleServices.GetDeviceListIntentService;

import com.valbebex.uvdi.utils.UVDISharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dashboard, the admin tools, the info popup and the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	/**
	 * Used to read the started activities and services and to reach the system service shadows.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Preferences are cleared by prepare, so user 1 and group 1 are set after it.
		AppTestSupport.prepare();
		UVDISharedPreference.setUserId("1");
		UVDISharedPreference.setGroupId("1");
	}

	/**
	 * The UserType extra is all that differs between the admin and user dashboards in these tests.
	 */
	private static Dashboard dashboard(String userType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Dashboard.class).putExtra("UserType", userType);
		return Robolectric.buildActivity(Dashboard.class, intent).setup().get();
	}

	@Test
	public void myDevicesAsksForBluetoothFirst() {
		Dashboard dashboard = dashboard("Admin");
		// With Bluetooth off, My Devices asks the system to enable Bluetooth instead of opening
		// the list.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		click(dashboard.getWindow().getDecorView(), R.id.myDevice);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(app).getNextStartedActivity().getAction());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		click(dashboard.getWindow().getDecorView(), R.id.myDevice);
		// With Bluetooth on, My Devices opens, and the UserType extra is passed along.
		assertEquals("Admin", follow(MyDevicesListings.class).getIntent().getStringExtra("UserType"));
	}

	@Test
	public void adminToolsAreHiddenFromUsersAndLogoutEndsTheSession() {
		assertEquals(View.GONE, dashboard("user").findViewById(R.id.adminTools).getVisibility());
		Dashboard dashboard = dashboard("Admin");
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.adminTools).getVisibility());

		// The login flag and the connected position are set beforehand, so the test can see logout
		// reset them to false and -1.
		UVDISharedPreference.setIsUserLogin(true);
		GridViewFragmentNew.positionConnected = 2;
		click(dashboard.getWindow().getDecorView(), R.id.logout);
		follow(LoginActivity.class);
		assertTrue(dashboard.isFinishing());
		assertFalse(UVDISharedPreference.isUserLogin());
		assertEquals(-1, GridViewFragmentNew.positionConnected);
	}

	@Test
	public void devicesListIsCachedOnlyWhenOnline() {
		dashboard("Admin");
		// Opening the dashboard while online starts GetDeviceListIntentService, which the test
		// runs itself. Its result fills the offline device list.
		Intent service = AppTestSupport.startedService(GetDeviceListIntentService.class);
		Robolectric.buildService(GetDeviceListIntentService.class, service).create().startCommand(0, 1);
		waitFor(() -> UVDISharedPreference.getOfflineDeviceList().contains("UVDI-0003"));

		// With no active network, a new dashboard starts no device-list service. startedService
		// already took the first start off the queue, so null here means no new start was
		// recorded.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		dashboard("Admin");
		assertNull(AppTestSupport.startedService(GetDeviceListIntentService.class));
	}

	@Test
	public void adminToolsOpenUsersAndDevices() {
		UVDISharedPreference.setUserName("admin@uvdi.example");
		DashBoardAdminTools tools = Robolectric.buildActivity(DashBoardAdminTools.class).setup().get();
		click(tools.getWindow().getDecorView(), R.id.users);
		follow(UsersListings.class);
		click(tools.getWindow().getDecorView(), R.id.devices);
		// The devices button passes UserId "1", the same user id that setUp stores.
		assertEquals("1", follow(DeviceListsForAdmin.class).getIntent().getStringExtra("UserId"));
	}

	@Test
	public void infoPopupOpensTheFaqAndCallsTheHelplineOnlyWithASim() {
		DashBoardAdminTools tools = Robolectric.buildActivity(DashBoardAdminTools.class).setup().get();
		click(tools.getWindow().getDecorView(), R.id.infoBttn);
		// The FAQ button in the info popup opens FaqWebView on the bundled FAQ.html asset, and
		// Done closes it.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.faq_button);
		FaqWebView faq = follow(FaqWebView.class);
		assertEquals("file:///android_asset/FAQ.html",
				shadowOf((WebView) faq.findViewById(R.id.wv_privacypolicy)).getLastLoadedUrl());
		click(faq.getWindow().getDecorView(), R.id.done);
		assertTrue(faq.isFinishing());

		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// With no SIM, the helpline button closes the popup and shows a toast instead of calling.
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		click(tools.getWindow().getDecorView(), R.id.infoBttn);
		Dialog info = ShadowDialog.getLatestDialog();
		click(info.getWindow().getDecorView(), R.id.helpline_button);
		assertFalse(info.isShowing());
		assertEquals("Sim Not Available", ShadowToast.getTextOfLatestToast());

		// With a SIM ready, the helpline button starts an ACTION_CALL intent to the helpline
		// number.
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		click(tools.getWindow().getDecorView(), R.id.infoBttn);
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.helpline_button);
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:8005550100"), call.getData());
	}

	@Test
	public void privacyPolicyOpensFromLoginAndDoneCloses() {
		// The privacy-policy link on the login screen opens the bundled policy page, and Done
		// closes it.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login.getWindow().getDecorView(), R.id.tvprivacypolicy);
		PrivacyPolicy policy = follow(PrivacyPolicy.class);
		assertEquals("file:///android_asset/Privacy Policy.html",
				shadowOf((WebView) policy.findViewById(R.id.wv_privacypolicy)).getLastLoadedUrl());
		click(policy.getWindow().getDecorView(), R.id.done);
		assertTrue(policy.isFinishing());
	}
}
