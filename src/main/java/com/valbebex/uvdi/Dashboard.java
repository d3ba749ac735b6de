/*
 * Main menu after login. On create it checks for a Bluetooth adapter and closes at once if there
 * is none. Otherwise it binds BluetoothLeService, starts a device list download when online, and
 * shows admin tools only for user types other than "user". The service connection fills in the
 * bound service reference, which logout uses to drop the BLE link before returning to the login
 * screen. The back key is swallowed, so the dashboard closes only through logout or a finishing
 * result from the admin panel.
 */
package com.valbebex.uvdi;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import bleServices.BluetoothLeService;
import bleServices.GetDeviceListIntentService;

import com.valbebex.uvdi.utils.UVDISharedPreference;
import com.valbebex.uvdi.utils.UvdiUtils;
import com.flurry.android.FlurryAgent;

public class Dashboard extends Activity implements View.OnClickListener
{
	private ImageView adminTools,logout,myDevice;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Set to true on logout; being static, it outlives this activity and can be read from other
	 * classes.
	 */
	public static boolean	wasBackToDashboard=false;
	private static final int REQUEST_ENABLE_BT = 1;
	Context mContext;
	private String UserType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Content transitions have to be requested before setContentView, or the window rejects
		// the feature.
		getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		setContentView(R.layout.activity_dashboard_change);
		mContext=this;
		final BluetoothManager bluetoothManager =(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "BLE Not supported", Toast.LENGTH_SHORT).show();
			// finish() only schedules closing; the else branch is what keeps binding and view
			// setup from running without an adapter.
			finish();
		}
		else
		{
			Intent gattServiceIntent = new Intent(Dashboard.this, BluetoothLeService.class);
			bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
			Initialize();
			SetClickListner();
			if(UvdiUtils.isNetworkConnected(this)){
				Intent mIntent=new Intent(Dashboard.this,GetDeviceListIntentService.class);
				startService(mIntent);
			}
			UserType=getIntent().getStringExtra("UserType");
			// The comparison ignores case, so "USER" also hides admin tools, while "admin" or any
			// other value shows them.
			if(UserType.equalsIgnoreCase("user")){
				adminTools.setVisibility(View.GONE);
			}
			else{
				adminTools.setVisibility(View.VISIBLE);
			}
			
		}
	}
	
	private void SetClickListner()
	{
		adminTools.setOnClickListener(this);
		logout.setOnClickListener(this);
		myDevice.setOnClickListener(this);
	}

	private void Initialize() 
	{
		adminTools=(ImageView) findViewById(R.id.adminTools);
		logout=(ImageView) findViewById(R.id.logout);
		myDevice=(ImageView) findViewById(R.id.myDevice);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Only bound when the phone has a Bluetooth adapter.
		if(mBluetoothAdapter!=null)
			unbindBleService();
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
			case R.id.myDevice:
				showMydevices();
				FlurryAgent.logEvent("My Devices Clicked");
				break;

			case R.id.adminTools:
				moveToAdminpannel();
				FlurryAgent.logEvent("Admin Tools Clicked");
				break;

			case R.id.logout:
				FlurryAgent.logEvent("Logout Clicked");
				try {
					wasBackToDashboard=true;
					// the service may not be bound yet
					if(mBluetoothLeService!=null)
						mBluetoothLeService.disconnect();
					GridViewFragmentNew.positionConnected=-1;
					UVDISharedPreference.setIsUserLogin(false);
					Intent intent = new Intent(Dashboard.this,LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.r_slide_out, R.anim.r_slide_in);
				} catch (Exception e) {
					
				}
				break;
			default:
				break;
		}
	}

	private void moveToAdminpannel()
	{
		Intent intent = new Intent(Dashboard.this,DashBoardAdminTools.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 10 pairs with onActivityResult, which finishes the dashboard when the admin
		// panel returns result code 100.
		startActivityForResult(intent, 10);
		overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
	}

	private void showMydevices()
	{
		// When Bluetooth is off, the system enable prompt appears instead of the device list. The
		// user has to tap My Devices again once Bluetooth is on.
		if (!mBluetoothAdapter.isEnabled()) {
		
			if (!mBluetoothAdapter.isEnabled()) {
			    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		
		}else{
		    Intent intent = new Intent(Dashboard.this,MyDevicesListings.class);
		    intent.putExtra("UserType", UserType);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only the admin panel's code 100 closes the dashboard; every other result, including the
		// Bluetooth prompt's, is ignored.
		if(requestCode==10 && resultCode==100)
		{		
			finish();
		}
	}
	
	/**
	 * Empty override keeps the back key from leaving the dashboard.
	 */
	@Override
	public void onBackPressed() 
	{
	}
	
	private void unbindBleService() 
	{
		if(mServiceConnection!=null)
			unbindService(mServiceConnection);
	}
	
	private void stopBleService() {
		if(mBluetoothLeService!=null)
			mBluetoothLeService.stopSelf();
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
	
	private final ServiceConnection mServiceConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName componentName,IBinder service) 
		{
			// The binder is cast to the service's local binder, so the service must run in this
			// same process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder)service).getService();
			if (!mBluetoothLeService.initialize()) 
			{
				
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) 
		{
			// Cleared when the connection is lost, so the reference is null both before binding
			// completes and after the service goes away.
			mBluetoothLeService=null;
		}
	};
}
