/*
 * Runs one HTTP POST off the main thread and passes the response text to the subclass's
 * getValueParse on the main thread. The constructor that was used decides the request body: a
 * name-value list, a string map, or a JSON string.
 */
package com.valbebex.uvdi.parser;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public abstract class GetDataAsync extends AsyncTask<String, Void, String> {

	ServiceHandler mHandler;

	List<NameValuePair> paramsList;
	HashMap<String, String> params_Deviceid;
	Context mContext;
	boolean check = true;
	String jsonObj = "";

	public GetDataAsync(Context ctx, List<NameValuePair> params) {
		mContext = ctx;
		this.paramsList = params;
	}

	public GetDataAsync(Context ctx, String obj) {
		mContext = ctx;
		this.jsonObj = obj;
	}

	public GetDataAsync(Context ctx, List<NameValuePair> params, boolean isShow) {
		mContext = ctx;
		this.paramsList = params;
		this.check = isShow;

	}

	public GetDataAsync(Context ctx,
			HashMap<String, String> params_Deviceid) {
		mContext = ctx;
		this.params_Deviceid = params_Deviceid;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	/**
	 * Only url[0] is used. The body is chosen in a fixed order: the name-value list first, then
	 * the map, then a non-empty JSON string. If none is set, no request is made and "" is
	 * returned.
	 */
	@Override
	protected String doInBackground(String... url) {

		String jsonStr = "";
		// Making a request to url and getting response
		mHandler = new ServiceHandler();
		if (paramsList != null) {
			jsonStr = mHandler.makeServiceCallPost(url[0],
					paramsList);
		} else if (params_Deviceid != null) {
			jsonStr = mHandler.makeServiceConnectionPost(url[0],
					params_Deviceid);
		} else if(!jsonObj.equalsIgnoreCase(""))
			jsonStr = mHandler.makeServiceConnectionPost(url[0],
					jsonObj);
		return jsonStr;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {

			// Any exception thrown by getValueParse is caught and dropped here, so a failure in a
			// subclass does not end the task with a crash.
			try {
				getValueParse(result);
			} catch (Exception exception) {

			}

		}
	}

	public abstract void getValueParse(String result);

}
