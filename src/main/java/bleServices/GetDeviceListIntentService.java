/*
 * Fetches the device list for the stored user and group ids with a synchronous POST on the
 * IntentService worker thread, then saves the reply as the offline device list in shared
 * preferences.
 */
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

public class GetDeviceListIntentService extends IntentService{

	public GetDeviceListIntentService() {
		super("GetDeviceListIntentService");
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		List<NameValuePair> deviceListParams = new ArrayList<NameValuePair>();
		deviceListParams.add(new BasicNameValuePair("user_id", UVDISharedPreference.getUserId()));
		deviceListParams.add(new BasicNameValuePair("group_id", UVDISharedPreference.getGroupId()));
		
		ServiceHandler mHandler = new ServiceHandler();	
		
		if(deviceListParams!=null){
			
			// The response text is stored unparsed, exactly as makeServiceCallPost returns it.
			UVDISharedPreference.setOfflineDevicelist(mHandler.makeServiceCallPost(UvdiConstant.DEVICES_LIST_URL, deviceListParams));
		}
		
		
	}

}
