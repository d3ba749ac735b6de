/*
 * Lists devices on an admin screen and opens DeviceDetails for a tapped row. On every onStart it
 * requests the full device list through AllDevicesList, passing this activity as the context.
 * populateDeviceList, clearList, showAddDevicelayout, deleteUser and updateList are public, so
 * other code can push results and changes back into the screen. The add-device dialog joins
 * AppController._objAddedItemList with commas and sends it as the device set for the user id from
 * the intent. On success it asks DevicesListForUser for that user's devices.
 */
package com.valbebex.uvdi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbebex.adapters.DeviceAddUserListAdapter;
import com.valbebex.adapters.MyDeviceListAdapter;
import com.valbebex.bean.MutualBean;
import com.valbebex.uvdi.parser.GetDataAsync;
import com.valbebex.uvdi.servicecalls.AllDevicesList;
import com.valbebex.uvdi.servicecalls.DeleteDeviceOrUser;
import com.valbebex.uvdi.servicecalls.DevicesListForUser;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class will show the list of devices for logged
 * user
 * 
 */

public class DeviceListsForAdmin extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

    private Context mContext;
    /**
     * Same list object the adapter displays; it stays null until the first non-empty
     * populateDeviceList.
     */
    private ArrayList<MutualBean> deviceBeanList;
    MyDeviceListAdapter deviceListAdap;
    private TextView tvheading;
    private ImageView infoBttn;
    private ListView devicesList;
    private Button addDevicesInDialog;
    private String userId;
    
   @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_detail);
		mContext= this;
        Initialize();
		// userId must be set before the add or delete dialogs send it; a missing extra leaves it
		// null.
		userId = getIntent().getStringExtra("UserId");
	}
   
   
   @Override
	protected void onStart() {
		super.onStart();
		// Fetching in onStart rather than onCreate refreshes the list each time the screen becomes
		// visible, for example after returning from DeviceDetails.
		AllDevicesList deviceListRequest = new AllDevicesList();
		deviceListRequest.fetchDevicesList(mContext);
		FlurryAgent.onStartSession(mContext, "FLURRY_API_KEY");  
	}
   
   @Override
   protected void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(mContext); 
   }
   
    private void Initialize() {
		
		getIntent().getStringExtra("UserName");
		tvheading = (TextView) findViewById(R.id.tvheading);
		tvheading.setText("Devices");
		infoBttn = (ImageView) findViewById(R.id.infoBttn);
		infoBttn.setOnClickListener(this);
		addDevicesInDialog = (Button)findViewById(R.id.addDevicesInDialog);
		addDevicesInDialog.setOnClickListener(this);
		addDevicesInDialog.setVisibility(View.GONE);
		devicesList = (ListView)findViewById(R.id.devicesList);
		devicesList.setOnItemClickListener(this);     
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.infoBttn :
                new InfoPopup().showInfoPopup(mContext);
                FlurryAgent.logEvent("Info Button Clicked");
            break;
            case R.id.addDevicesInDialog :
            	AllDevicesList deviceListRequest = new AllDevicesList();
            	deviceListRequest.fetchDevicesList(mContext);
            break;
            default :
            break;
        }
    }
    
	/**
	 * An empty list is ignored and the old rows stay; clearList handles emptying. The adapter mode
	 * is 1 only for the superadmin type, compared case-insensitively, and 0 for all others.
	 */
	public void populateDeviceList(ArrayList<MutualBean> deviceBeanList){
		if(!deviceBeanList.isEmpty()){
			this.deviceBeanList = deviceBeanList;
		if(UVDISharedPreference.getUserType().equalsIgnoreCase("superadmin")){
		deviceListAdap = new MyDeviceListAdapter(mContext,deviceBeanList,1);
		}else{
			deviceListAdap = new MyDeviceListAdapter(mContext,deviceBeanList,0);
		}	
		 devicesList.setAdapter(deviceListAdap);
		 deviceListAdap.notifyDataSetChanged();
		}
	}
    
	
	public void showAddDevicelayout(ArrayList<MutualBean> deviceBeanList){
		final Dialog dialog = new Dialog(mContext, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.add_device_popup);
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		
		TextView tvheading = (TextView)dialog.findViewById(R.id.tvheading);
		tvheading.setText("ADD DEVICE");
		
		ListView dialogDeviceList = (ListView)dialog.findViewById(R.id.deviceList);
		populateDialogDeviceList(dialogDeviceList,deviceBeanList);
		
		ImageView doneBttn = (ImageView)dialog.findViewById(R.id.doneBttn);
		doneBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String allDeviceAdded = "";
				// Joins the selected ids with commas and no trailing comma, so [3, 7] becomes
				// "3,7"; an empty list gives an empty string.
				for(int itr = 0; itr<AppController._objAddedItemList.size(); itr++){
					if(itr==AppController._objAddedItemList.size()-1){
						allDeviceAdded = allDeviceAdded+AppController._objAddedItemList.get(itr);
					}else{
						allDeviceAdded = allDeviceAdded+AppController._objAddedItemList.get(itr)+",";
					}
				}
				serviceActionForAddDeviceForUser(allDeviceAdded,dialog);
				// Cleared as soon as the request is sent, so a later cancel cannot put those ids
				// back.
				AppController._objUnselectedItemList.clear();
			}
		});
		ImageView cancelBttn = (ImageView)dialog.findViewById(R.id.cancelBttn);
		cancelBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Cancel returns the ids held in _objUnselectedItemList to the added list, undoing
				// unchecks made in this dialog.
				if((AppController._objUnselectedItemList!= null)&&(!AppController._objUnselectedItemList.isEmpty())){
					 AppController._objAddedItemList.addAll(AppController._objUnselectedItemList);
					 AppController._objUnselectedItemList.clear();
 			       }
			}
		});
		dialog.show();
	}
	
	private void populateDialogDeviceList(ListView lView, ArrayList<MutualBean> deviceBeanList){
		if(!deviceBeanList.isEmpty()){
			// Each dialog gets a fresh adapter; an empty list leaves the dialog's list without
			// one.
			DeviceAddUserListAdapter deviceListToAddAdapter=new DeviceAddUserListAdapter(mContext,deviceBeanList);
			 lView.setAdapter(deviceListToAddAdapter);
			 deviceListToAddAdapter.notifyDataSetChanged();
		}
	}
	
	private void serviceActionForAddDeviceForUser(String addedDevices,final Dialog dlg){
		List<NameValuePair>  paramsAddDeviceForUser = new ArrayList<NameValuePair>();
		paramsAddDeviceForUser.add(new BasicNameValuePair("user_id", userId));
		paramsAddDeviceForUser.add(new BasicNameValuePair("device_add", addedDevices));
		GetDataAsync mAsync = new GetDataAsync(mContext, paramsAddDeviceForUser) {
			@Override
			public void getValueParse(String result) {
				if (result != null && !result.equalsIgnoreCase("")) {
					try {
				       // A reply longer than 1000 characters is not parsed as JSON; it is answered
				       // with a prompt to select a device, and the dialog stays open.
				       if(result.length()>1000){
				        UvdiUtils.showToast(mContext, "Please select a device");
				       }else{
						JSONObject jsonObject = new JSONObject(result);
						Log.d("addDeviceForUse", jsonObject.toString());
						if(jsonObject.getString("message").equalsIgnoreCase("success")){
							dlg.dismiss();
							// After success, only this user's devices are requested, not the full
							// list that onStart fetches.
							DevicesListForUser devListForUser = new DevicesListForUser();
							devListForUser.fetchDevicesListForUser(mContext, userId);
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
		mAsync.execute(UvdiConstant.ADD_USER_DEVICE_URL);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.r_slide_out,R.anim.r_slide_in);
		// Clears the shared ids so they do not carry over to the next screen that uses
		// AppController.
		AppController._objAddedItemList.clear();
	}
	
	public void deleteUser(int position){
		  showDeleteUserPopup(position);
		  
	  }
	
	public void updateList(int pos){
		// Removes the id by value from the shared list and the row from the displayed list, then
		// redraws. pos must be valid and deviceBeanList non-null.
		AppController._objAddedItemList.remove(deviceBeanList.get(pos).getId());
		deviceBeanList.remove(deviceBeanList.get(pos));
		deviceListAdap.notifyDataSetChanged();
	}

	public void clearList() {
		// Empties the list in place so the adapter, built on the same list, shows no rows; it does
		// nothing before the first non-empty populate.
		if (deviceBeanList != null && !deviceBeanList.isEmpty()) {
			deviceBeanList.clear();
			if (deviceListAdap != null) {
				deviceListAdap.notifyDataSetChanged();
			}
		}
	}
	
	private void showDeleteUserPopup(final int pos){
		final Dialog dialog = new Dialog(mContext, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.delete_user_popup);
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		TextView deleteText =  (TextView)dialog.findViewById(R.id.mutual_name_text);
		// The prompt shows the device name in upper case followed by a question mark; a null name
		// throws here.
		deleteText.setText(deviceBeanList.get(pos).getName().toUpperCase()+"?");
		ImageView yes_button = (ImageView)dialog.findViewById(R.id.yes_button);
		yes_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			  // Arguments are the position, then the device id, then the user id, the same
			  // device-then-user order DeviceDetails uses.
			  new DeleteDeviceOrUser().deleterUserOrDevice(mContext, pos,deviceBeanList.get(pos).getId(),userId);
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

    /**
     * Initiate the Device Details activity :  
     */

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Intent intent = new Intent(mContext, DeviceDetails.class);
		// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing DeviceDetails in the
		// task instead of stacking another one. The extra keys match those read in
		// DeviceDetails.getIntentData.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("deviceName", deviceBeanList.get(position).getName());
		intent.putExtra("deviceId", deviceBeanList.get(position).getId());
		startActivity(intent);
		overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
		
	}
}
