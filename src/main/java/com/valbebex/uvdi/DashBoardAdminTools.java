/*
 * Admin tools screen with one image button that opens the user list, one that opens the admin
 * device list, and an info button that shows a popup. Each click is logged as a Flurry event. The
 * Flurry session is opened in onStart and closed in onStop, so it spans the time the screen is
 * visible. Moving forward plays the slide animation, and pressing back plays the reverse pair.
 */
package com.valbebex.uvdi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbebex.uvdi.utils.InfoPopup;
import com.valbebex.uvdi.utils.UVDISharedPreference;
import com.flurry.android.FlurryAgent;

public class DashBoardAdminTools extends Activity implements View.OnClickListener
{
	
	private ImageView users,devices;
	private TextView tvheading;
	private ImageView infoBttn;
	Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard_admin_tools);
		mContext=this;
		// Initialize must run before SetListner, because the listeners are attached to the views
		// it looks up.
		Initialize();
		SetListner();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(mContext);
	}
	
	private void SetListner()
	{
		devices.setOnClickListener(this);
		users.setOnClickListener(this);
		infoBttn.setOnClickListener(this);
	}

	private void Initialize() 
	{
		users=(ImageView) findViewById(R.id.users);
		devices=(ImageView) findViewById(R.id.devices);
		tvheading = (TextView) findViewById(R.id.tvheading);
		infoBttn=(ImageView) findViewById(R.id.infoBttn);
		
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.devices:
				showDevices();
				FlurryAgent.logEvent("Admin Tools Devices Clicked");
				break;

			case R.id.users:
				FlurryAgent.logEvent("Admin Tools Users Clicked");
				showUsersList();
				break;
			case R.id.infoBttn:
				FlurryAgent.logEvent("Info Button Clicked");
				new InfoPopup().showInfoPopup(this);
				break;
			default:
				break;
		}
	}
	
	
	private void showUsersList() {
		Intent intent=new Intent(this,UsersListings.class);
		// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing UsersListings in the
		// task rather than stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
	}

	private void showDevices() {
		Intent intent=new Intent(this,DeviceListsForAdmin.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The device list gets the logged-in user's name and id from shared preferences as extras.
		intent.putExtra("UserName", UVDISharedPreference.getUserName());
		intent.putExtra("UserId", UVDISharedPreference.getUserId());
		startActivity(intent);
		overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.r_slide_out, R.anim.r_slide_in);
		
	}

}
