/*
 * Runs the login screen: it checks the user's credentials against the login service and then sends
 * the user through any terms-acceptance dialogs before opening the next screen. Tapping login
 * starts two background requests at once: one for the login itself, and one for a bulk offline
 * user list that is cached in UVDISharedPreference. When the login request returns nothing, the
 * cached list is searched instead, using a salted SHA-1 hash of the typed password. Users of type
 * Admin or Sale Person must accept the customer terms and then the terms of use before reaching
 * Dashboard. Other users accept only the terms of use before reaching MyDevicesListings.
 */
package com.valbebex.uvdi;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valbebex.uvdi.parser.GetDataAsync;
import com.valbebex.uvdi.utils.UVDISharedPreference;
import com.valbebex.uvdi.utils.UvdiConstant;
import com.valbebex.uvdi.utils.UvdiUtils;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared across the callbacks. mContext is set in onCreate, and the username and password
 * fields are read again inside the asynchronous callbacks, so their values at callback time are
 * the ones used.
 */
public class LoginActivity extends Activity implements OnClickListener {
	private Context mContext;
	private EditText etUsername, etPassword;
	Button bLogin;
	TextView tvPrivacyPolicy;
	private ProgressDialog mDialog;
	/**
	 * Written by the callback in CustomerTermsOnlineWebCall with the message text of the
	 * customer-terms upload response.
	 */
	String CustomerTermsWebResponse = "";
	String TermsWebResponse = "";

	private CheckBox cb_Rememberme;
	private BluetoothAdapter mBluetoothAdapter;
	private static final int REQUEST_ENABLE_BT = 1;

