/*
 * Loads the device list for the stored user and group and gives the parsed devices to whichever of
 * three screens the Context is. It uses the server when the network is up and the cached copy
 * otherwise. An object-shaped response replaces the cache before it is parsed, so the offline path
 * shows the last list that was received in that form.
 */
package com.valbebex.uvdi.servicecalls;

import android.app.ProgressDialog;
import android.content.Context;

import com.valbebex.bean.MutualBean;
import com.valbebex.uvdi.DeviceListsForAdmin;
import com.valbebex.uvdi.GridViewFragmentNew;
import com.valbebex.uvdi.MyDevicesListings;
import com.valbebex.uvdi.UserDetail;
import com.valbebex.uvdi.parser.GetDataAsync;
import com.valbebex.uvdi.utils.UVDISharedPreference;
import com.valbebex.uvdi.utils.UvdiConstant;
import com.valbebex.uvdi.utils.UvdiUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllDevicesList {
	private ProgressDialog mDialog;

	/**
	 * When offline, no dialog is shown and the cached list is parsed at once on the calling
	 * thread.
	 */
	public void fetchDevicesList(final Context context) {
		List<NameValuePair> deviceListParams = new ArrayList<NameValuePair>();
		deviceListParams.add(new BasicNameValuePair("user_id",
				UVDISharedPreference.getUserId()));
		deviceListParams.add(new BasicNameValuePair("group_id",
				UVDISharedPreference.getGroupId()));

		if (!UvdiUtils.isNetworkConnected(context)) {
			String offlinedevicelist = UVDISharedPreference
					.getOfflineDeviceList();
			parseDeviceList(offlinedevicelist, context);

		} else {

			mDialog = new ProgressDialog(context);
			mDialog.setCancelable(false);
			mDialog.setMessage("Loading");
			mDialog.show();
			GetDataAsync mAsync = new GetDataAsync(context, deviceListParams,
					false) {

				@Override
				public void getValueParse(String result) {
					// The dialog is dismissed for every non-null response, including an empty one,
					// which then leaves the screen unchanged.
					mDialog.dismiss();

					if (result != null && !result.equalsIgnoreCase("")) {
						mDialog.dismiss();

						// Only a response starting with "{" is cached; anything else, such as a
						// bare array or plain text, falls back to the cached list.
						if (result.startsWith("{")) {
							UVDISharedPreference.setOfflineDevicelist(result);
							parseDeviceList(result, context);

						} else {
							String offlinedevicelist = UVDISharedPreference
									.getOfflineDeviceList();
							parseDeviceList(offlinedevicelist, context);
						}
					}

				}
			};
			mAsync.execute(UvdiConstant.DEVICES_LIST_URL);

		}

	}

	/**
	 * Accepts either an object holding a "devices" array or a bare array. Each element must have
	 * name, id and serial_number; a missing key throws JSONException, which is printed and leaves
	 * the screen unchanged.
	 */
	protected void parseDeviceList(String result, Context context) {
		JSONArray mJsonArray;
		try {

			ArrayList<MutualBean> deviceBeanList = new ArrayList<MutualBean>();
			if (result.startsWith("{")) {
				JSONObject mJsonObject = new JSONObject(result);
				mJsonArray = mJsonObject.getJSONArray("devices");
			} else {
				mJsonArray = new JSONArray(result);

			}

			MutualBean device = null;
			for (int i = 0; i < mJsonArray.length(); i++) {
				JSONObject jsonObj = mJsonArray.getJSONObject(i);
				device = new MutualBean();
				String device_name = jsonObj.getString("name");
				String device_id = jsonObj.getString("id");
				device.setName(device_name);
				device.setId(device_id);
				device.setSerial_number(jsonObj.getString("serial_number"));
				// Every device records the total count, not its own index: with 3 devices, each
				// gets 3.
				device.setDeviceRangePosition(mJsonArray.length());
				deviceBeanList.add(device);
			}

			if (deviceBeanList != null) {

				// An empty list is still handed to the screen.
				if (context instanceof UserDetail) {
					((UserDetail) context).showAddDevicelayout(deviceBeanList);
				} else if (context instanceof DeviceListsForAdmin) {
					((DeviceListsForAdmin) context)
							.populateDeviceList(deviceBeanList);
				} else if (context instanceof MyDevicesListings) {

					((GridViewFragmentNew) ((MyDevicesListings) context)
							.getFragmentManager().findFragmentByTag(
									"GridViewFragment"))
							.populateDeviceList(deviceBeanList);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
