/*
 * Robolectric tests drive the admin screens, signed in as admin user 1 of group 1, against the
 * PortalStub that AppTestSupport starts. Each test opens a screen through open with its extras and
 * waits in rows until the list holds an expected number of rows, which lets the background portal
 * calls finish. It then clicks rows, dialog buttons and checkboxes, and checks what the user sees:
 * toasts, alerts, headings and started activities. It also checks what the portal now stores,
 * either from the stub directly or by posting to the app's own URLs through portalReply. The
 * static selection lists in AppController are shared between test and app, and prepare clears them
 * before every test.
 */
package com.valbebex.uvdi;

import static com.valbebex.uvdi.AppTestSupport.click;
import static com.valbebex.uvdi.AppTestSupport.follow;
import static com.valbebex.uvdi.AppTestSupport.portal;
import static com.valbebex.uvdi.AppTestSupport.shownDialogWith;
import static com.valbebex.uvdi.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valbebex.uvdi.parser.ServiceHandler;
import com.valbebex.uvdi.utils.AppController;
import com.valbebex.uvdi.utils.UVDISharedPreference;
import com.valbebex.uvdi.utils.UvdiConstant;

import java.util.Arrays;
import java.util.Collections;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The admin screens: users, user detail, devices, device details and the users of a device. */
@RunWith(RobolectricTestRunner.class)
public class AdminScreensTest {

