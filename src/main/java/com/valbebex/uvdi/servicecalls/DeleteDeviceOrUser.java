/*
 * Posts a device id and a user id to the delete endpoint. When the reply's message is "success" in
 * any letter case, it tells the calling screen to update its list at position pos.
 */
package com.valbebex.uvdi.servicecalls;

import android.content.Context;
import android.util.Log;

import com.valbebex.uvdi.DeviceDetails;
import com.valbebex.uvdi.DeviceListsForAdmin;
import com.valbebex.uvdi.UserDetail;
import com.valbebex.uvdi.parser.GetDataAsync;
import com.valbebex.uvdi.utils.UvdiConstant;
import com.valbebex.uvdi.utils.UvdiUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteDeviceOrUser {

	/**
	 * pos is not sent to the server; it is only passed back to updateList on a DeviceDetails,
	 * UserDetail or DeviceListsForAdmin context. Other context types get no update.
	 */
	public void deleterUserOrDevice(final Context context, final int pos,
			String device_id, String user_id) {
		List<NameValuePair> paramsDelete = new ArrayList<NameValuePair>();

		paramsDelete.add(new BasicNameValuePair("device_id", device_id));
		paramsDelete.add(new BasicNameValuePair("user_id", user_id));

		GetDataAsync mAsync = new GetDataAsync(context,
				paramsDelete) {

			@Override
			public void getValueParse(String result) {

				// An empty response is treated as lost connectivity, and an alert and a toast are
				// shown. A reply without "message", or with any other text, leaves the list as it
				// is.
				if (result != null && !result.equalsIgnoreCase("")) {
					try {
						JSONObject responseJson = new JSONObject(result);
						Log.d("deleterUserOrDeviceResponse",
								responseJson.toString());
						String message = responseJson.getString("message");

						if(message.equalsIgnoreCase("success")){
							if (context instanceof DeviceDetails)
								((DeviceDetails) context).updateList(pos);
							else if (context instanceof UserDetail)
								((UserDetail) context).updateList(pos);
							else if (context instanceof DeviceListsForAdmin)
								((DeviceListsForAdmin) context).updateList(pos);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}else{
					UvdiUtils.showNetworkAlertDialog(context);
					UvdiUtils.showToast(context, "No internet connection!");
				}
			}

		};
		mAsync.execute(UvdiConstant.DELETE_DEVICE_USER_URL);
	}

}
