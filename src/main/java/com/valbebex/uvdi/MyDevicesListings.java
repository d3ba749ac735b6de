/*
 * Lists the current user's Bluetooth devices. onCreate binds to BluetoothLeService through the
 * application context and checks for a Bluetooth adapter. When the service connects, its instance
 * is stored and a GridViewFragmentNew, carrying the launching intent's "UserType" extra, is placed
 * in my_list_container. If Bluetooth is off, the system enable dialog is shown, and
 * onActivityResult installs the same fragment on success or asks again otherwise. Logout and the
 * final back press disconnect the service, and a Flurry session runs from onStart to onStop.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bleServices.BluetoothLeService;
import bleServices.SampleGattAttributes;
import bleServices.UVDIBleService;

import com.valbebex.interfaces.IServiceConnection;
import com.valbebex.uvdi.utils.InfoPopup;
import com.valbebex.uvdi.utils.UVDISharedPreference;
import com.flurry.android.FlurryAgent;

import java.util.UUID;

public class MyDevicesListings extends Activity implements View.OnClickListener,
		IServiceConnection {

	private TextView tvheading;
	private ImageView infoBttn;
	private Context mContext;
	public static int countTrans = 0;

	public BluetoothAdapter mBluetoothAdapter;
	public BluetoothLeService mBluetoothLeService;

	private static final int REQUEST_ENABLE_BT = 1;
	GridViewFragmentNew mViewFragment;
	/**
	 * A one-element UUID array holding SampleGattAttributes.UVDI_SERVICE_UUID.
	 */
	UUID[] uuids = { UUID.fromString(SampleGattAttributes.UVDI_SERVICE_UUID) };
	/**
	 * Becomes true in onServiceConnected and false in onServiceDisconnected.
	 */
	private boolean isBound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_listing_fragment);
		mContext = this;
		// The bind goes through the application context, so onDestroy must unbind through that
		// same context, not through the activity.
		if (mBluetoothLeService == null) {
			final Intent intent = new Intent(mContext.getApplicationContext(),
					BluetoothLeService.class);
			getApplicationContext().bindService(intent, mServiceConnection,
					BIND_AUTO_CREATE);
		}
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// A null adapter means the device has no Bluetooth, so the activity finishes before
		// IniTialize wires any views.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "BLE Not supported", Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			IniTialize();
			// The enable request comes back to onActivityResult with REQUEST_ENABLE_BT.
			if (!mBluetoothAdapter.isEnabled()
					&& !mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				this.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK for this request, including a refusal, launches the enable
		// dialog again, so the screen keeps asking until Bluetooth is on. Both this path and
		// onServiceConnected use replace with the same tag, so the container holds one grid
		// fragment whichever path runs last.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
			mViewFragment = new GridViewFragmentNew();
			Bundle mBundle = new Bundle();
			mBundle.putString("UserType",
					getIntent().getStringExtra("UserType"));
			mViewFragment.setArguments(mBundle);
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.my_list_container, mViewFragment,
							"GridViewFragment").commit();
		} else {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			this.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This stops UVDIBleService, which is a different class from the BluetoothLeService bound
		// in onCreate; that binding is released here.
		stopService(new Intent(this, UVDIBleService.class));
		// This releases the binding made in onCreate, using the same application context.
		getApplicationContext().unbindService(mServiceConnection);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Binding to bluetooth Service
	 */
	public ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			isBound = true;
			// The LocalBinder cast only works for this in-process service, which returns its own
			// instance.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();

			// The grid fragment is created here only once the service reference is set.
			mViewFragment = new GridViewFragmentNew();
			Bundle mBundle = new Bundle();
			mBundle.putString("UserType",
					getIntent().getStringExtra("UserType"));
			mViewFragment.setArguments(mBundle);
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.my_list_container, mViewFragment,
							"GridViewFragment").commit();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			isBound = false;
		}
	};

	private void IniTialize() {
		infoBttn = (ImageView) findViewById(R.id.infoBttn);
		infoBttn.setOnClickListener(this);
		tvheading = (TextView) findViewById(R.id.tvheading);
		tvheading.setText("My Devices");

	}

	@Override
	protected void onStart() {
		super.onStart();

		// This opens the analytics session that onStop closes.
		FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Logout drops any BLE connection and resets GridViewFragmentNew.positionConnected to -1.
		// It also clears the login flag, so SplashScreen routes the next launch to LoginActivity.
		case R.id.logout:
			FlurryAgent.logEvent("Logout Button Clicked");
			if (mBluetoothLeService != null) {
				mBluetoothLeService.disconnect();
			}
			GridViewFragmentNew.positionConnected = -1;
			UVDISharedPreference.setIsUserLogin(false);
			Intent intent = new Intent(mContext, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.r_slide_out, R.anim.r_slide_in);

			break;

		case R.id.infoBttn:
			new InfoPopup().showInfoPopup(mContext);
			FlurryAgent.logEvent("Info Button Clicked");
			break;

		}
	}

	@Override
	public void onBackPressed() {
		// With no fragment back stack, back sets Dashboard.wasBackToDashboard, disconnects BLE and
		// closes the activity. Otherwise it only pops the last fragment transaction.
		int count = getFragmentManager().getBackStackEntryCount();

		if (count == 0) {
			Dashboard.wasBackToDashboard = true;
			if (mBluetoothLeService != null) {
				mBluetoothLeService.disconnect();
			}
			finish();
			super.onBackPressed();
		} else {
			getFragmentManager().popBackStack();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(mContext);
	}

	@Override
	public void setBleService(BluetoothLeService bleService) {
		mBluetoothLeService = bleService;

	}

}
