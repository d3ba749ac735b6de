// Stand-in for the UV disinfection device, which can't be had here. It lives on Robolectric's
// Bluetooth shadows (test classpath only): it answers scans for the UVDI service, accepts the GATT
// connection, reassembles the request chunks, checks the transaction id and answers each command
// from a cycle that runs on Robolectric's clock. Every GATT callback reaches the app after a short
// delay, as a real link's would, in the order the operations were made.
package com.valbebex.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import bleServices.BluetoothLeService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

public class UvDeviceStub {
	private static final long LATENCY_MS = 50;
	private static final long COUNTDOWN_MS = 30000;
	private static final int READ_SIZE = 20;

	private final String address;
	private final String name;
	private final int cycleSeconds;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothGattService service = new BluetoothGattService(
			BluetoothLeService.UUID_UVDI_READ_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic readCharacteristic = new BluetoothGattCharacteristic(
			BluetoothLeService.UUID_UVDI_READ_MEASUREMENT,
			BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
			BluetoothGattCharacteristic.PERMISSION_READ);
	private final ScanResult scanResult;
	private BluetoothGatt gatt;
	private boolean inRange;

	private final StringBuilder request = new StringBuilder();
	private final List<String> requests = new ArrayList<String>();
	private String reply = "";
	private int replyOffset;
	private int expectedId = -1;

	private long startedAt = -1;
	private boolean interrupted;
	private long stoppedAt;
	private String lastCycleLog = "";

	public UvDeviceStub(String address, String name, int cycleSeconds) {
		this.address = address;
		this.name = name;
		this.cycleSeconds = cycleSeconds;
		BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(
				BluetoothLeService.UUID_UVDI_WRITE_MEASUREMENT,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		readCharacteristic.setValue(new byte[0]);
		service.addCharacteristic(readCharacteristic);
		service.addCharacteristic(writeCharacteristic);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
		scanResult = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50,
				SystemClock.elapsedRealtimeNanos());
	}

	/** Advertises again: scans find the device and connections to it succeed. */
	public void bringInRange() {
		inRange = true;
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(scanResult);
	}

	/** Goes out of range: the link drops and scans no longer find the device. */
	public void takeOutOfRange() {
		inRange = false;
		Set<ScanResult> results = ReflectionHelpers.getField(shadowOf(adapter.getBluetoothLeScanner()), "scanResults");
		results.remove(scanResult);
		if (gatt != null) {
			shadowOf(gatt).notifyDisconnection(address);
		}
	}

	/** The whole requests received so far, in order. */
	public List<String> requests() {
		return requests;
	}

	/** Whether a request has started to arrive and is not whole yet. */
	public boolean isRequestPartial() {
		return request.length() > 0;
	}

	private byte[] advertisement() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {2, ScanRecord.DATA_TYPE_FLAGS, 0x06}, 0, 3);
		UUID uuid = BluetoothLeService.UUID_UVDI_READ_SERVICE;
		ByteBuffer uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		uuidBytes.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
		out.write(17);
		out.write(ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE);
		out.write(uuidBytes.array(), 0, 16);
		byte[] nameBytes = name.getBytes();
		out.write(nameBytes.length + 1);
		out.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE);
		out.write(nameBytes, 0, nameBytes.length);
		return out.toByteArray();
	}

	private void onNewGattConnection(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
		shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback()));
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(readCharacteristic);
		shadowGatt.setRssi(-50);
		expectedId = -1;
		if (inRange) {
			handler.postDelayed(() -> {
				if (inRange && gatt == newGatt) {
					shadowGatt.notifyConnection(address);
				}
			}, LATENCY_MS);
		}
	}

	/** The link between the app's GATT callback and this device. */
	private class Link extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Link(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState != BluetoothProfile.STATE_CONNECTED || inRange) {
				app.onConnectionStateChange(g, status, newState);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			handler.postDelayed(() -> app.onServicesDiscovered(g, status), LATENCY_MS);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			if (!inRange) {
				return;
			}
			String chunk = c.getStringValue(0);
			receive(chunk);
			handler.postDelayed(() -> {
				c.setValue(chunk);
				app.onCharacteristicWrite(g, c, status);
			}, LATENCY_MS);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
			if (!inRange) {
				return;
			}
			int end = Math.min(replyOffset + READ_SIZE, reply.length());
			String part = reply.substring(replyOffset, end);
			replyOffset = end;
			handler.postDelayed(() -> {
				c.setValue(part);
				app.onCharacteristicRead(g, c, c.getValue(), status);
			}, LATENCY_MS);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			handler.postDelayed(() -> app.onReadRemoteRssi(g, rssi, status), LATENCY_MS);
		}
	}

	private void receive(String chunk) {
		if (chunk.startsWith("{")) {
			request.setLength(0);
		}
		request.append(chunk);
		JSONObject json;
		try {
			json = new JSONObject(request.toString());
		} catch (JSONException notWholeYet) {
			return;
		}
		requests.add(request.toString());
		request.setLength(0);
		int id = json.optInt("Transaction ID");
		JSONObject answer = new JSONObject();
		try {
			answer.put("Transaction ID", id);
			if (expectedId >= 0 && id != expectedId) {
				answer.put("Expected Transaction ID", expectedId);
			} else {
				expectedId = id + 1;
				answer(json.optString("Command"), answer);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		reply = answer.toString();
		replyOffset = 0;
	}

	private void answer(String command, JSONObject answer) throws JSONException {
		long now = SystemClock.uptimeMillis();
		long cycleMs = cycleSeconds * 1000L;
		long elapsed = startedAt < 0 ? -1 : (interrupted ? stoppedAt : now) - startedAt;
		boolean complete = elapsed >= COUNTDOWN_MS + cycleMs;
		boolean counting = !interrupted && elapsed >= 0 && elapsed < COUNTDOWN_MS;
		switch (command) {
			case "Cycle Default Time":
				answer.put("Data", String.valueOf(cycleSeconds));
				break;
			case "Cycle Status":
				answer.put("Data", "");
				// The lamps run only after the countdown: until then the device is idle.
				answer.put("Status", startedAt < 0 || counting ? "Idle"
						: interrupted ? "Interrupted" : complete ? "Complete" : "Running");
				break;
			case "Countdown Timer":
				answer.put("Data", String.valueOf(counting ? (COUNTDOWN_MS - elapsed) / 1000 : 30));
				break;
			case "Cycle Time Timer":
				boolean running = !interrupted && elapsed >= COUNTDOWN_MS && !complete;
				answer.put("Data", String.valueOf(running ? (elapsed - COUNTDOWN_MS) / 1000 : 0));
				break;
			case "Reset":
				startedAt = -1;
				interrupted = false;
				break;
			case "Start Cycle":
				startedAt = now;
				interrupted = false;
				break;
			case "Stop Cycle":
				if (startedAt >= 0 && !interrupted && !complete) {
					interrupted = true;
					stoppedAt = now;
				}
				break;
			case "Cycle Data":
				if (startedAt >= 0 && (interrupted || complete)) {
					long runSeconds = Math.max(0, Math.min(elapsed - COUNTDOWN_MS, cycleMs)) / 1000;
					lastCycleLog = name + "," + runSeconds + "," + cycleSeconds + ","
							+ (interrupted ? "Interrupted" : "Complete");
				}
				answer.put("Data", "Serial Number,Run Time,Cycle Time,Status\r\n" + lastCycleLog);
				break;
			default:
				answer.put("Error", "Unknown command");
		}
	}
}
