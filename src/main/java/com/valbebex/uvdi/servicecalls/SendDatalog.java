/*
 * Packs one record of 23 string fields into a JSON object and posts it as the form field
 * "datalog". It shows a toast when the server's message is "success".
 */
package com.valbebex.uvdi.servicecalls;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.valbebex.uvdi.parser.GetDataAsync;
import com.valbebex.uvdi.utils.UvdiConstant;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendDatalog {

	/**
	 * Rebuilt on every sendDatalog call. Its text is copied into the request before the task
	 * starts, so a later call does not change a request already queued.
	 */
	JSONObject jsonObject;
	JSONObject finalobject = new JSONObject();
	private JSONObject jsonStr;

	public void sendDatalog(final Context context,
			String username,
			String password,
			String log_in_time,
			String room_no,
			String room_time,
			String cycle_start_time,
			String cycle_stop_time,
			String logout_time,
			String s_no,
			String device_name,
			String building,
			String floor,
			String unit,
			String other_room_desc,
			String cycle_status,
            String lamp_status,
            String sensor_status,
            String lamp_1_hrs,
            String lamp_2_hrs,
            String lamp_3_hrs,
            String lamp_4_hrs,
            String total_cycles,
            String total_hours) {
		try {
			jsonObject = new JSONObject();
			// A null argument leaves that key out rather than storing a JSON null, because
			// org.json's put removes the mapping for a null value.
			jsonObject.put("username", username);
			jsonObject.put("password", password);
			jsonObject.put("log_in_time", log_in_time);
			jsonObject.put("room_no", room_no);
			jsonObject.put("room_time", room_time);
			jsonObject.put("cycle_start_time", cycle_start_time);
			jsonObject.put("cycle_stop_time", cycle_stop_time);
			jsonObject.put("logout_time", logout_time);
			jsonObject.put("s_no", s_no);
			jsonObject.put("device_name", device_name);
			jsonObject.put("building", building);
			jsonObject.put("floor", floor);
			jsonObject.put("unit", unit);
			jsonObject.put("other_room_desc", other_room_desc);
			jsonObject.put("cycle_status", cycle_status);
			jsonObject.put("lamp_status", lamp_status);
			jsonObject.put("sensor_status", sensor_status);
			jsonObject.put("lamp_1_hrs", lamp_1_hrs);
			jsonObject.put("lamp_2_hrs", lamp_2_hrs);
			jsonObject.put("lamp_3_hrs", lamp_3_hrs);
			jsonObject.put("lamp_4_hrs", lamp_4_hrs);
			jsonObject.put("total_cycles", total_cycles);
			jsonObject.put("total_hours", total_hours);

			JSONArray mJsonArray = new JSONArray();
			mJsonArray.put(jsonObject);

		} catch (Exception e) {

			e.printStackTrace();

		}

		// The server expects the datalog entry wrapped in a JSON array
		List<NameValuePair> datalogParams = new ArrayList<NameValuePair>();
		datalogParams.add(new BasicNameValuePair("datalog", "["+ jsonObject.toString()+"]"));

		GetDataAsync mAsync = new GetDataAsync(context, datalogParams) {

			@Override
			public void getValueParse(String result) {
				// Only a "success" message gives feedback. Other messages, an empty response or
				// unparsable text give the user no notice.
				if (result != null && !result.equalsIgnoreCase("")) {
					Log.d("Send_Datalog_Response", result);

					 try {
						 JSONObject jsonObject = new JSONObject(result);

						 // get(...).toString() accepts a message of any JSON type; a missing key
						 // throws, and that is caught below.
						 String message = jsonObject.get("message").toString();
						 if(message.equalsIgnoreCase("success")){
							 Toast.makeText(context, "Data Logs Uploaded successfully", Toast.LENGTH_SHORT).show();
						 }
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
				}

			}
		};
		mAsync.execute(UvdiConstant.DATALOG_URL);
	}

}
