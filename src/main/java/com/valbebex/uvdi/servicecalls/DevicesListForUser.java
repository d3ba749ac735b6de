/*
 * Fetches the devices assigned to one user, caches the raw response for offline use and shows the
 * parsed list on the calling screen. Parsing also refills the shared
 * AppController._objAddedItemList with the device ids when the screen is UserDetail or
 * DeviceListsForAdmin.
 */
package com.valbebex.uvdi.servicecalls;

import android.content.Context;
import android.util.Log;

import com.valbebex.bean.MutualBean;
import com.valbebex.uvdi.DeviceListsForAdmin;
import com.valbebex.uvdi.GridViewFragmentNew;
import com.valbebex.uvdi.MyDevicesListings;
import com.valbebex.uvdi.UserDetail;
import com.valbebex.uvdi.parser.GetDataAsync;
import com.valbebex.uvdi.utils.AppController;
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

public class DevicesListForUser {
	/**
	 * A progress dialog is started before the request and dismissed in the callback. An empty
	 * response falls back to the cached list instead of clearing the screen.
	 */
	public void fetchDevicesListForUser(final Context context, String userId) {
		UvdiUtils.startProgress(context, "Loading..");
		List<NameValuePair> deviceListForUserParams = new ArrayList<NameValuePair>();
		deviceListForUserParams.add(new BasicNameValuePair("user_id", userId));
		GetDataAsync mAsync = new GetDataAsync(context, deviceListForUserParams) {

			@Override
			public void getValueParse(String result) {
				UvdiUtils.dismissDialog();

				if (result != null && !result.equalsIgnoreCase("")) {
					Log.d("Devices_List_For_User", result);
					// Unlike AllDevicesList, any non-empty response is cached here, whether it is
					// an object or an array.
					UVDISharedPreference.setOfflineDevicelist(result);
					parseDeviceList(result, context);
				} else {
					String offlinedevicelist = UVDISharedPreference.getOfflineDeviceList();
					parseDeviceList(offlinedevicelist, context);
				}
			}

		};
		mAsync.execute(UvdiConstant.USER_DEVICES_LIST_URL);
	}

	public void parseDeviceList(String result, Context context) {
		try {

			JSONArray mJsonArray;
			ArrayList<MutualBean> deviceBeanList = new ArrayList<MutualBean>();
			if (result.startsWith("{")) {
				JSONObject mJsonObject = new JSONObject(result);
				// An error response may come without a "devices" array; the error check below still
				// clears the screen.
				mJsonArray = mJsonObject.optJSONArray("devices");

				// An error value of 1 clears the UserDetail or DeviceListsForAdmin list and stops.
				// Other error values fall through to normal parsing.
				if (mJsonObject.has("error")) {
					if (mJsonObject.getInt("error") == 1) {
						if (context instanceof UserDetail) {
							((UserDetail) context).clearList();
						} else {
							if (context instanceof DeviceListsForAdmin) {
								((DeviceListsForAdmin) context).clearList();
							}
						}
						return;

					}
				}
			} else {
				mJsonArray = new JSONArray(result);
			}

			MutualBean device = null;
			// The shared id list is emptied for every context type, MyDevicesListings included,
			// before any element is read. If an element lacks a key, the list keeps only the ids
			// added before the JSONException.
			AppController._objAddedItemList.clear();
			for (int i = 0; i < mJsonArray.length(); i++) {
				JSONObject jsonObj = mJsonArray.getJSONObject(i);
				device = new MutualBean();
				String device_name = jsonObj.getString("name");
				String device_id = jsonObj.getString("id");
				device.setName(device_name);
				device.setId(device_id);
				device.setSerial_number(jsonObj.getString("serial_number"));
				// Each device stores the array length, not its index; for example, each of 4
				// devices gets 4.
				device.setDeviceRangePosition(mJsonArray.length());
				deviceBeanList.add(device);
				if ((context instanceof UserDetail)|| (context instanceof DeviceListsForAdmin)) {
					AppController._objAddedItemList.add(device_id);
				}

			}
			// An empty list is not passed on, so the screen keeps what it was showing.
			if (deviceBeanList != null && !deviceBeanList.isEmpty() ) {
				if (context instanceof MyDevicesListings) {

					((GridViewFragmentNew) ((MyDevicesListings) context)
							.getFragmentManager().findFragmentByTag(
									"GridViewFragment"))
							.populateDeviceList(deviceBeanList);
				} else if (context instanceof UserDetail) {
					((UserDetail) context).populateDeviceList(deviceBeanList);
				} else if (context instanceof DeviceListsForAdmin) {

					((DeviceListsForAdmin) context)
							.populateDeviceList(deviceBeanList);

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