	/**
	 * prepare clears the shared preferences, so the signed-in user, group and Admin type are
	 * written after it; the screens read them from there.
	 */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.prepare();
		UVDISharedPreference.setUserId("1");
		UVDISharedPreference.setGroupId("1");
		UVDISharedPreference.setUserType("Admin");
	}

	/**
	 * Extras come as key/value pairs, so open(UserDetail.class, "UserName", "Bob", "UserId", "2")
	 * puts two string extras. An odd count would fail with an index out of bounds at extras[i +
	 * 1].
	 */
	private static <T extends Activity> T open(Class<T> screen, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// setup() runs create, start and resume, so the screen has already begun its first portal
		// load when it is returned.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Waits for an adapter with exactly count rows. Any other count ends in waitFor's 15 s
	 * timeout, so the count also works as an assertion on the loaded data.
	 */
	private static ListAdapter rows(Activity screen, int listId, int count) {
		ListView list = (ListView) screen.findViewById(listId);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list.getAdapter();
	}

	/**
	 * Unlike the activity version, this one does not wait, so the dialog's list must already be
	 * filled when it is called.
	 */
	private static ListAdapter rows(Dialog dialog, int listId) {
		return ((ListView) dialog.findViewById(listId)).getAdapter();
	}

	/**
	 * Builds a new row view with no view to reuse and no parent, and reads its name text. The row
	 * is not the view shown on screen, so the result comes only from the adapter's data.
	 */
	private static String rowName(ListAdapter adapter, int position) {
		return ((TextView) adapter.getView(position, null, null).findViewById(R.id.mutual_name)).getText().toString();
	}

	/**
	 * Clicks the checkbox of a newly built row. Any effect comes only from the click listener the
	 * adapter attaches, not from the on-screen row.
	 */
	private static void pick(ListAdapter adapter, int position) {
		adapter.getView(position, null, null).findViewById(R.id.add_check).performClick();
	}

	private static void confirmDelete(ListAdapter adapter, int position) {
		adapter.getView(position, null, null).findViewById(R.id.delete_button).performClick();
		// The confirmation is a separate dialog, so the test waits until one showing the yes
		// button is up before it confirms.
		click(shownDialogWith(R.id.yes_button).getWindow().getDecorView(), R.id.yes_button);
	}

	/**
	 * params are name/value pairs, as in open. They are sent through the app's own ServiceHandler,
	 * so the test reads the portal's reply exactly as the app would receive it.
	 */
	private static String portalReply(String url, String... params) {
		// One pair per two strings: four params give an array of two pairs.
		BasicNameValuePair[] pairs = new BasicNameValuePair[params.length / 2];
		for (int i = 0; i < params.length; i += 2) {
			pairs[i / 2] = new BasicNameValuePair(params[i], params[i + 1]);
		}
		return new ServiceHandler().makeServiceCallPost(url, Arrays.asList(pairs));
	}

	@Test
	public void usersListShowsTheGroupAndOpensAUser() {
		UsersListings screen = open(UsersListings.class);
		ListAdapter users = rows(screen, R.id.usersList, 4);
		assertEquals("Bob", rowName(users, 1));

		ListView list = (ListView) screen.findViewById(R.id.usersList);
		// Clicks list position 1 with row id 1. The next lines show that this row opens the user
		// whose id is "2".
		list.performItemClick(null, 1, 1);
		UserDetail detail = follow(UserDetail.class);
		assertEquals("2", detail.getIntent().getStringExtra("UserId"));
		assertEquals("Bob", ((TextView) detail.findViewById(R.id.tvheading)).getText().toString());
	}

	/**
	 * Group 9 has no users in the stub data, so the load finishes with the list never given an
	 * adapter.
	 */
	@Test
	public void usersListOfAnUnknownGroupStaysEmpty() {
		UVDISharedPreference.setGroupId("9");
		UsersListings screen = open(UsersListings.class);
		// Taken right after open, the latest dialog is the progress dialog shown during the load.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		assertNull(((ListView) screen.findViewById(R.id.usersList)).getAdapter());
		// assertSame shows that no other dialog, such as an error alert, appeared after the
		// progress dialog closed.
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void addUserChecksItsFieldsAndAddsToTheGroup() throws Exception {
		UsersListings screen = open(UsersListings.class);
		rows(screen, R.id.usersList, 4);
		click(screen.getWindow().getDecorView(), R.id.addUserInDialog);
		Dialog add = shownDialogWith(R.id.doneBttn);
		EditText name = (EditText) add.findViewById(R.id.nameUser);
		EditText email = (EditText) add.findViewById(R.id.userId);
		EditText password = (EditText) add.findViewById(R.id.userPassword);

		// With all three fields empty, Done stops at the required-fields check.
		click(add.getWindow().getDecorView(), R.id.doneBttn);
		assertEquals("Enter required entries", ShadowToast.getTextOfLatestToast());
		name.setText("Erin");
		email.setText("user@uvdi.example");
		// " abc " is five characters long but is still refused by the five-character rule, so the
		// check counts it without the surrounding spaces.
		password.setText(" abc ");
		click(add.getWindow().getDecorView(), R.id.doneBttn);
		assertEquals("Password should have at least 5 characters.", ShadowToast.getTextOfLatestToast());

		password.setText("erin123");
		click(add.getWindow().getDecorView(), R.id.doneBttn);
		// The stub data already holds this email, so the portal refuses it and the app shows an
		// alert. The add dialog stays open, so the user can correct the entry.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("This email is already registered.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(add.isShowing());

		email.setText("erin@uvdi.example");
		click(add.getWindow().getDecorView(), R.id.doneBttn);
		// The new user appears as the fifth row, at position 4, once the list reloads.
		ListAdapter users = rows(screen, R.id.usersList, 5);
		assertEquals("Erin", rowName(users, 4));
		assertFalse(add.isShowing());
		// The user created here gets id "5" and type "4" in the portal. A user added from
		// UsersListingsForAdmin gets type "3" instead.
		assertEquals("4", portal.user("5").getString("type"));
	}

	/**
	 * User 2, Bob, starts with two devices.
	 */
	@Test
	public void userDetailAddsAndDeletesDevices() {
		UserDetail detail = open(UserDetail.class, "UserName", "Bob", "UserId", "2");
		rows(detail, R.id.devicesList, 2);

		click(detail.getWindow().getDecorView(), R.id.addDevicesInDialog);
		Dialog picker = shownDialogWith(R.id.deviceList);
		ListAdapter choices = rows(picker, R.id.deviceList);
		// Each pick toggles a row. After these two picks, Done finds nothing selected and only
		// shows a toast, and the portal still lists UVDI-0002 for user 2.
		pick(choices, 0);
		pick(choices, 1);
		click(picker.getWindow().getDecorView(), R.id.doneBttn);
		waitFor(() -> "Please select a device".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(portalReply(UvdiConstant.USER_DEVICES_LIST_URL, "user_id", "2").contains("UVDI-0002"));
		// Toggling rows 0 and 1 again and adding row 2 selects three devices, so after Done the
		// user has three.
		pick(choices, 0);
		pick(choices, 1);
		pick(choices, 2);
		click(picker.getWindow().getDecorView(), R.id.doneBttn);
		ListAdapter devices = rows(detail, R.id.devicesList, 3);
		assertFalse(picker.isShowing());

		assertEquals("UVDI Unit 1", rowName(devices, 0));
		// Deleting row 0, "UVDI Unit 1", removes UVDI-0001 from user 2 in the portal and leaves
		// the other two devices.
		confirmDelete(devices, 0);
		// The same adapter object changes its count in place after the delete, which is why
		// waiting on the captured devices works.
		waitFor(() -> devices.getCount() == 2);
		String left = portalReply(UvdiConstant.USER_DEVICES_LIST_URL, "user_id", "2");
		assertFalse(left.contains("UVDI-0001"));
		assertTrue(left.contains("UVDI-0002") && left.contains("UVDI-0003"));
	}

	/**
	 * Admin user 1 sees three devices. Position 2 opens device id "3", whose heading is "UVDI Unit
	 * 3".
	 */
	@Test
	public void adminDevicesListOpensDeviceDetails() {
		DeviceListsForAdmin devices = open(DeviceListsForAdmin.class, "UserId", "1");
		rows(devices, R.id.devicesList, 3);
		((ListView) devices.findViewById(R.id.devicesList)).performItemClick(null, 2, 2);
		DeviceDetails details = follow(DeviceDetails.class);
		assertEquals("3", details.getIntent().getStringExtra("deviceId"));
		assertEquals("UVDI Unit 3", ((TextView) details.findViewById(R.id.tvheading)).getText().toString());
	}

	/**
	 * Device 1 starts with one user, user "2".
	 */
	@Test
	public void deviceDetailsEditsAndDeletesUsers() {
		DeviceDetails details = open(DeviceDetails.class, "deviceName", "UVDI Unit 1", "deviceId", "1");
		rows(details, R.id.usersList, 1);

		// Deselect all, then cancel: the device's users stay as they were.
		click(details.getWindow().getDecorView(), R.id.addUserInDialog);
		// The user editor dialog is recognised by its edit button.
		Dialog editor = shownDialogWith(R.id.editUserBttn);
		CheckBox all = (CheckBox) editor.findViewById(R.id.cb_sel_dsel_all);
		all.setChecked(true);
		all.setChecked(false);
		// Checking and then unchecking select-all empties AppController._objAddedItemList, the
		// static list the app keeps for the device's users.
		assertEquals(Collections.emptyList(), AppController._objAddedItemList);
		click(editor.getWindow().getDecorView(), R.id.cancelBttn);
		// Cancel puts the device's original user "2" back into the shared list and clears the
		// new-selection list, so a cancelled edit leaves nothing behind.
		assertEquals(Collections.singletonList("2"), AppController._objAddedItemList);
		assertTrue(AppController._objNewSelectedItemList.isEmpty());

		// The same deselection followed by Edit instead of Cancel reaches the "Please select a
		// user" check, and the portal still lists user "2" for the device.
		click(details.getWindow().getDecorView(), R.id.addUserInDialog);
		editor = shownDialogWith(R.id.editUserBttn);
		all = (CheckBox) editor.findViewById(R.id.cb_sel_dsel_all);
		all.setChecked(true);
		all.setChecked(false);
		click(editor.getWindow().getDecorView(), R.id.editUserBttn);
		waitFor(() -> "Please select a user".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(portalReply(UvdiConstant.ADDED_DEVICE_USER_URL, "device_id", "1").contains("\"2\""));
		// Selecting all and saving gives the device four users.
		all.setChecked(true);
		click(editor.getWindow().getDecorView(), R.id.editUserBttn);
		ListAdapter users = rows(details, R.id.usersList, 4);

		// The name is read before the delete, because afterwards row 0 holds a different user.
		String deleted = rowName(users, 0);
		confirmDelete(users, 0);
		waitFor(() -> users.getCount() == 3);
		String left = portalReply(UvdiConstant.ADDED_DEVICE_USER_URL, "device_id", "1");
		assertFalse(left.contains(deleted));
		// Counts occurrences by splitting: a reply containing "user_id" three times splits into
		// four pieces, and 4 - 1 = 3 users remain. split drops trailing empty pieces, so this
		// count holds only while the reply does not end in "user_id".
		assertEquals(3, left.split("user_id").length - 1);
	}

	/**
	 * With the portal stopped, every request gets no reply, as with no network.
	 */
	@Test
	public void deviceDetailsWithNoNetworkClosesItsProgress() {
		AppTestSupport.portalDown();
		open(DeviceDetails.class, "deviceName", "UVDI Unit 1", "deviceId", "1");
		waitFor(() -> "No internet connection!".equals(ShadowToast.getTextOfLatestToast()));
		// The screen shows the no-internet toast, and no ProgressDialog from the failed load is
		// left showing.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	/**
	 * Device 1 lists four users on this screen.
	 */
	@Test
	public void usersOfADeviceListAndAddATypeThreeUser() throws Exception {
		UsersListingsForAdmin screen = open(UsersListingsForAdmin.class, "deviceName", "UVDI Unit 1", "deviceId", "1");
		rows(screen, R.id.usersList, 4);
		click(screen.getWindow().getDecorView(), R.id.addUserInDialog);
		Dialog add = shownDialogWith(R.id.doneBttn);
		((EditText) add.findViewById(R.id.nameUser)).setText("Fay");
		((EditText) add.findViewById(R.id.userId)).setText("fay@uvdi.example");
		((EditText) add.findViewById(R.id.userPassword)).setText("fay");
		// The password "fay" has only three characters, yet this screen accepts it, unlike the
		// five-character check on UsersListings.
		click(add.getWindow().getDecorView(), R.id.doneBttn);

		ListAdapter users = rows(screen, R.id.usersList, 5);
		assertEquals("Fay", rowName(users, 4));
		// A user added from a device's user list is stored with type "3".
		assertEquals("3", portal.user("5").getString("type"));
	}
}