	/**
	 * Must run after setContentView, because every findViewById here looks up a view in the login
	 * layout. The progress dialog is not cancelable, so the user cannot close it; only a dismiss
	 * call in code hides it.
	 */
	private void intialization() {
		tvPrivacyPolicy = (TextView) findViewById(R.id.tvprivacypolicy);
		bLogin = (Button) findViewById(R.id.ib_login_btn);
		etUsername = (EditText) findViewById(R.id.et_username);
		etUsername.setHintTextColor(getResources().getColor(android.R.color.white));
		etPassword = (EditText) findViewById(R.id.et_password);
		etPassword.setHintTextColor(getResources().getColor(android.R.color.white));
		bLogin.setOnClickListener(this);
		mDialog = new ProgressDialog(this);
		mDialog.setCancelable(false);
		mDialog.setMessage("Loading..");
		cb_Rememberme = (CheckBox) findViewById(R.id.cb_Rememberme);
		// Opens PrivacyPolicy on top of this screen without finishing it, so pressing back returns
		// to the login form.
		tvPrivacyPolicy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Privacy Policy Clicked");
				Intent ppint = new Intent(LoginActivity.this, PrivacyPolicy.class);
				startActivity(ppint);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		// A device without a Bluetooth adapter never gets the login form. The activity shows a
		// toast and finishes before any view is wired.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "BLE Not supported", Toast.LENGTH_SHORT).show();
			finish();
			return;
		} else {
			// intialization must come before checkForUserSavedValue, because the latter writes
			// into etUsername and cb_Rememberme, which are only assigned there.
			mContext = this;
			intialization();
			checkForUserSavedValue();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_login_btn:
			// Only fully empty fields are rejected. A username made of spaces passes this check
			// and is sent as typed.
			if (etUsername.getText().toString().equalsIgnoreCase("") || etPassword.getText().toString().equalsIgnoreCase("")) {
				UvdiUtils.showToast(mContext, "Enter Username and Password");
			} else {
				String username = etUsername.getText().toString();
				String password = etPassword.getText().toString();
				TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String countryCodeValue = manager.getSimCountryIso();
				// The login callback never dismisses this dialog. It is hidden only when the
				// offline-data request started by setupOfflineData returns.
				mDialog.show();

				// Started before the login request, so the offline user list is usually cached by
				// the time a failed or empty login response falls back to it.
				setupOfflineData();

				List<NameValuePair> paramsLogin = new ArrayList<>();
				paramsLogin.add(new BasicNameValuePair("username", username));
				paramsLogin.add(new BasicNameValuePair("password", password));
				paramsLogin.add(new BasicNameValuePair("location", "United States"));
				GetDataAsync mAsync = new GetDataAsync(this, paramsLogin) {

					@Override
					public void getValueParse(String result) {
						// A non-empty response is treated as an online answer. A null or empty
						// response switches to the offline path below, which checks the cached
						// user list.
						if (result != null && !(result.equalsIgnoreCase(""))) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								Log.d("loginResponse", jsonObject.toString());
								// getString and getInt throw when "message" or "error" is missing.
								// The catch below then only prints the trace, and the user stays
								// on this screen.
								String message = jsonObject.getString("message");
								int errorCode = jsonObject.getInt("error");
								String tncflag = "";
								String ctsflag = "";
								String userType="";
								String id="";
								if (jsonObject.has("type")){
									userType = jsonObject.getString("type");
								}
								if (jsonObject.has("id"))
									id = jsonObject.getString("id");
								// The terms flags are saved to preferences before the error check,
								// so they are stored even for a response that turns out to be a
								// failed login.
								if(jsonObject.has("terms") && jsonObject.getString("terms") != null) {
									UVDISharedPreference.setTermsFlag(jsonObject.getString("terms"));
									tncflag = jsonObject.getString("terms");
								}
								if(jsonObject.has("customer_terms") && jsonObject.getString("customer_terms") != null) {
									UVDISharedPreference.setCustomerTermsFlag(jsonObject.getString("customer_terms"));
									ctsflag = jsonObject.getString("customer_terms");
								}

								// An error code of 1 wins over everything else. Otherwise, success
								// needs the message "success" and an id that is neither empty nor
								// the text "null". A response that fits neither case does nothing
								// visible.
								if (errorCode == 1)
									invalidDialog();
								else if (message.equalsIgnoreCase("success") && (!id.equalsIgnoreCase("") && !id.equalsIgnoreCase("null"))) {
									UVDISharedPreference.setLoginTime(UvdiUtils.getCurrentTimestamp("yyyy-MM-dd HH:mm:ss"));
									UVDISharedPreference.setIsUserLogin(true);
									UVDISharedPreference.setUserIdName(username);
									// With remember-me checked, the username is saved so
									// checkForUserSavedValue can prefill it next time. Unchecked,
									// clearUserPreference is called instead.
									if (cb_Rememberme.isChecked()) {
										UVDISharedPreference.setUserName(username);
									} else {
										UVDISharedPreference.clearUserPreference();
									}

									// The id and type are written after the remember-me branch, so
									// whatever clearUserPreference removes, these two values stay.
									UVDISharedPreference.setUserId(id);
									UVDISharedPreference.setUserType(userType);

									// getJSONObject throws if "parent_group" is present but is not
									// an object, which ends this callback in the catch block.
									if (jsonObject.has("parent_group")) {
										JSONObject parentGrpObj = jsonObject.getJSONObject("parent_group");
										String groupId = parentGrpObj.getString("id");
										UVDISharedPreference.setGroupId(groupId);
									}
									// The type match ignores case. For example, "admin" also goes
									// through IntentsforAdmin, and any other type, including an
									// empty one, goes through the non-admin branch.
									if(userType.equalsIgnoreCase("Admin") || userType.equalsIgnoreCase("Sale Person")) {
										IntentsforAdmin(ctsflag,tncflag,id);

									}
									else {  // for non admin
										// Only "false" or "0" counts as not accepted. Any other
										// value, even an empty flag when "terms" was absent, goes
										// straight to MyDevicesListings.
										if(tncflag.equalsIgnoreCase("false") || tncflag.equalsIgnoreCase("0")) {
											TermsNonAdminPopup();
										}
										else {

											FlurryAgent.logEvent("Login Clicked");
											Intent mIntent;
											mIntent = new Intent(mContext, MyDevicesListings.class);
											mIntent.putExtra("UserType", userType);
											// FLAG_ACTIVITY_CLEAR_TOP plus finish() keeps this
											// login screen off the back stack.
											mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(mIntent);
											finish();
											overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
										}
									}

								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// Offline fallback: the user is checked against the cached user list
							// saved by setupOfflineData or setupOfflineDataforPopupsFlag.
							String offlineJson = UVDISharedPreference.getLoginOfflineData();
							// This call must run before the preference reads below, because on a
							// match it writes the type, terms flags and user id into preferences,
							// and those lines read them back.
							OfflineUserData userData = parseAndCheckWhetherValidUser(offlineJson);
							String usertype = userData.getUserType();
							String tncflag = UVDISharedPreference.getTermsFlag();
							String ctsflag = UVDISharedPreference.getCustomerTermsFlag();
							String userid = UVDISharedPreference.getUserId();
							// A user whose credentials match but whose entry has no "type" key
							// gets an empty usertype. That user lands on the "Invalid User" toast,
							// the same as when nothing matches.
							if (!offlineJson.equals("") && !usertype.equals("")) {
								if (!usertype.equals("")) {
									if(usertype.equalsIgnoreCase("Admin") || usertype.equalsIgnoreCase("Sale Person")) {
										IntentsforAdmin(ctsflag,tncflag,userid);
									}
									else { // for non admin
										// Unlike the online branch, there is no slide transition
										// here after finish().
										if (!tncflag.equalsIgnoreCase("false") && !tncflag.equalsIgnoreCase("0")) {
											FlurryAgent.logEvent("Login Clicked");
											Intent mIntent;
											mIntent = new Intent(mContext, MyDevicesListings.class);
											mIntent.putExtra("UserType", usertype);
											mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(mIntent);
											finish();
										} else {
											TermsNonAdminPopup();
										}
									}
								}
							} else {
								// Shown both when no offline list is cached and when no cached
								// entry matches the typed username and password hash.
								Toast.makeText(getApplicationContext(), "Invalid User", Toast.LENGTH_SHORT).show();
							}
						}

					}
				};
				mAsync.execute(UvdiConstant.LOGIN_URL);
			}
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Flurry sessions are paired with onStop, so the events logged on this screen fall inside
		// a session.
		FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(mContext);
	}

