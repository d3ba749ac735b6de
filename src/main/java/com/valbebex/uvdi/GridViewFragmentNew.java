/*
 * The device list comes from a fetch started in onCreateView, and scan hits fill inRangeAddresses.
 * Each source ends in notifyDataSetChanged, and every redraw reads a device's range state from
 * that map. The map joins the two: a device is in range only when a scanned name equals its serial
 * number, and a tap takes the address to connect to from the same map. Scanning starts with the
 * view and stops when the view is destroyed.
 */
package com.valbebex.uvdi;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import bleServices.BluetoothLeService;

import com.valbebex.bean.MutualBean;
import com.valbebex.uvdi.servicecalls.AllDevicesList;
import com.valbebex.uvdi.servicecalls.DevicesListForUser;
import com.valbebex.uvdi.utils.UVDISharedPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The My Devices grid. It shows the user's devices, marks those a BLE scan finds as in range, and
 * opens a tapped device: DeviceOperationNew when it is in range, DisabledDeviceOperation when not.
 */
public class GridViewFragmentNew extends Fragment implements AdapterView.OnItemClickListener {

	private static final String IN_RANGE = "In Range";
	private static final String OUT_OF_RANGE = "Out of Range";

	/**
	 * Grid position of the connected device, -1 for none.
	 */
	public static int positionConnected = -1;

	/**
	 * Swapped whole by populateDeviceList. The adapter reads this field on each call, so it sees
	 * the new list.
	 */
	private ArrayList<MutualBean> deviceBeanList = new ArrayList<MutualBean>();
	// Addresses of the scanned devices, keyed by their name, which is a device's serial number.
	private final HashMap<String, String> inRangeAddresses = new HashMap<String, String>();
	/**
	 * Set in onCreateView. populateDeviceList and the scan callback both call it, so they need the
	 * view to have been made first.
	 */
	private BaseAdapter gridAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.grid_view_fragment, container, false);
		gridAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return deviceBeanList.size();
			}

			@Override
			public Object getItem(int position) {
				return deviceBeanList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled cell is reused, and both texts are set on every call so no stale name
				// or range state is left.
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_item, parent, false);
				}
				((TextView) convertView.findViewById(R.id.device_name)).setText(deviceBeanList.get(position).getName());
				((TextView) convertView.findViewById(R.id.device_range)).setText(rangeState(deviceBeanList.get(position)));
				return convertView;
			}
		};
		GridView deviceGrid = (GridView) view.findViewById(R.id.deviceGrid);
		deviceGrid.setAdapter(gridAdapter);
		deviceGrid.setOnItemClickListener(this);

		// The list arrives in populateDeviceList.
		String userType = getArguments().getString("UserType", UVDISharedPreference.getUserType());
		// A "UserType" argument overrides the stored type. Type "user" fetches its own devices by
		// user id; any other type fetches the full list.
		if (userType.equalsIgnoreCase("user")) {
			new DevicesListForUser().fetchDevicesListForUser(getActivity(), UVDISharedPreference.getUserId());
		} else {
			new AllDevicesList().fetchDevicesList(getActivity());
		}
		// Started before the list arrives. Hits are kept by name, so a device seen early shows as
		// in range once the list comes.
		scanLeDevice(true);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		scanLeDevice(false);
	}

	public void populateDeviceList(ArrayList<MutualBean> deviceBeanList) {
		this.deviceBeanList = deviceBeanList;
		gridAdapter.notifyDataSetChanged();
	}

	private String rangeState(MutualBean device) {
		// For example, a device with serial "X1" reads In Range once a scan result named "X1" has
		// been seen.
		return inRangeAddresses.containsKey(device.getSerial_number()) ? IN_RANGE : OUT_OF_RANGE;
	}

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			String name = result.getDevice().getName();
			// Unnamed devices are skipped, as nothing could match them. Entries are never removed,
			// so a device stays in range after it leaves.
			if (name != null) {
				inRangeAddresses.put(name, result.getDevice().getAddress());
				gridAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Scans for devices that offer the UVDI service, while the grid is shown.
	 */
	private void scanLeDevice(boolean enable) {
		BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) getActivity()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		BluetoothLeScanner scanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
		// With no adapter, or with Bluetooth off, there is no scanner, and neither start nor stop
		// is tried.
		if (scanner == null) {
			return;
		}
		if (enable) {
			ScanFilter filter = new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(BluetoothLeService.UUID_UVDI_READ_SERVICE)).build();
			scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), mScanCallback);
		} else {
			scanner.stopScan(mScanCallback);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MutualBean device = deviceBeanList.get(position);
		// Null means the scan never saw this serial number, which picks the out-of-range branch.
		String address = inRangeAddresses.get(device.getSerial_number());
		if (address != null) {
			((MyDevicesListings) getActivity()).mBluetoothLeService.connect(getActivity(), address);
			// connect only starts the link. The operation screen opens at once with the address,
			// the name and the serial number.
			Bundle mBundle = new Bundle();
			mBundle.putString("deviceOrigName", device.getName());
			mBundle.putString("deviceId", device.getId());
			mBundle.putString("deviceName", device.getSerial_number());
			mBundle.putInt("deviceposition", position);
			mBundle.putString("deviceStatus", IN_RANGE);
			mBundle.putString("deviceConnectedAddress", address);
			DeviceOperationNew deviceOperation = new DeviceOperationNew();
			deviceOperation.setArguments(mBundle);
			// Kept on the back stack, so Back returns here, rebuilds the view, fetches the list
			// again and restarts the scan.
			getFragmentManager().beginTransaction()
					.replace(R.id.my_list_container, deviceOperation, "DeviceOperation")
					.addToBackStack(null).commit();
		} else {
			Intent intent = new Intent(getActivity(), DisabledDeviceOperation.class);
			intent.putExtra("deviceId", device.getId());
			intent.putExtra("deviceName", device.getSerial_number());
			intent.putExtra("deviceStatus", OUT_OF_RANGE);
			startActivity(intent);
		}
	}
}
