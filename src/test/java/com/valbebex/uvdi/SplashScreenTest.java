/*
 * Checks where the splash screen leads after three seconds: to login when no one is logged in, to
 * Dashboard for an Admin, and to My Devices for the type "Sale Person".
 */
package com.valbebex.uvdi;

import static com.valbebex.uvdi.AppTestSupport.follow;
import static com.valbebex.uvdi.AppTestSupport.runClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valbebex.uvdi.utils.UVDISharedPreference;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.prepare();
	}

	@Test
	public void routesAfterThreeSecondsByLoginStateAndUserType() {
		Robolectric.buildActivity(SplashScreen.class).setup();
		// At 2.9 seconds nothing has started yet; one more second takes the clock past three.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		runClock(1);
		follow(LoginActivity.class);

		// Logged in as Admin, the splash screen passes the user type on to Dashboard.
		UVDISharedPreference.setIsUserLogin(true);
		UVDISharedPreference.setUserType("Admin");
		Robolectric.buildActivity(SplashScreen.class).setup();
		runClock(3);
		assertEquals("Admin", follow(Dashboard.class).getIntent().getStringExtra("UserType"));

		// This user type goes to My Devices instead of Dashboard.
		UVDISharedPreference.setUserType("Sale Person");
		Robolectric.buildActivity(SplashScreen.class).setup();
		runClock(3);
		follow(MyDevicesListings.class);
	}
}