	/**
	 * Scans the "Users" array of the cached JSON for the typed credentials. On a match it copies
	 * that entry's fields into preferences and into the returned object. Malformed JSON, a missing
	 * "Users" key or no match all return an OfflineUserData whose fields are empty strings.
	 */
	protected OfflineUserData parseAndCheckWhetherValidUser(String offlineJson) {
		try {
			JSONObject objOfflineEntries = new JSONObject(offlineJson);

			if (objOfflineEntries.has("Users")) {
				JSONArray arrayOfflineArray = objOfflineEntries.getJSONArray("Users");

				String password = etPassword.getText().toString();

				String encryptedPassword = encryptpassword(password);

				for (int i = 0; i < arrayOfflineArray.length(); i++) {

					JSONObject objCurrentUser = arrayOfflineArray.getJSONObject(i);
					// The username must match ignoring case. The stored password must equal the
					// salted SHA-1 hex of the typed password, also ignoring case, so an uppercase
					// stored hash still matches the lowercase hex from convertToHex.
					if (objCurrentUser.has("username") && objCurrentUser.has("password") && etUsername.getText().toString().equalsIgnoreCase(objCurrentUser.getString("username")) && encryptedPassword.equalsIgnoreCase(objCurrentUser.getString("password"))) {
						OfflineUserData data = new OfflineUserData();
						if (objCurrentUser.has("type")){
							data.setUserType(objCurrentUser.getString("type"));
							UVDISharedPreference.setUserType(objCurrentUser.getString("type"));}
						if (objCurrentUser.has("Device_List")){
							UVDISharedPreference.setOfflineDevicelist(objCurrentUser.getString("Device_List"));
						}
						if(objCurrentUser.has("terms") && objCurrentUser.getString("terms") != null) {
							UVDISharedPreference.setTermsFlag(objCurrentUser.getString("terms"));
							data.setTncFlag(objCurrentUser.getString("terms"));
						}
						if(objCurrentUser.has("customer_terms") && objCurrentUser.getString("customer_terms") != null) {
							UVDISharedPreference.setCustomerTermsFlag(objCurrentUser.getString("customer_terms"));
							data.setCstFlag(objCurrentUser.getString("customer_terms"));
						}
						if(objCurrentUser.has("user_id")){
							UVDISharedPreference.setUserId(objCurrentUser.getString("user_id"));
							data.setUserId(objCurrentUser.getString("user_id"));
						}
						// The first matching entry wins. Later entries with the same username and
						// password are never read.
						return data;

					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new OfflineUserData();
	}

	/**
	 * Every field starts as an empty string rather than null, so callers can call equals on a
	 * getter result without a null check, even on the default returned when there is no match.
	 */
	class OfflineUserData {

		String userType = "";

		String cstFlag = "";

		String tncFlag = "";
		String userId = "";

		public String getUserType() {
			return userType;
		}

		public void setUserType(String userType) {
			this.userType = userType;
		}

		public String getTncFlag() {
			return tncFlag;
		}

		public void setTncFlag(String tncFlag) {
			this.tncFlag = tncFlag;
		}

		public String getCstFlag() {
			return cstFlag;
		}

		public void setCstFlag(String cstFlag) {
			this.cstFlag = cstFlag;
		}

		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}
	}

	/**
	 * Produces two lowercase hex digits per byte, high nibble first, so a 20-byte SHA-1 digest
	 * becomes 40 characters.
	 */
	private String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			// The byte is widened with its sign before the shift, and masking with 0x0F keeps just
			// the high nibble. For example, (byte)0xA5 becomes 0xFFFFFFA5, shifts to 0x0FFFFFFA
			// and masks to 10.
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				// The loop runs exactly twice, because two_halfs is compared before it is
				// incremented. Values 0 to 9 map to '0'..'9' and 10 to 15 map to 'a'..'f', so 0xA5
				// gives "a5".
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 * Returns the lowercase hex of the SHA-1 digest of the text. A missing algorithm or encoding
	 * is thrown to the caller.
	 */
	public String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md;
		md = MessageDigest.getInstance("SHA-1");
		// ISO-8859-1 encodes one byte per character, so text.length() equals the number of bytes.
		// Characters outside that charset are replaced by getBytes before hashing.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] sha1hash = md.digest();
		return convertToHex(sha1hash);
	}

	// SALT+PASSWORD Generation
	private String encryptpassword(String password) {
		// The salt is placed before the password, and that must match how the hashes in the cached
		// user list were made. If hashing fails, an empty string is returned, and it then fails
		// against any non-empty stored hash.
		String key = "YOUR_PASSWORD_SALT";
		try {
			return SHA1(key + password);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	// Fetches the offline user data and stores it for offline login
	public void setupOfflineData() {
		// Fetches the offline user list with a fixed token. Its callback is the one that dismisses
		// the login progress dialog, whatever the request returns.
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("user_token", "YOUR_USER_TOKEN"));

		GetDataAsync mAsync = new GetDataAsync(this, params) {

			@Override
			public void getValueParse(String result) {
				mDialog.dismiss();
				if (result != null && !(result.equalsIgnoreCase(""))) {
					try {

						// Any non-empty response is cached before it is parsed, so even text that
						// fails to parse as JSON replaces the stored offline data.
						UVDISharedPreference.setLoginOfflineData(result);

						JSONObject objOfflineData = new JSONObject(result);
						if (objOfflineData.has("Users")) {
							// The password is hashed once, and the hash is compared against every
							// entry. Only entries matching the typed username and password update
							// the stored device list.
							String encryptedPassword = encryptpassword(etPassword.getText().toString());

							JSONArray arrayOfflineUsers = objOfflineData.getJSONArray("Users");
							if (arrayOfflineUsers.length() > 0) {
								for (int i = 0; i < arrayOfflineUsers.length(); i++) {
									JSONObject objCurrentUser = arrayOfflineUsers.getJSONObject(i);
									if (objCurrentUser.has("username") && objCurrentUser.has("password")
											&& etUsername.getText().toString().equalsIgnoreCase(objCurrentUser.getString("username"))
											&& encryptedPassword.equalsIgnoreCase(objCurrentUser.getString("password"))) {

										if (objCurrentUser.has("Device_List")) {
											UVDISharedPreference.setOfflineDevicelist(objCurrentUser.getString("Device_List"));
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		};
		mAsync.execute(UvdiConstant.OFFLINE_LOGIN);
	}

	/**
	 * A non-empty saved username means remember-me was used last time. In that case focus moves to
	 * the password field and the checkbox starts checked, so the preference is kept again on the
	 * next login unless the user unchecks it.
	 */
	private void checkForUserSavedValue() {
		etUsername.setText(UVDISharedPreference.getUserName());
		if (etUsername.length() > 0) { // Username was saved earlier
			etUsername.clearFocus();
			etPassword.requestFocus();
			cb_Rememberme.setChecked(true);
		}
	}

	private void getCountryName() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		String provider = locationManager.getBestProvider(new Criteria(), true);

		Location locations = locationManager.getLastKnownLocation(provider);
		List<String> providerList = locationManager.getAllProviders();
		if (null != locations && null != providerList && providerList.size() > 0) {
			double longitude = locations.getLongitude();
			double latitude = locations.getLatitude();
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			try {
				Address obj = geocoder.getFromLocation(latitude, longitude, 1).get(0);
				obj.getCountryName();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Customer terms are checked first, then the terms of use. For example, cstflag "1" with
	 * tncflag "0" opens TermsAdminPopup, while "1" and "1" go straight to Dashboard. Only "false"
	 * or "0" count as not accepted here.
	 */
	private void IntentsforAdmin(String cstflag, String tncflag, String userID)
	{
		Intent mIntent;
		if(cstflag.equalsIgnoreCase("false") || cstflag.equalsIgnoreCase("0"))
		{

			CustomerTermsAdminPopup(userID,tncflag);
		}
		else	 // CUSTOMER SERVICE ACCEPT ALREADY DONE
		 	{
			if(tncflag.equalsIgnoreCase("false") || tncflag.equalsIgnoreCase("0"))
			{
				TermsAdminPopup();
			}
			else
			{
				FlurryAgent.logEvent("Login Clicked");
				mIntent = new Intent(mContext, Dashboard.class);
				mIntent.putExtra("UserType",UVDISharedPreference.getUserType());
				startActivity(mIntent);
				finish();
				overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
			}

		 	}
	}

	/**
	 * Uploads customer-terms acceptance for the given user, and the callback decides what screen
	 * comes next. The returned field holds whatever the last completed callback stored.
	 */
	private String CustomerTermsOnlineWebCall(String userId,String tncflag) {
		HashMap<String, String> params = new HashMap<>();
		params.put("user_id", userId);
		params.put("customer_terms", "1");

		GetDataAsync mAsync = new GetDataAsync(mContext, params) {

			@Override
			public void getValueParse(String result) {
				if (result != null && !(result.equalsIgnoreCase(""))) {
					try {
						JSONObject jsonres = new JSONObject(result);
						CustomerTermsWebResponse = jsonres.get("message").toString();
						// Only a "success" message moves on. Any other message leaves the user on
						// the login screen, since the dialog was already dismissed.
						if (CustomerTermsWebResponse.equalsIgnoreCase("success")) {
							setupOfflineDataforPopupsFlag();
							Intent mIntent ;
							// Here acceptance of the terms of use needs "true" or "1". Any other
							// value, including an empty flag, leads to TermsAdminPopup.
							if(tncflag.equalsIgnoreCase("true") || tncflag.equalsIgnoreCase("1"))
							{
								FlurryAgent.logEvent("Login Clicked");
								mIntent = new Intent(mContext, Dashboard.class);
								mIntent.putExtra("UserType",UVDISharedPreference.getUserType());

								startActivity(mIntent);
								finish();
								overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
							}
							else {
								TermsAdminPopup();
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					// An empty or null response still lets the user continue. Acceptance is
					// recorded locally through setHashSetCstFlag, alongside the set that
					// CustomerTermsAdminPopup checks against the user id.
					UVDISharedPreference.setHashSetCstFlag();
					Intent mIntent ;
					if(tncflag.equalsIgnoreCase("true") || tncflag.equalsIgnoreCase("1"))
					{
						FlurryAgent.logEvent("Login Clicked");
						mIntent = new Intent(mContext, Dashboard.class);
						mIntent.putExtra("UserType",UVDISharedPreference.getUserType());

						startActivity(mIntent);
						finish();
						overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
					}
					else {
						TermsAdminPopup();
					}
				}
			}
		};
		mAsync.execute(UvdiConstant.UPLOAD_CUSTOMER_TERMS_ONLINE);
		return CustomerTermsWebResponse;
	}

	/**
	 * Builds the customer-terms dialog with a local HTML asset. It is shown only if this user id
	 * is not already in the locally stored set of acceptances.
	 */
	private void CustomerTermsAdminPopup(final String userid,final String tncflag)
	{
		final Dialog dialog = new Dialog(mContext, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.customerservice_popup);
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		WebView webvTnc;
		webvTnc = (WebView) dialog.findViewById(R.id.webview_cts);
		webvTnc.loadUrl("file:///android_asset/Terms of Service.html");
		ImageView okBttn = (ImageView) dialog.findViewById(R.id.accept_btn_cts);
		ImageView cancelbtn = (ImageView) dialog.findViewById(R.id.diagree_btn_cts);
		// Declining only closes the dialog. The user stays on the login screen and must log in
		// again to see it.
		cancelbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		okBttn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				FlurryAgent.logEvent("Customer Terms Accepted");
				CustomerTermsOnlineWebCall(userid,tncflag);

			}
		});
		// The check uses the user id saved in preferences, not the userid argument, so it depends
		// on setUserId having run first in the login callback.
		if (!UVDISharedPreference.getHashSetCstFlag().contains(UVDISharedPreference.getUserId())) {
			dialog.show();
		} else // Already accepted by this user
		{
			if(tncflag.equalsIgnoreCase("true") || tncflag.equalsIgnoreCase("1"))
			{
				FlurryAgent.logEvent("Login Clicked");
				Intent mIntent  = new Intent(mContext, Dashboard.class);
				mIntent.putExtra("UserType",UVDISharedPreference.getUserType());
				startActivity(mIntent);
				finish();
				overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
			}
			else {
				TermsAdminPopup();
			}
		}
	}

	/**
	 * Same pattern as the customer-terms dialog, for the terms of use. Acceptance is uploaded with
	 * getUsertermsParams, and every accepted path ends on Dashboard.
	 */
	private void TermsAdminPopup() {
		final Dialog dialog = new Dialog(mContext, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.tnc_popup);
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		WebView webvTnc;
		webvTnc = (WebView) dialog.findViewById(R.id.webview_tnc);
		webvTnc.loadUrl("file:///android_asset/Terms of Use.html");
		ImageView okBttn = (ImageView) dialog.findViewById(R.id.accept_btn_tnc);
		ImageView cancelbtn = (ImageView) dialog.findViewById(R.id.diagree_btn_tnc);
		cancelbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		okBttn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("User Terms Accepted");
				dialog.dismiss();
				// On "success" the offline cache is refreshed and Dashboard opens. Any other
				// message leaves the user here with the dialog closed.
				GetDataAsync mAsync = new GetDataAsync(mContext, getUsertermsParams()) {

					@Override
					public void getValueParse(String result) {
						if (result != null && !(result.equalsIgnoreCase(""))) {
							try {
								JSONObject jsonres = new JSONObject(result);
								if (jsonres.get("message").toString().equalsIgnoreCase("success")) {
									setupOfflineDataforPopupsFlag();
									FlurryAgent.logEvent("Login Clicked");

									Intent mIntent = new Intent(mContext, Dashboard.class);
									mIntent.putExtra("UserType",UVDISharedPreference.getUserType());
									startActivity(mIntent);
									finish();
									overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							// With no response, acceptance is recorded locally through
							// setHashSetTncFlag, and the user continues as if the upload had
							// worked.
							UVDISharedPreference.setHashSetTncFlag();
							FlurryAgent.logEvent("Login Clicked");
							Intent mIntent = new Intent(mContext, Dashboard.class);
							mIntent.putExtra("UserType",UVDISharedPreference.getUserType());
							startActivity(mIntent);
							finish();
							overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
						}
					}
				};
				mAsync.execute(UvdiConstant.UPLOAD_TERMSNCONDITION_ONLINE);
			}
		});
		// A user id already in the local terms set skips the dialog and goes straight to
		// Dashboard.
		if (!UVDISharedPreference.getHashSetTncFlag().contains(UVDISharedPreference.getUserId())) {
			dialog.show();
		} else // Already accepted by this user
		{
			FlurryAgent.logEvent("Login Clicked");
			Intent mIntent = new Intent(mContext, Dashboard.class);
			mIntent.putExtra("UserType",UVDISharedPreference.getUserType());
			startActivity(mIntent);
			finish();
			overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
		}
	}

	/**
	 * Non-admin version of TermsAdminPopup, using the same layout and upload. Every accepted path
	 * opens MyDevicesListings with FLAG_ACTIVITY_CLEAR_TOP instead of Dashboard.
	 */
	private void TermsNonAdminPopup()
	{
		final Dialog dialog = new Dialog(mContext, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.tnc_popup);
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		WebView webvTnc;
		webvTnc = (WebView) dialog.findViewById(R.id.webview_tnc);
		webvTnc.loadUrl("file:///android_asset/Terms of Use.html");
		ImageView okBttn = (ImageView) dialog.findViewById(R.id.accept_btn_tnc);
		ImageView cancelbtn = (ImageView) dialog.findViewById(R.id.diagree_btn_tnc);
		cancelbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		okBttn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				FlurryAgent.logEvent("User Terms Accepted");
				GetDataAsync mAsync = new GetDataAsync(mContext, getUsertermsParams()) {

					@Override
					public void getValueParse(String result) {
						if (result != null && !(result.equalsIgnoreCase(""))) {
							try {
								JSONObject jsonres = new JSONObject(result);
								if (jsonres.get("message").toString().equalsIgnoreCase("success")) {
									setupOfflineDataforPopupsFlag();
									FlurryAgent.logEvent("Login Clicked");

									Intent mIntent = new Intent(mContext, MyDevicesListings.class);
									mIntent.putExtra("UserType",UVDISharedPreference.getUserType());
									mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(mIntent);
									finish();
									overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							UVDISharedPreference.setHashSetTncFlag();
							FlurryAgent.logEvent("Login Clicked");
							Intent mIntent = new Intent(mContext, MyDevicesListings.class);
							mIntent.putExtra("UserType",UVDISharedPreference.getUserType());
							mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mIntent);
							finish();
							overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
						}
					}
				};
				mAsync.execute(UvdiConstant.UPLOAD_TERMSNCONDITION_ONLINE);
			}
		});
		// Shares the same local terms set as TermsAdminPopup, so acceptance recorded for a user id
		// in either dialog skips both.
		if (!UVDISharedPreference.getHashSetTncFlag().contains(UVDISharedPreference.getUserId())) {
			UVDISharedPreference.getHashSetTncFlag().toString();

			dialog.show();
		} else // Already accepted by this user
		{
			FlurryAgent.logEvent("Login Clicked");
			Intent mIntent = new Intent(mContext, MyDevicesListings.class);
			mIntent.putExtra("UserType",UVDISharedPreference.getUserType());
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mIntent);
			finish();
			overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
		}


	}

	/**
	 * Shown when the login response has error code 1. Closing it leaves the form as it was, so the
	 * user can retry.
	 */
	private void invalidDialog() {
		final Dialog dialog = new Dialog(mContext, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.error_login_popup);
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		ImageView okBttn = (ImageView) dialog.findViewById(R.id.ok_button);
		okBttn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		dialog.show();
	}

	/**
	 * Reads the user id from preferences at call time, so it must be called after login has stored
	 * the id.
	 */
	private HashMap<String, String> getUsertermsParams() {
		HashMap<String, String> params = new HashMap<>();
		params.put("user_id", UVDISharedPreference.getUserId());
		params.put("terms", "1");
		return params;
	}

	/**
	 * Re-fetches the offline user list after an accepted upload. Non-empty responses replace the
	 * cached copy that parseAndCheckWhetherValidUser reads, and an empty response keeps the old
	 * one.
	 */
	public void setupOfflineDataforPopupsFlag() {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("user_token", "YOUR_USER_TOKEN"));
		GetDataAsync mAsync = new GetDataAsync(this, params) {

			@Override
			public void getValueParse(String result) {
				if (result != null && !(result.equalsIgnoreCase(""))) {
					UVDISharedPreference.setLoginOfflineData(result);
				}

			}
		};
		mAsync.execute(UvdiConstant.OFFLINE_LOGIN);
	}
}
