/*
 * Reacts to connectivity broadcasts. When the network is up, it starts background services that
 * upload the stored log file and pending offline data. In both branches it vibrates the phone for
 * one second, so the user feels each connectivity change.
 */
package com.valbebex.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import bleServices.CustomerandTncWebserviceOfflineCall;
import bleServices.UploadCsvIntentService;
import bleServices.UploadOfflineUserandDevices;

import com.valbebex.uvdi.utils.UvdiUtils;

import java.io.File;

public class NetworkChangeReceiver extends BroadcastReceiver 
{

	Vibrator vib;
	@Override
	public void onReceive(final Context context, final Intent intent)
	{

		if(UvdiUtils.isNetworkConnected(context))
		{
			// Logs.csv sits in the app's external files directory. Its upload service gets the
			// absolute path in the "csvUrl" extra and is started only when the file exists.
			File traceFile = new File(context.getExternalFilesDir(null), "Logs.csv");
			if (traceFile.exists()) 
			{
				Intent intent_CsvService=new Intent(context,UploadCsvIntentService.class);
				intent_CsvService.putExtra("csvUrl", traceFile.getAbsolutePath());
				context.startService(intent_CsvService);
			}
			// These two upload services start on every connected broadcast, whether or not a log
			// file was found.
			Intent intent_upload_customers=new Intent(context,UploadOfflineUserandDevices.class);
			context.startService(intent_upload_customers);
			
			Intent uploadpopupflags=new Intent(context,CustomerandTncWebserviceOfflineCall.class);
			context.startService(uploadpopupflags);
			
			vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			long[] pattern = {200, 500, 200, 500, 1000};
			vib.vibrate(1000);
			

		}else{
			
			
			vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			long[] pattern = {200, 500, 200, 500, 1000};
			vib.vibrate(1000);
		}
	}
}
