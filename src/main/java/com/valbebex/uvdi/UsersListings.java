/*
 * Loads the users of the stored group and user type from a web service, shows them in a list, and
 * opens a detail screen for the tapped user. It also offers a dialog for creating a user. The list
 * is fetched again in every onStart, so it reloads whenever the screen becomes visible again. A
 * successful add triggers the same fetch again rather than inserting the row locally.
 * usersBeanList and deviceListAdap are replaced together, so list positions keep matching the
 * rows.
 */
package com.valbebex.uvdi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.valbebex.uvdi.utils.InfoPopup;
import com.valbebex.uvdi.utils.UVDISharedPreference;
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

public class UsersListings extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	private TextView tvheading;
	private ListView usersList;
	private ImageView infoBttn;
	private Context mContext;
	private MyDeviceListAdapter deviceListAdap;
	private RadioButton userTypeRadioBttn;
	private Button addUserInDialog;
	/**
	 * The list last handed to the adapter. onItemClick indexes it by row position, so it must only
	 * be replaced together with the adapter.
	 */
	private ArrayList<MutualBean> usersBeanList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_listings);

		mContext = this;
		// Runs after setContentView and after mContext is assigned, because the lookups need the
		// inflated layout.
		Initialize();
	}

	private void Initialize() {
		tvheading = (TextView) findViewById(R.id.tvheading);
		tvheading.setText("Users");
		infoBttn = (ImageView) findViewById(R.id.infoBttn);
		infoBttn.setOnClickListener(this);
		usersList = (ListView) findViewById(R.id.usersList);
		usersList.setOnItemClickListener(this);
		addUserInDialog = (Button) findViewById(R.id.addUserInDialog);
		addUserInDialog.setOnClickListener(this);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Fetching in onStart rather than onCreate reloads the list each time the user comes back,
		// for example from UserDetail. The Flurry session opened here is ended in onStop.
		fetchUsersList();
		FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
	}

	private void fetchUsersList() {

		// The progress dialog is dismissed in both branches of the callback. On success it is
		// dismissed before parsing, so a parse failure ends with neither a spinner nor a message.
		UvdiUtils.startProgress(mContext, "Loading...");
		List<NameValuePair> paramsFetchUserList = new ArrayList<NameValuePair>();
		// The request is scoped by the group id and user type held in UVDISharedPreference.
		paramsFetchUserList.add(new BasicNameValuePair("group_id",
				UVDISharedPreference.getGroupId()));
		paramsFetchUserList.add(new BasicNameValuePair("type",
				UVDISharedPreference.getUserType()));
		GetDataAsync mAsync = new GetDataAsync(mContext, paramsFetchUserList) {

			@Override
			public void getValueParse(String result) {

				// A null or empty response is treated as a network failure.
				if (result != null && !result.equalsIgnoreCase("")) {

					UvdiUtils.dismissDialog();

					try {

						JSONArray jsonArray = new JSONArray(result);

						ArrayList<MutualBean> fetchedUsers = new ArrayList<MutualBean>();
						JSONObject jsonObj;
						MutualBean user;
						int itr = 0;
						// Each array element wraps its fields in a "User" object. For example,
						// [{"User":{"id":"7","first_name":"Ann"}}] yields one bean with name Ann
						// and id 7.
						while (itr < jsonArray.length()) {
							jsonObj = jsonArray.getJSONObject(itr)
									.getJSONObject("User");
							user = new MutualBean();
							user.setName(jsonObj.getString("first_name"));
							user.setId(jsonObj.getString("id"));

							fetchedUsers.add(user);
							itr++;

						}
						// A JSONException on any element skips this call, so one bad record leaves
						// the previously shown list unchanged.
						populateUsersList(fetchedUsers);

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					UvdiUtils.dismissDialog();
					UvdiUtils.showNetworkAlertDialog(mContext);
					UvdiUtils.showToast(mContext, "No internet connection!");

				}

			}
		};
		mAsync.execute(UvdiConstant.USERS_LIST_URL);
	}

	private void populateUsersList(ArrayList<MutualBean> usersBeanList) {

		// An empty result leaves the current rows and usersBeanList as they were.
		if (!usersBeanList.isEmpty()) {

			this.usersBeanList = usersBeanList;
			// Passes 0 as the adapter's third argument, where the admin listing passes 1.
			deviceListAdap = new MyDeviceListAdapter(mContext, usersBeanList, 0);
			usersList.setAdapter(deviceListAdap);
			deviceListAdap.notifyDataSetChanged();

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent intent = new Intent(mContext, UserDetail.class);
		// The row position is used directly as an index into usersBeanList, the list the adapter
		// was built from.
		intent.putExtra("UserName", usersBeanList.get(position).getName());
		intent.putExtra("UserId", usersBeanList.get(position).getId());
		startActivity(intent);
		overridePendingTransition(R.anim.slide_out, R.anim.slide_in);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.infoBttn:
			new InfoPopup().showInfoPopup(mContext);
			FlurryAgent.logEvent("Info Button Clicked");
			break;

		case R.id.addUserInDialog:
			showAddUserlayout();
			FlurryAgent.logEvent("Add User Clicked");
			break;

		default:
			break;
		}
	}

	private void showAddUserlayout() {

		// A new dialog is built on every click, and its views are captured as finals by the
		// listeners below.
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

				// This only recolours the labels: the checked button turns white and the other
				// turns light grey. The choice is not read on submit.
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
				FlurryAgent.logEvent("Add User Confirm Clicked");
				// The type sent is always "4", whatever radio button is checked. The group id
				// comes from preferences.
				String userType = "4";
				String groupId = UVDISharedPreference.getGroupId();

				// Inputs are trimmed first, so whitespace-only entries count as empty in the
				// validation.
				serviceActionForAddUser(nameUser.getText().toString().trim(), userName.getText().toString().trim(), userPassword.getText().toString().trim(),userType,groupId,dialog);
				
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

	private void serviceActionForAddUser(String name, String username,
			String password, String uT,String gId,final Dialog dlg) {

		// All four values must be non-empty before the length check runs. For example, "abcd" (4
		// characters) gets the toast, while "abcde" is sent.
		if (!name.equals("") && !username.equals("") && !password.equals("") && !uT.equals("")) {
			if (password.trim().length() < 5) {
				UvdiUtils.showToast(mContext,
						"Password should have at least 5 characters.");
			} else {
				UvdiUtils.startProgress(mContext, "Loading...");

				List<NameValuePair> paramsAddUser = new ArrayList<NameValuePair>();
				paramsAddUser.add(new BasicNameValuePair("name", name));
				paramsAddUser.add(new BasicNameValuePair("email", username));
				paramsAddUser.add(new BasicNameValuePair("password", password));
				paramsAddUser.add(new BasicNameValuePair("type", uT));
				paramsAddUser.add(new BasicNameValuePair("group_id", gId));
				// The dialog stays open while the request runs, and only a "success" message
				// closes it.
				GetDataAsync mAsync = new GetDataAsync(mContext, paramsAddUser) {

					@Override
					public void getValueParse(String result) {

						if (result != null && !result.equalsIgnoreCase("")) {
							try {
								// The progress dialog is dismissed before parsing, so any
								// exception below leaves no spinner.
								UvdiUtils.dismissDialog();
								JSONObject jsonObject = new JSONObject(result);
								Log.d("addUserResponse",
										jsonObject.toString());
								
								String message = jsonObject.getString("message");
								// Both keys are required. If either is missing, getString throws,
								// and the catch only prints the trace, so the user sees nothing.
								String error = jsonObject.getString("error");
								
								if (message.equalsIgnoreCase("success")) {
									
									// On success the whole list is fetched from the server again
									// instead of the new user being appended locally.
									fetchUsersList();
									dlg.dismiss();
								}
								
								if(error.equalsIgnoreCase("1")){
									// When error is "1", the message shown is the first entry of
									// data.email. The Ok listener is empty, so the button just
									// closes the alert.
									String errorMessage = jsonObject.getJSONObject("data").getJSONArray("email").getString(0);
									  new AlertDialog.Builder(mContext)
									    .setMessage(errorMessage)
									    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										})
									    .show();
									  
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							UvdiUtils.dismissDialog();
							UvdiUtils.showNetworkAlertDialog(mContext);
							UvdiUtils.showToast(mContext,
									"No internet connection!");
						}

					}
				};
				mAsync.execute(UvdiConstant.ADD__USER__URL);
			}
		} else {
			UvdiUtils.showToast(mContext, "Enter required entries");
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The reverse slide transition must come after super.onBackPressed starts finishing the
		// activity.
		overridePendingTransition(R.anim.r_slide_out, R.anim.r_slide_in);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the analytics session opened in onStart.
		FlurryAgent.onEndSession(mContext);
	};
}
