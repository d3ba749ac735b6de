package bleServices;

import android.app.IntentService;
import android.content.Intent;

import com.valbebex.uvdi.parser.ServiceHandler;
import com.valbebex.uvdi.utils.UVDISharedPreference;
import com.valbebex.uvdi.utils.UvdiConstant;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Refreshes the data kept for offline use: the users for offline login and the stored user's device
 * list. A store is left as it is when the portal does not answer.
 */
public class UploadOfflineUserandDevices extends IntentService {

	public UploadOfflineUserandDevices() {
		super("UploadOfflineUserandDevices");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ServiceHandler mHandler = new ServiceHandler();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_token", "YOUR_USER_TOKEN"));
		String users = mHandler.makeServiceCallPost(UvdiConstant.OFFLINE_LOGIN, params);
		// Any non-empty reply, also an error text, replaces the stored users.
		if (!users.equalsIgnoreCase("")) {
			UVDISharedPreference.setLoginOfflineData(users);
		}

		// The list My Devices shows: a plain user's own devices, the group's for the other types.
		List<NameValuePair> deviceListParams = new ArrayList<NameValuePair>();
		// The device list is asked for even when the users call got no reply.
		deviceListParams.add(new BasicNameValuePair("user_id", UVDISharedPreference.getUserId()));
		String devicesUrl = UvdiConstant.USER_DEVICES_LIST_URL;
		// Any type but "user", compared ignoring case, sends group_id and uses the all-devices
		// URL.
		if (!UVDISharedPreference.getUserType().equalsIgnoreCase("user")) {
			deviceListParams.add(new BasicNameValuePair("group_id", UVDISharedPreference.getGroupId()));
			devicesUrl = UvdiConstant.DEVICES_LIST_URL;
		}
		String devices = mHandler.makeServiceCallPost(devicesUrl, deviceListParams);
		if (!devices.equalsIgnoreCase("")) {
			UVDISharedPreference.setOfflineDevicelist(devices);
		}
	}
}
