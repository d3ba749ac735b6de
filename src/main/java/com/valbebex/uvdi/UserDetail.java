/*
 * Shows the devices assigned to one user, identified by the "UserId" and "UserName" extras, and
 * lets devices be added or deleted. onStart fetches the user's devices through DevicesListForUser,
 * and the add button fetches all devices through AllDevicesList. Lists come back into the screen
 * via populateDeviceList and showAddDevicelayout. The add dialog coordinates through static lists
 * on AppController: _objNewSelectedItemList holds this dialog's picks, _objAddedItemList holds the
 * ids sent to the server, and _objUnselectedItemList holds ids restored on cancel.
 */
package com.valbebex.uvdi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbebex.adapters.DeviceAddUserListAdapter;
import com.valbebex.adapters.MyDeviceListAdapter;
import com.valbebex.bean.MutualBean;
import com.valbebex.uvdi.parser.GetDataAsync;
import com.valbebex.uvdi.servicecalls.AllDevicesList;
import com.valbebex.uvdi.servicecalls.DeleteDeviceOrUser;
import com.valbebex.uvdi.servicecalls.DevicesListForUser;
import com.valbebex.uvdi.utils.AppController;
import com.valbebex.uvdi.utils.InfoPopup;
import com.valbebex.uvdi.utils.UVDISharedPreference;
import com.valbebex.uvdi.utils.UvdiConstant;
import com.valbebex.uvdi.utils.UvdiUtils;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetail extends Activity implements View.OnClickListener {
	private ListView devicesList;
	private ImageView infoBttn;
	private Context mContext;
	private TextView tvheading;
	private Button addDevicesInDialog;
	private String userId;
	/**
	 * Assigned only when a non-empty list arrives. updateList and the delete popup index into it
	 * by position.
	 */
	private ArrayList<MutualBean> deviceBeanList;
	MyDeviceListAdapter deviceListAdap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_detail);
		mContext = this;
		Initialize();
		// onStart runs after onCreate, so userId is set before the first fetch uses it.
		userId = getIntent().getStringExtra("UserId");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Fetching here reloads the list every time the activity becomes visible again, not only
		// on creation.
		new DevicesListForUser().fetchDevicesListForUser(mContext, userId);
		FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
	}

	private void Initialize() {
		String name = getIntent().getStringExtra("UserName");
		tvheading = (TextView) findViewById(R.id.tvheading);
		tvheading.setText(name);
		infoBttn = (ImageView) findViewById(R.id.infoBttn);
		infoBttn.setOnClickListener(this);
		addDevicesInDialog = (Button) findViewById(R.id.addDevicesInDialog);
		addDevicesInDialog.setOnClickListener(this);
		devicesList = (ListView) findViewById(R.id.devicesList);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.infoBttn:

			new InfoPopup().showInfoPopup(mContext);
			break;
		case R.id.addDevicesInDialog:
			new AllDevicesList().fetchDevicesList(mContext);

			break;
		}

	}

	public void populateDeviceList(ArrayList<MutualBean> deviceBeanList) {
		// An empty result leaves whatever list and adapter were shown before.
		if (!deviceBeanList.isEmpty()) {
			this.deviceBeanList = deviceBeanList;
			String userType = UVDISharedPreference.getUserType();
			// The adapter gets mode 0 when the stored user type is "user" (case-insensitive) and 1
			// for any other type.
			if (userType.equalsIgnoreCase("user")) {
				deviceListAdap = new MyDeviceListAdapter(mContext, deviceBeanList,0);
			} else {
				deviceListAdap = new MyDeviceListAdapter(mContext, deviceBeanList,1);
			}
			devicesList.setAdapter(deviceListAdap);
			deviceListAdap.notifyDataSetChanged();
		}
	}

	public void showAddDevicelayout(ArrayList<MutualBean> deviceBeanList) {
		final Dialog dialog;
		dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.add_device_popup);
		// The dialog cannot be dismissed by back or an outside tap, so it closes only through the
		// done or cancel handlers, which reconcile the shared lists.
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		TextView tvheading=(TextView) dialog.findViewById(R.id.tvheading);
		tvheading.setText("ADD DEVICE");
		ListView dialogDeviceList = (ListView) dialog.findViewById(R.id.deviceList);
		populateDialogDeviceList(dialogDeviceList, deviceBeanList);
		ImageView doneBttn = (ImageView) dialog.findViewById(R.id.doneBttn);
		doneBttn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String allDeviceAdded = "";
				// New picks are merged into the added ids before the string is built. For example,
				// ids "3" and "7" become "3,7", one id stays "3", and an empty list sends "".
				if(AppController._objNewSelectedItemList!=null && !AppController._objNewSelectedItemList.isEmpty()){
					 AppController._objAddedItemList.addAll(AppController._objNewSelectedItemList);
					 AppController._objNewSelectedItemList.clear();
				}
				for (int itr = 0; itr < AppController._objAddedItemList.size(); itr++) {
					if (itr == AppController._objAddedItemList.size() - 1) {
						allDeviceAdded += AppController._objAddedItemList
								.get(itr);
					} else {
						allDeviceAdded += AppController._objAddedItemList
								.get(itr)
								+ ",";
					}
				}

				serviceActionForAddDeviceForUser(allDeviceAdded, dialog);
				// Clearing the unselected ids after submitting means a later cancel will not
				// restore them.
				AppController._objUnselectedItemList.clear();
			}
		});
		ImageView cancelBttn = (ImageView) dialog.findViewById(R.id.cancelBttn);
		cancelBttn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel undoes this dialog's edits: unselected ids go back into the added list
				// and new picks are discarded.
				dialog.dismiss();
				if(AppController._objUnselectedItemList != null && !AppController._objUnselectedItemList.isEmpty()){
					AppController._objAddedItemList.addAll(AppController._objUnselectedItemList);
					AppController._objUnselectedItemList.clear();
				}
				if(AppController._objNewSelectedItemList!=null && !AppController._objNewSelectedItemList.isEmpty()){
					AppController._objNewSelectedItemList.clear();
				}
			}
		});
		dialog.show();
	}

	private void populateDialogDeviceList(ListView lView,
			ArrayList<MutualBean> deviceBeanList) {
		// With an empty list, the dialog's list view gets no adapter and shows nothing.
		if (!deviceBeanList.isEmpty()) {
			DeviceAddUserListAdapter deviceListToAddAdapter = new DeviceAddUserListAdapter(
					this, deviceBeanList);
			lView.setAdapter(deviceListToAddAdapter);
			deviceListToAddAdapter.notifyDataSetChanged();
		}

	}

	/*
	 * Adding device for user
	 */
	private void serviceActionForAddDeviceForUser(String addedDevices,
			final Dialog dlg) {
		// Sends the user id and the comma-separated device ids to ADD_USER_DEVICE_URL.
		List<NameValuePair> paramsAddDeviceForUser = new ArrayList<NameValuePair>();
		paramsAddDeviceForUser.add(new BasicNameValuePair("user_id", userId));
		paramsAddDeviceForUser.add(new BasicNameValuePair("device_add",
				addedDevices));

		GetDataAsync mAsync = new GetDataAsync(this, paramsAddDeviceForUser) {
			@Override
			public void getValueParse(String result) {
				if (result != null && !result.equalsIgnoreCase("")) {
					try {
						// A response longer than 1000 characters is not parsed as JSON and is
						// reported as "Please select a device".
						if (result.length() > 1000) {
							UvdiUtils.showToast(UserDetail.this.mContext,
									"Please select a device");

						} else {
							JSONObject jsonObject = new JSONObject(result);
							Log.d("addDeviceForUser", jsonObject.toString());

							String messageStatus = jsonObject
									.getString("message");
							// Only a "success" message closes the dialog and refetches the user's
							// devices. Any other message leaves the dialog open without feedback.
							if (messageStatus.equalsIgnoreCase("success")) {
								dlg.dismiss();
								new DevicesListForUser()
										.fetchDevicesListForUser(UserDetail.this.mContext,
												UserDetail.this.userId);
							}
						}
					} catch (JSONException e) {
						// A malformed JSON response is only logged, and the dialog stays open.
						e.printStackTrace();
					}
				} else {
					// error dialog
					UvdiUtils.showNetworkAlertDialog(UserDetail.this);
					UvdiUtils.showToast(UserDetail.this.mContext, "No internet connection!");
				}
			}
		};
		mAsync.execute(UvdiConstant.ADD_USER_DEVICE_URL);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.r_slide_out, R.anim.r_slide_in);
		// The shared added-ids list is cleared on leaving, so the next user's screen starts
		// without these selections.
		AppController._objAddedItemList.clear();
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(mContext);
	}

	public void deleteUser(int position) {
		showDeleteUserPopup(position);
	}

	/**
	 * pos must be a valid index into deviceBeanList. The device's id is removed from the shared
	 * added list before the bean itself is removed.
	 */
	public void updateList(int pos) {

		AppController._objAddedItemList.remove(deviceBeanList.get(pos).getId());
		deviceBeanList.remove(deviceBeanList.get(pos));
		deviceListAdap.notifyDataSetChanged();
	}

	public void clearList() {
		// Guards against being called before any list was populated.
		if(deviceBeanList != null && !deviceBeanList.isEmpty()){
			deviceBeanList.clear();
			if(deviceListAdap != null){
				deviceListAdap.notifyDataSetChanged();
			}
		}
	}

	private void showDeleteUserPopup(final int pos) {
		final Dialog dialog;
		dialog = new Dialog(mContext, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.delete_user_popup);
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		TextView mutual_name_text = (TextView) dialog
				.findViewById(R.id.mutual_name_text);
		// The dialog shows the device name followed by "?".
		mutual_name_text.setText(deviceBeanList.get(pos).getName() + "?");

		ImageView yes_button = (ImageView) dialog.findViewById(R.id.yes_button);
		yes_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletion is delegated with the position, device id and user id, and the dialog
				// closes without waiting for the result.
				new DeleteDeviceOrUser().deleterUserOrDevice(mContext, pos,deviceBeanList.get(pos).getId(),userId);
				dialog.dismiss();
			}
		});
		ImageView no_button = (ImageView) dialog.findViewById(R.id.no_button);
		no_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
