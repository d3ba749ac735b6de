package bleServices;

import android.app.IntentService;
import android.content.Intent;

import com.valbebex.uvdi.parser.ServiceHandler;
import com.valbebex.uvdi.utils.UVDISharedPreference;
import com.valbebex.uvdi.utils.UvdiConstant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the cycle data file named by the "csvUrl" extra, with the user and the device's serial
 * number, and deletes the file once the portal has taken it.
 */
public class UploadCsvIntentService extends IntentService {

	public UploadCsvIntentService() {
		super("UploadCsvIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File csvFile = new File(intent.getStringExtra("csvUrl"));
		StringBuilder csvData = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(csvFile));
			String line;
			while ((line = br.readLine()) != null) {
				// Every line, the last included, ends with CRLF whatever line ends the file used.
				csvData.append(line).append("\r\n");
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			// An unreadable file is not posted and stays for a later run.
			return;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", UVDISharedPreference.getUserId()));
		params.add(new BasicNameValuePair("serial_number", UVDISharedPreference.getSerialNumber()));
		params.add(new BasicNameValuePair("csv_data", csvData.toString()));
		String result = new ServiceHandler().makeServiceCallPost(UvdiConstant.UPLOADCSV_URL, params);
		try {
			// The text is compared ignoring case. Any other message keeps the file.
			if (new JSONObject(result).getString("message").equalsIgnoreCase("success")) {
				// The result of delete is not checked.
				csvFile.delete();
			}
		} catch (JSONException e) {
			// No reply or no success: the file stays for the next upload.
			e.printStackTrace();
		}
	}
}
