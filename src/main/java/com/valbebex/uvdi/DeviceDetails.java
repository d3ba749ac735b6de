/*
 * Shows the users attached to one device, whose id and name arrive as intent extras, and lets them
 * be edited or removed. onCreate reads the extras, binds the views and requests the device's
 * users. The reply fills the on-screen list and rebuilds AppController._objAddedItemList, a shared
 * list of the attached user ids. The add button fetches candidate users for the saved group and
 * user type, then opens a dialog. That dialog's confirm button merges newly selected ids into the
 * shared list, joins them with commas and sends them as the device's user set, refetching the list
 * when the server reports success.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbebex.adapters.DeviceAddUserListAdapter;
import com.valbebex.adapters.MyDeviceListAdapter;
import com.valbebex.bean.MutualBean;
import com.valbebex.uvdi.parser.GetDataAsync;
import com.valbebex.uvdi.servicecalls.DeleteDeviceOrUser;
import com.valbebex.uvdi.utils.AppController;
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

/**
 * class will show the details of devices :
 * 
 */

public class DeviceDetails extends Activity implements View.OnClickListener {

    private Context mContext;
    /**
     * Rows of users now attached to the device; it stays null until the first non-empty reply, so
     * updateList and the delete popup depend on an earlier successful fetch.
     */
    private ArrayList<MutualBean> usersBeanList;
    private MyDeviceListAdapter addedUsersAdapter;
    private TextView tvheading;
    private ImageView infoBttn;
    private Button addUserInDialog;
    private ListView usersList;
    /**
     * The empty defaults are overwritten in getIntentData; a missing extra makes them null.
     */
    private String deviceName ="";
    private String deviceId="";
    /**
     * Adapter of the most recent add dialog; select-all and deselect-all act on it and do nothing
     * while it is still null.
     */
    private DeviceAddUserListAdapter userListToAddAdapter;
    private ArrayList<MutualBean> addingUsingList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_listings_for_device);
        mContext = this;
       
        // The extras must be read first: Initialize puts the device name in the heading, and the
        // fetch sends the device id.
        getIntentData();
        Initialize();
        fetchUsersList();
    }
    
    
   

	/**
     * Get Intent data from previous screen : 
     * 
     */
    private void getIntentData(){
    	deviceId = getIntent().getStringExtra("deviceId");
    	deviceName = getIntent().getStringExtra("deviceName");
    	
    }

    private void Initialize() {
        tvheading = (TextView) findViewById(R.id.tvheading);
		tvheading.setText(deviceName);
		usersList = (ListView) findViewById(R.id.usersList);
		infoBttn = (ImageView) findViewById(R.id.infoBttn);
		infoBttn.setOnClickListener(this);
		addUserInDialog = (Button) findViewById(R.id.addUserInDialog);
		addUserInDialog.setOnClickListener(this);
    }

    private void fetchUsersList() {
        // The progress dialog started here is closed at the top of the reply handler below.
        UvdiUtils.startProgress(mContext, "Loading");
        List<NameValuePair> paramsAddUserForUser = new ArrayList<NameValuePair>();
        paramsAddUserForUser.add(new BasicNameValuePair("device_id", deviceId));
        // The handler runs with the response text for the URL passed to execute, and parses it as
        // a JSON object.
        GetDataAsync mAsync = new GetDataAsync(mContext, paramsAddUserForUser) {
            @Override
            public void getValueParse(String result) {
                // The progress dialog is dismissed on any reply; on an empty reply the network
                // alert is shown instead.
                UvdiUtils.dismissDialog();
                if (result != null && !result.equalsIgnoreCase("")) {
                    try {
                        JSONObject object = new JSONObject(result);
                        // An error flag of 1 means the device has no users: the old rows and ids
                        // are cleared so a removed last user does not stay on screen or in edits.
                        if ((object.has("error"))&& (object.getInt("error")==1)) {
                        	AppController._objAddedItemList.clear();
                        	if(usersBeanList!=null && !usersBeanList.isEmpty()){
                        		usersBeanList.clear();
                        		if(addedUsersAdapter!=null){
                        			addedUsersAdapter.notifyDataSetChanged();
                        		}
                        	}
                        } else {
                        	
                        	// Any reply without the error flag must carry a Users array; otherwise
                        	// getJSONArray throws, the exception is only printed, and the screen
                        	// keeps its old rows.
                        	JSONArray jsonArray = object.getJSONArray("Users");
                            ArrayList<MutualBean> fetchedUsers = new ArrayList<MutualBean>();
                            // The shared id list is rebuilt from scratch so it mirrors exactly the
                            // fetched rows, because the edit dialog later sends that list as the
                            // complete user set.
                            AppController._objAddedItemList.clear();
                            for (int itr = 0; itr < jsonArray.length(); itr++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(itr);
                                // An element with its own error key stops parsing at once. The
                                // rows read so far are dropped and the list is not repopulated,
                                // but the shared id list keeps the ids already added.
                                if ((jsonObject.has("error"))) {
                                	return;
                                }
                                // A missing user_id or user_name falls back to an empty string, so
                                // such a row is still shown and its empty id still goes into the
                                // shared list.
                                String user_id ="";
                                String user_name = ""; 
                                if ((jsonObject.has("user_id"))) {
                                	 user_id = jsonObject.getString("user_id");
                                     
                                }
                                
                                if ((jsonObject.has("user_name"))) {
                                	  user_name = jsonObject.getString("user_name");
                                }
                                MutualBean bean = new MutualBean();
                                bean.setId(user_id);
                                bean.setName(user_name);
                                fetchedUsers.add(bean);
                                AppController._objAddedItemList.add(user_id); 
                            }
                            populateUsersList(fetchedUsers);
                        }
                        

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    UvdiUtils.showNetworkAlertDialog(mContext);
                    UvdiUtils.showToast(mContext, "No internet connection!");
                }
            }
            
        };
        mAsync.execute(UvdiConstant.ADDED_DEVICE_USER_URL);
    }
    
    private void populateUsersList(ArrayList<MutualBean> usersBeanList) {
        // An empty list is ignored and the previous rows and adapter stay. For example, a Users
        // array of length 0 leaves the old rows on screen even though the shared id list was just
        // cleared.
        if (!usersBeanList.isEmpty()) {
            // The field keeps the same list the adapter shows, so removals in updateList appear on
            // screen after notifyDataSetChanged.
            this.usersBeanList = usersBeanList;
            // The third adapter argument is 0 when the saved user type is "user", compared
            // case-insensitively, and 1 for every other type.
            if (UVDISharedPreference.getUserType().equalsIgnoreCase("user")) {
            	addedUsersAdapter = new MyDeviceListAdapter(mContext, usersBeanList, 0);
            } else {
            	addedUsersAdapter = new MyDeviceListAdapter(mContext, usersBeanList, 1);
            }

            usersList.setAdapter(addedUsersAdapter);
            addedUsersAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // An analytics session is opened each time the screen becomes visible and closed again in
        // onStop.
        FlurryAgent.onStartSession(mContext, "FLURRY_API_KEY"); 
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(mContext); 
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.infoBttn :
                new InfoPopup().showInfoPopup(mContext);
            break;
            case R.id.addUserInDialog :
            	// The add dialog opens only after the candidate-user reply arrives, not on the
            	// click itself.
            	fetchUsersListForAdding();
                break;
            default :
            break;
        }
    }
    
    /**
     * Sends the comma-joined ids as user_add for this device. The dialog is dismissed only when
     * the reply's message is success.
     */
    private void serviceActionForAddUserForDevice(String addedUsers,final Dialog dlg){
		List<NameValuePair>  paramsAddUserForDevice = new ArrayList<NameValuePair>();
		
		paramsAddUserForDevice.add(new BasicNameValuePair("device_id", deviceId));
		paramsAddUserForDevice.add(new BasicNameValuePair("user_add", addedUsers));
		
		GetDataAsync mAsync = new GetDataAsync(mContext, paramsAddUserForDevice) {
			@Override
			public void getValueParse(String result) {
				if (result != null && !result.equalsIgnoreCase("")) {
					try {
				       // A reply longer than 1000 characters is not parsed as JSON; it is answered
				       // with a prompt to select a user, and the dialog stays open.
				       if(result.length()>1000){
				        UvdiUtils.showToast(mContext, "Please select a user");
				       }else{
						JSONObject jsonObject = new JSONObject(result);
						Log.d("addUserForDeviceResponse", jsonObject.toString());
						// Any message other than success leaves the dialog open with no feedback.
						// A reply without a message key throws, and the exception is only printed.
						if(jsonObject.getString("message").equalsIgnoreCase("success")){
							dlg.dismiss();
							// Refetching rebuilds both the visible rows and the shared id list
							// from the server.
							fetchUsersList();
						}
					}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					UvdiUtils.showNetworkAlertDialog(mContext);
					UvdiUtils.showToast(mContext, "No internet connection!");
				}
			}
		};
		mAsync.execute(UvdiConstant.ADD_DEVICE_USER_URL);
	}
    
    private void showAddUserlayout(ArrayList<MutualBean> usersBeanList){
		// Non-cancelable, so back presses and outside touches do not close it; only the edit and
		// cancel buttons do.
		final Dialog dialog = new Dialog(mContext, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.device_add_user_layout);
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		
		TextView tvheading = (TextView)dialog.findViewById(R.id.tvheading);
		tvheading.setText("Edit Users");
		ListView dialogUsersList = (ListView)dialog.findViewById(R.id.usersList);
		
		// Adapter is built before the select-all checkbox is wired; with an empty user list no
		// adapter is created and toggling the checkbox does nothing.
		populateUsersList(dialogUsersList, usersBeanList);
		
		dialog.show();
		final CheckBox cb_sel_dsel_all = (CheckBox)dialog.findViewById(R.id.cb_sel_dsel_all);
		cb_sel_dsel_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					cb_sel_dsel_all.setText("De-select All");
				allCheckedAction();
				}else{
					cb_sel_dsel_all.setText("Select All");
					allUncheckedAction();
				}
			}
		});
		
		ImageView editUserBttn = (ImageView)dialog.findViewById(R.id.editUserBttn);
		editUserBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String allUsersAdded = "";
				// Ids picked in this dialog are appended to the already attached ids before
				// joining, and the pending-selection list is emptied.
				if((AppController._objNewSelectedItemList!= null)&&(!AppController._objNewSelectedItemList.isEmpty())){
					 AppController._objAddedItemList.addAll(AppController._objNewSelectedItemList);
					 AppController._objNewSelectedItemList.clear();
 			       }
				// Joins the ids with commas and no trailing comma, so [4, 9, 12] becomes "4,9,12";
				// an empty list gives an empty string.
				for(int itr = 0; itr<AppController._objAddedItemList.size(); itr++){
					if(itr==AppController._objAddedItemList.size()-1){
						allUsersAdded = allUsersAdded+AppController._objAddedItemList.get(itr);
					}else{
						allUsersAdded = allUsersAdded+AppController._objAddedItemList.get(itr)+",";
					}
				}
				serviceActionForAddUserForDevice(allUsersAdded,dialog);
				// The unselected list is cleared right after the request is sent, before any
				// reply, so a later cancel cannot restore those ids.
				AppController._objUnselectedItemList.clear();
			}
		});
		ImageView cancelBttn = (ImageView)dialog.findViewById(R.id.cancelBttn);
		cancelBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Ids held in _objUnselectedItemList go back into the attached list and pending
				// new selections are dropped, so nothing chosen in the dialog survives a cancel.
				if((AppController._objUnselectedItemList!= null)&&(!AppController._objUnselectedItemList.isEmpty())){
					 AppController._objAddedItemList.addAll(AppController._objUnselectedItemList);
					 AppController._objUnselectedItemList.clear();
 			       }
                 if((AppController._objNewSelectedItemList!= null)&&(!AppController._objNewSelectedItemList.isEmpty())){
                	 AppController._objNewSelectedItemList.clear();
                 }
			}
		});
	}
    
	private void fetchUsersListForAdding() {
		List<NameValuePair>  paramsFetchUserList = new ArrayList<NameValuePair>();
		// Candidates are chosen by the saved group id and user type, not by the device.
		paramsFetchUserList.add(new BasicNameValuePair("group_id", UVDISharedPreference.getGroupId()));
		paramsFetchUserList.add(new BasicNameValuePair("type", UVDISharedPreference.getUserType()));
		GetDataAsync mAsync = new GetDataAsync(mContext, paramsFetchUserList) {
			@Override
			public void getValueParse(String result) {
				if (result != null && !result.equalsIgnoreCase("")) {
					try {
						// The reply must be a JSON array whose elements each hold a User object
						// with first_name and id. Any missing field throws, the exception is only
						// printed, and no dialog opens.
						JSONArray jsonArray = new JSONArray(result);
						ArrayList<MutualBean> candidateUsers = new ArrayList<MutualBean>();
						for (int itr = 0; itr < jsonArray.length(); itr++) {
							JSONObject jsonObj = jsonArray.getJSONObject(itr); 
							JSONObject jsonObject = jsonObj.getJSONObject("User");
							MutualBean user = new MutualBean();
							user.setName(jsonObject.getString("first_name"));
							user.setId(jsonObject.getString("id"));
							candidateUsers.add(user);
						}
					
                        // The dialog opens even for an empty array; its list then gets no adapter.
                        showAddUserlayout(candidateUsers);
				    }catch (JSONException e) {
					e.printStackTrace();
					}
				} else {
					UvdiUtils.showNetworkAlertDialog(mContext);
					UvdiUtils.showToast(mContext, "No internet connection!");
				}
			}
		};
		mAsync.execute(UvdiConstant.USERS_LIST_URL);
	}   
	
	private void populateUsersList(ListView lView, ArrayList<MutualBean> usersBeanList){
		if(!usersBeanList.isEmpty()){
			addingUsingList = usersBeanList;
			userListToAddAdapter=new DeviceAddUserListAdapter(mContext,usersBeanList);
			 lView.setAdapter(userListToAddAdapter);
			 userListToAddAdapter.notifyDataSetChanged();
		}
	}
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.r_slide_out,R.anim.r_slide_in);
		// Clears the shared ids so the next screen that uses AppController does not start with
		// this device's users.
		AppController._objAddedItemList.clear();
		
	}
	
	/**
	 * Opens the delete confirmation for the row at position, which must index usersBeanList.
	 */
	public void deleteUser(int position){
		  showDeleteUserPopup(position);
		  
	  }
	
	public void updateList(int pos){
		// Removes the id by value from the shared list and the row from the list the adapter
		// shows, then redraws. pos must be valid and usersBeanList non-null.
		AppController._objAddedItemList.remove(usersBeanList.get(pos).getId());
		usersBeanList.remove(usersBeanList.get(pos));
		addedUsersAdapter.notifyDataSetChanged();
	}
	
	private void showDeleteUserPopup(final int pos){
		final Dialog dialog = new Dialog(mContext, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.delete_user_popup);
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		TextView deleteText =  (TextView)dialog.findViewById(R.id.mutual_name_text);
		deleteText.setText(usersBeanList.get(pos).getName()+"?");
		
		ImageView yes_button = (ImageView)dialog.findViewById(R.id.yes_button);
		yes_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			  // Passes the row position, the device id and the user id. The row itself is not
			  // removed here; updateList does that.
			  new DeleteDeviceOrUser().deleterUserOrDevice(mContext, pos,deviceId,usersBeanList.get(pos).getId());
			  dialog.dismiss();
			}
		});
		
		ImageView no_button = (ImageView)dialog.findViewById(R.id.no_button);
		no_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	private void allCheckedAction(){
        // The null guard covers the case where the add dialog's user list was empty and no adapter
        // was built.
        if(userListToAddAdapter!=null)
        userListToAddAdapter.selectAll();
}
	
private void allUncheckedAction(){
        if(userListToAddAdapter!=null)
        userListToAddAdapter.deselectAll();
}
}
