/*
 * Lists the users for one device, whose name and id arrive as intent extras, and lets an admin
 * create users from a dialog. onStart fetches the full user list with no request parameters and
 * shows it through the adapter in mode 1. Tapping a row does nothing. A successful add appends the
 * new user locally, using the returned id, instead of fetching again. usersBeanList and
 * deviceListAdap are set together only in populateUsersList, and the add callback relies on that
 * pairing.
 */
package com.valbebex.uvdi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valbebex.adapters.MyDeviceListAdapter;
import com.valbebex.bean.MutualBean;
import com.valbebex.uvdi.parser.GetDataAsync;
import com.valbebex.uvdi.utils.UvdiConstant;
import com.valbebex.uvdi.utils.UvdiUtils;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersListingsForAdmin extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private TextView tvheading;
	private ListView usersList;
	private Context mContext;
	private MyDeviceListAdapter deviceListAdap;
	private RadioButton userTypeRadioBttn;
	private Button addUserInDialog;
	private ArrayList<MutualBean> usersBeanList;
	private String deviceName;
	private String deviceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_listings);

		mContext = this;
		// The heading shows the device name, so read the intent first
		getIntentData();
		Initialize();
	}

	private void getIntentData() {
		// Both values come from intent extras and are null if the caller did not supply them.
		deviceName = getIntent().getStringExtra("deviceName");
		deviceId = getIntent().getStringExtra("deviceId");
	}

	private void Initialize() {
		tvheading = (TextView) findViewById(R.id.tvheading);
		tvheading.setText(deviceName);

		usersList = (ListView) findViewById(R.id.usersList);
		usersList.setOnItemClickListener(this);
		addUserInDialog = (Button) findViewById(R.id.addUserInDialog);
		addUserInDialog.setOnClickListener(this);

	}

	@Override
	protected void onStart() {
		super.onStart();
		fetchUsersList();
		FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
	}

	/**
	 * This request sends no parameters and shows no progress dialog. The response is expected to
	 * be an object with a "users" array of name/id objects.
	 */
	private void fetchUsersList() {

		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		GetDataAsync mAsync = new GetDataAsync(mContext, paramsList) {

			@Override
			public void getValueParse(String result) {

				if (result != null && !result.equalsIgnoreCase("")) {
					try {

						JSONObject jsonObject = new JSONObject(result);

						ArrayList<MutualBean> fetchedUsers = new ArrayList<MutualBean>();
						JSONObject jsonObj;
						MutualBean user;
						JSONArray usersArray = jsonObject
								.getJSONArray("users");
						// For example, {"users":[{"id":"3","name":"Bo"}]} yields one bean with
						// name Bo and id 3. Any JSONException abandons this call and keeps the
						// previous list.
						for (int i = 0; i < usersArray.length(); i++) {
							jsonObj = usersArray.getJSONObject(i);
							user = new MutualBean();
							user.setName(jsonObj.getString("name"));
							user.setId(jsonObj.getString("id"));

							fetchedUsers.add(user);

						}
						populateUsersList(fetchedUsers);

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					UvdiUtils.showNetworkAlertDialog(mContext);
					UvdiUtils.showToast(mContext, "No internet connection!");
				}

			}
		};
		mAsync.execute(UvdiConstant.UsersList);
	}

	private void populateUsersList(ArrayList<MutualBean> usersBeanList) {

		// An empty result leaves the current rows in place.
		if (!usersBeanList.isEmpty()) {

			this.usersBeanList = usersBeanList;
			// Passes 1 as the adapter's third argument, where the plain user listing passes 0.
			deviceListAdap = new MyDeviceListAdapter(mContext, usersBeanList, 1);
			usersList.setAdapter(deviceListAdap);
			deviceListAdap.notifyDataSetChanged();

		}
	}

	/**
	 * Row taps are accepted but ignored on this screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.addUserInDialog:
			showAddUserlayout();
			break;

		default:
			break;
		}
	}

	private void showAddUserlayout() {

		final Dialog dialog = new Dialog(mContext, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.add_user_layout);
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);

		final EditText nameUser = (EditText) dialog.findViewById(R.id.nameUser);
		final EditText userName = (EditText) dialog.findViewById(R.id.userId);
		final EditText userPassword = (EditText) dialog
				.findViewById(R.id.userPassword);
		final RadioGroup radioGroup = (RadioGroup) dialog
				.findViewById(R.id.userType);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				if (checkedId == R.id.adminRadioBttn) {

					((RadioButton) radioGroup.findViewById(checkedId))
							.setTextColor(getResources().getColor(
									android.R.color.white));
					((RadioButton) radioGroup.findViewById(R.id.userRadioBttn))
							.setTextColor(getResources().getColor(
									R.color.light_grey));
				} else {
					((RadioButton) radioGroup.findViewById(checkedId))
							.setTextColor(getResources().getColor(
									android.R.color.white));
					((RadioButton) radioGroup
							.findViewById(R.id.adminRadioBttn))
							.setTextColor(getResources().getColor(
									R.color.light_grey));
				}
			}
		});

		ImageView cancelDialog = (ImageView) dialog
				.findViewById(R.id.cancelDialog);
		cancelDialog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				dialog.dismiss();
			}
		});

		ImageView doneBttn = (ImageView) dialog.findViewById(R.id.doneBttn);
		doneBttn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The type is always "3", regardless of the radio selection, and no group id is
				// sent with the request.
				String userType = "3";

				// The EditText views themselves are passed, and their text is read and trimmed
				// inside serviceActionForAddUser.
				serviceActionForAddUser(nameUser, userName, userPassword,
						userType, dialog);
			}
		});
		ImageView cancelBttn = (ImageView) dialog.findViewById(R.id.cancelBttn);
		cancelBttn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void serviceActionForAddUser(EditText nU, EditText uN,
			EditText pass, String uT, final Dialog dlg) {

		// name is final because the success callback uses it to label the new row.
		final String name = nU.getText().toString().trim();
		String username = uN.getText().toString().trim();
		String password = pass.getText().toString().trim();

		// Only emptiness is checked here; unlike the plain user listing, there is no minimum
		// password length.
		if (!name.equals("") && !username.equals("") && !password.equals("")
				&& !uT.equals("")) {

			List<NameValuePair> paramsAddUser = new ArrayList<NameValuePair>();
			paramsAddUser.add(new BasicNameValuePair("name", name));
			paramsAddUser.add(new BasicNameValuePair("email", username));
			paramsAddUser.add(new BasicNameValuePair("password", password));
			paramsAddUser.add(new BasicNameValuePair("type", uT));
			GetDataAsync mAsync = new GetDataAsync(mContext, paramsAddUser) {

				@Override
				public void getValueParse(String result) {

					if (result != null && !result.equalsIgnoreCase("")) {
						try {

							JSONObject jsonObject = new JSONObject(result);
							Log.d("addUserResponse", jsonObject.toString());
							// On success the row is built from the typed name and the id returned
							// by the server.
							if (jsonObject.getString("message").equalsIgnoreCase(
									"success")) {

								MutualBean bean = new MutualBean();
								bean.setName(name);
								bean.setId(jsonObject.getString("id"));
								// usersBeanList is null only if populateUsersList never ran, which
								// also means no adapter exists yet, so a new list is built and
								// populated.
								if (usersBeanList == null) {
									// No list shown yet, build it with the new user
									ArrayList<MutualBean> newList = new ArrayList<MutualBean>();
									newList.add(bean);
									populateUsersList(newList);
								} else {
									usersBeanList.add(bean);
									deviceListAdap.notifyDataSetChanged();
								}
								// The dialog closes only on "success"; any other message leaves it
								// open with no feedback.
								dlg.dismiss();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else {
						// A null or empty response is treated as a network failure.
						UvdiUtils.showNetworkAlertDialog(mContext);
						UvdiUtils.showToast(mContext, "No internet connection!");
					}

				}
			};
			mAsync.execute(UvdiConstant.ADD__USER__URL);
		} else {
			UvdiUtils.showToast(mContext, "Enter required entries");
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Ends the analytics session opened in onStart.
		FlurryAgent.onEndSession(mContext);
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.r_slide_out, R.anim.r_slide_in);
	}

}
