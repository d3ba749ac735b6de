/*
 * Binds to BluetoothLeService and registers for its INSERTCOMPLETED broadcast. On the worker
 * thread it then waits for the binder, writes each remaining chunk of
 * UvdiConstant.serviceCommandsList, waits for that write's broadcast before the next one, and ends
 * by reading the reply characteristic. The binder and each write report come from the main thread
 * through a latch and a semaphore. The finally block drops the receiver and the binding on every
 * way out.
 */
package bleServices;

import android.app.IntentService;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.valbebex.uvdi.utils.UvdiConstant;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Started when the app is left with a request half sent: writes the chunks after the one last
 * written, one at a time, and then reads the reply, so that the device gets the whole request.
 */
public class BleIntentService extends IntentService {

	private static final String TAG = "BleIntentService";
	/**
	 * Limit for the bind and for each chunk's report. A failed write broadcasts a timeout instead
	 * of INSERTCOMPLETED, so the loop stops after this wait.
	 */
	private static final long WAIT_SECONDS = 10;

	private BluetoothLeService mBluetoothLeService;
	private final CountDownLatch mBound = new CountDownLatch(1);
	private final Semaphore mWritten = new Semaphore(0);

	public BleIntentService() {
		super("BleIntentService");
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mBound.countDown();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	private final BroadcastReceiver mWriteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mWritten.release();
		}
	};

	@Override
	protected void onHandleIntent(Intent intent) {
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		registerReceiver(mWriteReceiver, new IntentFilter("com.valbebex.uvdi.INSERTCOMPLETED"));
		try {
			// onServiceConnected runs on the main thread while this worker blocks, so
			// mBluetoothLeService is set only past this point.
			if (!mBound.await(WAIT_SECONDS, TimeUnit.SECONDS)) {
				return;
			}
			BluetoothGattService mGattService = mBluetoothLeService.getSupportedGattServices();
			if (mGattService == null) {
				return;
			}
			BluetoothGattCharacteristic mGattCharac = mGattService
					.getCharacteristic(BluetoothLeService.UUID_UVDI_WRITE_MEASUREMENT);
			ArrayList<String> requestArrayList = UvdiConstant.serviceCommandsList;
			// With position 1 and four chunks, indexes 2 and 3 are sent; writeCharacteristic
			// records each new position as it goes.
			for (int i = UvdiConstant.runnningServicePosition + 1; i < requestArrayList.size(); i++) {
				Log.v(TAG, requestArrayList.get(i));
				mGattCharac.setValue(requestArrayList.get(i));
				mBluetoothLeService.writeCharacteristic(mGattCharac);
				if (!mWritten.tryAcquire(WAIT_SECONDS, TimeUnit.SECONDS)) {
					return;
				}
			}
			mBluetoothLeService.readCharacteristic(mGattService
					.getCharacteristic(BluetoothLeService.UUID_UVDI_READ_MEASUREMENT));
		} catch (InterruptedException e) {
			Log.e(TAG, "" + e);
		} finally {
			unregisterReceiver(mWriteReceiver);
			unbindService(mServiceConnection);
		}
	}
}
