/*
 * Each public method builds a request body and hands it, with its content type, to post. post
 * opens a connection, writes the body as UTF-8, reads the whole reply and disconnects in every
 * case. The two form variants share appendField for encoding, so fields from a list and fields
 * from a map come out alike.
 */
package com.valbebex.uvdi.parser;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Posts one request to the portal and returns the reply's text. Every method returns "" when no
 * reply comes, which the callers read as "no network".
 */
public class ServiceHandler {

	private static final int TIMEOUT_MS = 15000;

	/**
	 * Posts the pairs as form fields.
	 */
	public String makeServiceCallPost(String url, List<NameValuePair> params) {
		StringBuilder body = new StringBuilder();
		for (NameValuePair pair : params) {
			appendField(body, pair.getName(), pair.getValue());
		}
		return post(url, body.toString(), "application/x-www-form-urlencoded");
	}

	/**
	 * Posts the map's entries as form fields.
	 */
	public String makeServiceConnectionPost(String url, HashMap<String, String> params) {
		StringBuilder body = new StringBuilder();
		// HashMap has no set order, so the fields may appear in the body in any order.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			appendField(body, entry.getKey(), entry.getValue());
		}
		return post(url, body.toString(), "application/x-www-form-urlencoded");
	}

	/**
	 * Posts the JSON text as the request body.
	 */
	public String makeServiceConnectionPost(String url, String json) {
		return post(url, json, "application/json");
	}

	private void appendField(StringBuilder body, String name, String value) {
		try {
			// A separator goes before every field but the first: pairs a=1 and b=2 give "a=1&b=2".
			if (body.length() > 0) {
				body.append('&');
			}
			// Spaces become "+" and "&" and "=" are escaped, so a value cannot split into extra
			// fields.
			body.append(URLEncoder.encode(name, "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private String post(String url, String body, String contentType) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			// For an HTTP error status this throws IOException, so such a reply also returns ""
			// from the catch.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "UTF-8"));
			StringBuilder reply = new StringBuilder();
			String line;
			// Line ends are put back as "\n" only between lines, so a trailing newline in the
			// reply is lost.
			while ((line = reader.readLine()) != null) {
				if (reply.length() > 0) {
					reply.append('\n');
				}
				reply.append(line);
			}
			reader.close();
			return reply.toString();
		} catch (IOException e) {
			Log.e("ServiceHandler", url + ": " + e);
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
