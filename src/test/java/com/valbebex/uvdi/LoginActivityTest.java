/*
 * Tests login against the portal set up by AppTestSupport. It covers an online sign-in that saves
 * the session, refusals for an empty field and a wrong password, and cached sign-ins when the
 * portal gives no reply. It also covers the terms dialogs a new user or admin must accept, both
 * online and with no reply. Each test logs in and then follows the activity started next.
 */
package com.valbebex.uvdi;

import static com.valbebex.uvdi.AppTestSupport.click;
import static com.valbebex.uvdi.AppTestSupport.follow;
import static com.valbebex.uvdi.AppTestSupport.login;
import static com.valbebex.uvdi.AppTestSupport.portal;
import static com.valbebex.uvdi.AppTestSupport.shownDialogWith;
import static com.valbebex.uvdi.AppTestSupport.type;
import static com.valbebex.uvdi.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;

import com.valbebex.uvdi.utils.UVDISharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.prepare();
	}

	@Test
	public void onlineLoginSavesTheSessionAndOpensTheDashboard() {
		// Built by hand so that Remember me is ticked before the login tap.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_username, "admin@uvdi.example");
		type(login, R.id.et_password, "admin123");
		((CheckBox) login.findViewById(R.id.cb_Rememberme)).setChecked(true);
		click(login.getWindow().getDecorView(), R.id.ib_login_btn);
		waitFor(login::isFinishing);

		// The admin account lands on Dashboard, marked with user type Admin.
		Dashboard dashboard = follow(Dashboard.class);
		assertEquals("Admin", dashboard.getIntent().getStringExtra("UserType"));
		// The session saved by the login: the logged-in flag, both ids and the user name.
		assertTrue(UVDISharedPreference.isUserLogin());
		assertEquals("1", UVDISharedPreference.getUserId());
		assertEquals("1", UVDISharedPreference.getGroupId());
		assertEquals("admin@uvdi.example", UVDISharedPreference.getUserName());
	}

	@Test
	public void emptyFieldAndWrongPasswordAreRefused() {
		login("admin@uvdi.example", "");
		// An empty password is refused with a toast.
		assertEquals("Enter Username and Password", ShadowToast.getTextOfLatestToast());

		LoginActivity login = login("admin@uvdi.example", "wrong");
		Dialog invalid = shownDialogWith(R.id.ok_button);
		click(invalid.getWindow().getDecorView(), R.id.ok_button);
		assertFalse(invalid.isShowing());
		// Closing the invalid-login dialog keeps the login screen open and the user logged out.
		assertFalse(login.isFinishing());
		assertFalse(UVDISharedPreference.isUserLogin());
	}

	@Test
	public void withNoReplyTheCachedUsersDecide() {
		// A first online login, which the later sign-ins with no reply rely on.
		waitFor(login("user@uvdi.example", "user123")::isFinishing);
		follow(MyDevicesListings.class);
		AppTestSupport.portalDown();

		// With no reply from the portal, the same email and password still sign in.
		waitFor(login("user@uvdi.example", "user123")::isFinishing);
		follow(MyDevicesListings.class);

		login("user@uvdi.example", "wrong");
		waitFor(() -> "Invalid User".equals(ShadowToast.getTextOfLatestToast()));
		// Cleared so the next wait cannot pass on the toast left by the previous attempt.
		ShadowToast.reset();
		login("nobody@uvdi.example", "user123");
		waitFor(() -> "Invalid User".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void userAcceptsTheTermsOfUseOnline() throws Exception {
		LoginActivity login = login("newuser@uvdi.example", "newuser123");
		click(shownDialogWith(R.id.accept_btn_tnc).getWindow().getDecorView(), R.id.accept_btn_tnc);
		waitFor(login::isFinishing);

		follow(MyDevicesListings.class);
		// Accepting sets the terms flag of user 3 to "1" on the portal.
		assertEquals("1", portal.user("3").getString("terms"));
	}

	@Test
	public void adminAcceptsCustomerTermsThenTermsOfUse() throws Exception {
		LoginActivity login = login("newadmin@uvdi.example", "newadmin123");
		// An admin gets the customer terms dialog first, and only then the terms of use.
		click(shownDialogWith(R.id.accept_btn_cts).getWindow().getDecorView(), R.id.accept_btn_cts);
		click(shownDialogWith(R.id.accept_btn_tnc).getWindow().getDecorView(), R.id.accept_btn_tnc);
		waitFor(login::isFinishing);

		follow(Dashboard.class);
		assertEquals("1", portal.user("4").getString("customer_terms"));
		assertEquals("1", portal.user("4").getString("terms"));
	}

	@Test
	public void termsAcceptedWithNoReplyAreQueued() throws Exception {
		LoginActivity login = login("newuser@uvdi.example", "newuser123");
		Dialog terms = shownDialogWith(R.id.accept_btn_tnc);
		// The portal goes down after the dialog shows but before the user accepts.
		AppTestSupport.portalDown();
		click(terms.getWindow().getDecorView(), R.id.accept_btn_tnc);
		waitFor(login::isFinishing);

		follow(MyDevicesListings.class);
		// The login still goes through, and user id 3 is kept in the saved set of terms flags.
		assertTrue(UVDISharedPreference.getHashSetTncFlag().contains("3"));
	}
}
