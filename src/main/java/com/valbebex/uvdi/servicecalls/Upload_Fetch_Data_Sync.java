/*
 * Reports a device's active state to the server. Once the reply is non-empty, it fetches the
 * device's sync time, stores it formatted and refreshes the DeviceOperation fragment on
 * MyDevicesListings. The chained fetch happens only through Upload_Data_Sync, but Fetch_Data_Sync
 * can also be called on its own.
 */
package com.valbebex.uvdi.servicecalls;

import android.content.Context;

import com.valbebex.uvdi.DeviceOperationNew;
import com.valbebex.uvdi.MyDevicesListings;
import com.valbebex.uvdi.parser.GetDataAsync;
import com.valbebex.uvdi.utils.UVDISharedPreference;
import com.valbebex.uvdi.utils.UvdiConstant;
import com.valbebex.uvdi.utils.UvdiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Upload_Fetch_Data_Sync {
	public void Fetch_Data_Sync(final Context context, final String deviceId) {

		HashMap<String, String> params_Deviceid = new HashMap<String, String>();

		params_Deviceid.put("device_id", deviceId);

		// The map constructor sends device_id through the map branch of GetDataAsync, not the
		// name-value branch used by Upload_Data_Sync.
		GetDataAsync mAsync = new GetDataAsync(context, params_Deviceid) {
			@Override
			public void getValueParse(String result) {
				// The dialog is dismissed for any non-null reply; an empty reply leaves the stored
				// sync time unchanged.
				UvdiUtils.dismissDialog();

				if (result != null && !result.equalsIgnoreCase("")) {
					String formatedate = UvdiUtils.formatDate(result);
					UVDISharedPreference.setDataSyncTime(formatedate);
					if (context instanceof MyDevicesListings) {
						((DeviceOperationNew) ((MyDevicesListings) context)
								.getFragmentManager().findFragmentByTag(
										"DeviceOperation")).showLastSyncTime();
					}
				}

			}
		};
		mAsync.execute(UvdiConstant.DEVICE_GETSYNC_TIME);
	}

	public void Upload_Data_Sync(final Context context, final String deviceId,
			String deviceActive) {

		List<NameValuePair> params_Deviceid = new ArrayList<NameValuePair>();

		params_Deviceid.add(new BasicNameValuePair("device_id", deviceId));
		params_Deviceid
				.add(new BasicNameValuePair("device_active", deviceActive));

		GetDataAsync mAsync = new GetDataAsync(context, params_Deviceid, false) {
			@Override
			public void getValueParse(String result) {

				if (result != null && !result.equalsIgnoreCase("")) {
					Fetch_Data_Sync(context, deviceId);
				}

			}
		};
		mAsync.execute(UvdiConstant.DEVICE_TIME_UPDATE);
	}
}
