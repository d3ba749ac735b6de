package bleServices;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.valbebex.uvdi.MyDevicesListings;
import com.valbebex.uvdi.utils.UvdiConstant;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the GATT connection to one UV device. Requests are written a chunk at a time by the
 * screens; each written chunk is reported with INSERTCOMPLETED. A reply is read on until it is a
 * whole JSON object and then broadcast: as "Writedone" when its transaction id is the request's, as
 * EXCEPTIONHANDLE when the device asks for another transaction id, as NONSEQUENTIAL otherwise.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = "BluetoothLeService";

	public final static UUID UUID_UVDI_READ_SERVICE = UUID.fromString(SampleGattAttributes.UVDI_SERVICE_UUID);
	public final static UUID UUID_UVDI_WRITE_MEASUREMENT = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public final static UUID UUID_UVDI_READ_MEASUREMENT = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

	private final static String ACTION_GATT_CONNECTED = "com.valbebex.uvdi.ACTION_GATT_CONNECTED";
	private final static String ACTION_GATT_DISCONNECTED = "com.valbebex.uvdi.ACTION_GATT_DISCONNECTED";
	private final static String ACTION_DATA_AVAILABLE = "com.valbebex.uvdi.ACTION_DATA_AVAILABLE";
	private final static String ACTION_INSERTCOMPLETED = "com.valbebex.uvdi.INSERTCOMPLETED";
	private final static String ACTION_EXCEPTIONHANDLE = "com.valbebex.uvdi.EXCEPTIONHANDLE";
	private final static String ACTION_NONSEQUENTIAL = "com.valbebex.uvdi.NONSEQUENTIAL";
	private final static String ACTION_TIMEOUT = "com.valbebex.uvdi.TIMEOUTException";

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private String mConnectedAddress;
	/**
	 * The chunk list being written, compared by identity to tell when a new request starts.
	 */
	private ArrayList<String> mRequest;
	private int mChunksWritten;
	private int mRssi;
	/**
	 * Collects the reply across reads. readCharacteristic clears it before a new reply.
	 */
	private final StringBuilder mReply = new StringBuilder();

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Kept so that connect can skip a device that is already linked. Services are
				// discovered before the link is announced.
				mConnectedAddress = gatt.getDevice().getAddress();
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Cleared so that a later connect to the same device opens a new link.
				mConnectedAddress = null;
				broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// A new link has no request waiting for its reply.
				UvdiConstant.checkRead = true;
				broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// The device has part of a request: its reply is still to be read.
				UvdiConstant.checkRead = false;
				broadcastUpdate(new Intent(ACTION_INSERTCOMPLETED));
			} else {
				// A failed write sends no INSERTCOMPLETED, so a waiting BleIntentService runs into
				// its timeout.
				broadcastUpdate(new Intent(ACTION_TIMEOUT));
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(new Intent(ACTION_TIMEOUT));
				return;
			}
			String part = characteristic.getStringValue(0);
			if (part == null || part.isEmpty()) {
				// An empty part ends reading without another read, and what was gathered so far
				// stays in mReply.
				return;
			}
			mReply.append(part);
			JSONObject reply;
			try {
				// The reply counts as whole once the gathered text parses as one JSON object.
				reply = new JSONObject(mReply.toString());
			} catch (JSONException e) {
				// Not whole yet: read on.
				gatt.readCharacteristic(characteristic);
				return;
			}
			UvdiConstant.checkRead = true;
			Intent intent;
			if (reply.has("Expected Transaction ID")) {
				intent = new Intent(ACTION_EXCEPTIONHANDLE);
				intent.putExtra("ExpectedTransactionId", reply.optInt("Expected Transaction ID"));
			} else if (reply.optInt("Transaction ID", -1) != MyDevicesListings.countTrans) {
				intent = new Intent(ACTION_NONSEQUENTIAL);
			} else {
				intent = new Intent(ACTION_DATA_AVAILABLE);
				// Carries the whole gathered text, not just the last part.
				intent.putExtra("Writedone", mReply.toString());
			}
			broadcastUpdate(intent);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// A failed reading keeps the previous value, which is 0 before the first success.
				mRssi = rssi;
			}
		}
	};

	private void broadcastUpdate(Intent intent) {
		// Limits delivery to receivers in this app's own package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * @return whether a Bluetooth adapter is there
	 */
	public boolean initialize() {
		// The adapter is looked up once and kept.
		if (mBluetoothAdapter == null) {
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager != null) {
				mBluetoothAdapter = bluetoothManager.getAdapter();
			}
		}
		return mBluetoothAdapter != null;
	}

	/**
	 * Connects to the device with the given address, dropping an earlier connection. The result is
	 * broadcast as ACTION_GATT_CONNECTED once the device's services are known. A link that is up to
	 * the same device is kept.
	 */
	public boolean connect(Context context, String address) {
		if (!initialize()) {
			return false;
		}
		// Compared ignoring case. When nothing is connected, mConnectedAddress is null and the
		// check is false.
		if (address.equalsIgnoreCase(mConnectedAddress)) {
			return true;
		}
		if (mBluetoothGatt != null) {
			// The old link is closed before a new one is opened, so only one GATT client is held.
			mBluetoothGatt.close();
		}
		// autoConnect false: a direct attempt to connect now.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(context, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * @return the UVDI service of the connected device, or null before its services are known
	 */
	public BluetoothGattService getSupportedGattServices() {
		return mBluetoothGatt == null ? null : mBluetoothGatt.getService(UUID_UVDI_READ_SERVICE);
	}

	public BluetoothGattService getGattServices() {
		return getSupportedGattServices();
	}

	/**
	 * Starts reading a new reply.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null) {
			mReply.setLength(0);
			mBluetoothGatt.readCharacteristic(characteristic);
		}
	}

	/**
	 * Writes the next chunk of the request in UvdiConstant.serviceCommandsList and keeps its
	 * position there. Each request has a chunk list of its own, so its chunks are counted from the
	 * first one written.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null) {
			// Identity, not contents: a new list object restarts the count at 0 even if it holds
			// the same chunks.
			if (mRequest != UvdiConstant.serviceCommandsList) {
				mRequest = UvdiConstant.serviceCommandsList;
				mChunksWritten = 0;
			}
			// Set before the write is sent. After three writes of one list,
			// runnningServicePosition is 2.
			UvdiConstant.runnningServicePosition = mChunksWritten++;
			mBluetoothGatt.writeCharacteristic(characteristic);
		}
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		}
	}

	/**
	 * Asks the device for its signal strength; getRssiValue gives it once it has come.
	 */
	public void readRssiValue() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.readRemoteRssi();
		}
	}

	public int getRssiValue() {
		return mRssi;
	}
}
