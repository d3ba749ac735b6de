/*
 * Started service that binds BluetoothLeService and runs a command-and-reply exchange with the
 * device over BLE. writeCharater wraps a command in JSON with the next transaction id, cuts it
 * into 16-character chunks and writes the first chunk. Each INSERTCOMPLETED broadcast writes the
 * next chunk, and after the last one the read characteristic is read. Each "Writedone" broadcast
 * carries the device's JSON reply, from which onReceive picks and writes the next command, so the
 * exchange continues as long as replies arrive. Chunk lists, positions and the transaction counter
 * are static fields shared with UvdiConstant, MyDevicesListings and DeviceOperationNew.
 */
package bleServices;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.valbebex.uvdi.DeviceOperationNew;
import com.valbebex.uvdi.MyDevicesListings;
import com.valbebex.uvdi.utils.UVDISharedPreference;
import com.valbebex.uvdi.utils.UvdiConstant;
import com.valbebex.uvdi.utils.UvdiUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UVDIBleService extends Service{
	
	private static final String TAG = "UVDIService";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Formats milliseconds as "MM:SS" from minutes within the hour and seconds within the minute,
	 * so hours are dropped. For example, 3,725,000 ms is 62 min 5 s, giving 62-60=2 and
	 * 3725-3720=5, i.e. "02:05".
	 */
	private String convertToMinutes(long miliSciond)
	{
		
		return String.format("%02d:%02d", 

			    TimeUnit.MILLISECONDS.toMinutes(miliSciond) - 
			    TimeUnit.HOURS.toMinutes(
			        TimeUnit.MILLISECONDS.toHours(miliSciond)),
			        
			    TimeUnit.MILLISECONDS.toSeconds(miliSciond) - 
			    TimeUnit.MINUTES.toSeconds(
			        TimeUnit.MILLISECONDS.toMinutes(miliSciond))
			);
	}
	
	public  static ArrayList<String> listRunningCommand ;

	/**
	 * Called once every chunk of a request has been written; a null service skips the read.
	 */
	private void readBleCharacter(BluetoothGattService mGattService)
	{
		Log.v(TAG, "readBleCharacter");
		if (mGattService != null) {
			BluetoothGattCharacteristic mGattCharac = mGattService.getCharacteristic(BluetoothLeService.UUID_UVDI_READ_MEASUREMENT);
			mBluetoothLeService.readCharacteristic(mGattCharac);
		} 
		
	}
	
	BluetoothLeService mBluetoothLeService;
	/**
	 * Command the reply state machine is currently on. An empty string means none, and then
	 * EXCEPTIONHANDLE and Writedone broadcasts write nothing.
	 */
	private String commandStr = "";
	
	/**
	 * Kept so onServiceConnected, which runs later, can read its "commandStr" extra. A
	 * START_STICKY restart passes null, and then no command is sent on connect.
	 */
	Intent mIntent =null;
	
	private boolean checkstatus=false;
	private boolean checkStop=false;
	private boolean checkCOuntdown=false;
	/**
	 * Set when the cycle timer reports "0", or when a stop is sent while the cycle timer was
	 * running. The next Complete or Interrupted status clears it and asks for cycle data once.
	 */
	private boolean cycleDataCheck=false;
	
	
	
	public static int positionList;
	/**
	 * Index of the next chunk of requestArrayList to write. It is reset to 0 once all chunks are
	 * out and is saved to UvdiConstant.runnningcommandPosition on destroy.
	 */
	private int countCompletedVal  =0;
	private ArrayList<String> requestArrayList;
	private int requestarraySize;
	
	private int counter =1;
	
	private String lastCycleTime="",cycleDefaultTime="",lastCountdownTime="";
	private long cycleDefaultTimeMillis=0;
	
	/**
	 * The receiver and the binding are both set up in onStartCommand, so this depends on that
	 * having run. unregisterReceiver throws IllegalArgumentException for a receiver that was never
	 * registered.
	 */
	@Override
	public void onDestroy() {
		UvdiConstant.runnningcommandPosition=countCompletedVal;
		unregisterReceiver(mBroadcastReceiver);
		unbindService(mServiceConnection);
		
		
		
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			Log.v(TAG, action);

			// A chunk write finished. Example with the index at 0: a 40-character request gives 3
			// chunks, and writeCharater sends chunk 0, leaving the index at 1. The next two
			// broadcasts send chunks 1 and 2, and the third finds 3 >= 3, resets the index and
			// reads the reply.
			if ("com.valbebex.uvdi.INSERTCOMPLETED".equals(action)) {
					
				
				if(requestArrayList!=null  && requestArrayList.size()>0)
				{
					if(countCompletedVal>=requestArrayList.size())
					{
						countCompletedVal=0;
						if(mBluetoothLeService!=null)
						{	
							readBleCharacter(mBluetoothLeService.getGattServices());
						}
					}else
					{
						Log.v("Command", requestArrayList.get(countCompletedVal));
						BluetoothGattCharacteristic mGattCharac = mBluetoothLeService.getSupportedGattServices().getCharacteristic(BluetoothLeService.UUID_UVDI_WRITE_MEASUREMENT);
						mGattCharac.setValue(requestArrayList.get(countCompletedVal));
						// Incremented before the write so the index already names the following
						// chunk when the next completion broadcast arrives.
						countCompletedVal++;
						mBluetoothLeService.writeCharacteristic(mGattCharac);
					}
					
					
					
				}
				else
				{
					// With no request of its own, the service resumes the shared list.
					// runnningServicePosition is the last chunk already written, so sending starts
					// one past it.
					countCompletedVal=UvdiConstant.runnningServicePosition;
					requestArrayList=UvdiConstant.serviceCommandsList;
					countCompletedVal++;
					if(countCompletedVal>=requestArrayList.size())
					{
						countCompletedVal=0;
						readBleCharacter(mBluetoothLeService.getGattServices());
						
					}else
					{
						Log.v("Command", requestArrayList.get(countCompletedVal));
						BluetoothGattCharacteristic mGattCharac = mBluetoothLeService.getSupportedGattServices().getCharacteristic(BluetoothLeService.UUID_UVDI_WRITE_MEASUREMENT);
						mGattCharac.setValue(requestArrayList.get(countCompletedVal));
						countCompletedVal++;
						mBluetoothLeService.writeCharacteristic(mGattCharac);
					}
				}
				
				
			} else if ("com.valbebex.uvdi.EXCEPTIONHANDLE".equals(action)) {

				// writeCharater increments the counter before building the request, so
				// decrementing here makes the resent command carry the id the device expects:
				// expected 7 sets 6, and the resend uses 7.
				MyDevicesListings.countTrans = intent.getIntExtra("ExpectedTransactionId", 0);
				MyDevicesListings.countTrans--;

				if (!commandStr.equalsIgnoreCase("")) {
					writeCharater(mBluetoothLeService
							.getSupportedGattServices(), commandStr);
				}
				
				
				
			} else if (intent.hasExtra("Writedone")) {
				
				// Any exception in the parsing below, including a non-numeric Data value, is
				// logged and leaves commandStr unchanged. The dispatch after the try then resends
				// the same command.
				if(!commandStr.equalsIgnoreCase("") && !intent.getStringExtra("Writedone").equalsIgnoreCase(""))
				{
					try{
						JSONObject mJsonObject = new JSONObject(intent.getStringExtra("Writedone"));
						if(mJsonObject.has("Data")){
							String data = mJsonObject.getString("Data");
							// Default-time reply: Data is seconds, so "120" stores 120000 ms and
							// moves on to a status query. An empty value keeps the same command,
							// which is sent again.
							if(commandStr.equalsIgnoreCase(UvdiConstant.commandCycleDefaultTimestr))
							{
								UvdiUtils.dismissDialog();
								cycleDefaultTime = data;
								if(!cycleDefaultTime.equalsIgnoreCase(""))
								{
								convertToMinutes(Integer.parseInt(cycleDefaultTime)*1000);
								cycleDefaultTimeMillis=Integer.parseInt(cycleDefaultTime)*1000;
								commandStr=UvdiConstant.commandCycleStatustr;
								}
							}else if(commandStr.equalsIgnoreCase(UvdiConstant.commandCycleStatustr))
							{
								// Status picks the next poll. A status not matched below, or
								// Interrupted when the last running command was not the cycle
								// timer, leaves the status query in place so it is repeated.
								String status =mJsonObject.getString("Status");
								if(status.equalsIgnoreCase("Complete"))
								{
									if(cycleDataCheck)
									{
										cycleDataCheck=false;
										commandStr=UvdiConstant.commandCycleDatastr;
									}else
									{
										commandStr=UvdiConstant.commandCountdownTimerstr;
									}
									
								}else if(status.equalsIgnoreCase("Interrupted"))
								{
									if(UvdiConstant.RunningCommandStr.equalsIgnoreCase(UvdiConstant.commandCycleTimeTimerstr))
									{
										if(cycleDataCheck)
										{
											cycleDataCheck=false;
											commandStr=UvdiConstant.commandCycleDatastr;
										}else
										{
											commandStr=UvdiConstant.commandCycleDefaultTimestr;
										}

									}

									
								}
								else if(status.equalsIgnoreCase("Idle"))
								{
									commandStr=UvdiConstant.commandCountdownTimerstr;
								}else if(status.equalsIgnoreCase("Running"))
								{
									commandStr=UvdiConstant.commandCycleTimeTimerstr;
								}
							}else if(commandStr.equalsIgnoreCase(UvdiConstant.commandCycleDatastr))
							{
								UvdiUtils.dismissDialog();
								commandStr=UvdiConstant.commandCycleDefaultTimestr;
							}else if(commandStr.equalsIgnoreCase(UvdiConstant.commandCountdownTimerstr))
							{
								if(data.equalsIgnoreCase("30"))
								{
									commandStr=UvdiConstant.commandCycleDefaultTimestr;
								}else if(data.equalsIgnoreCase("1"))
								{
									commandStr=UvdiConstant.commandCycleTimeTimerstr;
								}
								else
								{
									commandStr=UvdiConstant.commandCountdownTimerstr;
									
									String time = convertToMinutes(Integer.parseInt(data)*1000);
									long timecountDown =Integer.parseInt(data)*1000;
									UVDISharedPreference.setCurrentCountdownTimer(""+timecountDown);
									String[] parts = time.split(":");
									lastCountdownTime=data;
									
								}
								
							}else if(commandStr.equalsIgnoreCase(UvdiConstant.commandCycleTimeTimerstr))
							{
								// "0" from the cycle timer means the cycle has ended: check status
								// and fetch cycle data next. A service started mid-cycle has not read
								// the default time yet, so it reads that first.
								if(!data.equalsIgnoreCase("0") && cycleDefaultTime.equalsIgnoreCase(""))
								{
									commandStr=UvdiConstant.commandCycleDefaultTimestr;
								}else if(!data.equalsIgnoreCase("0"))
								{
								UvdiConstant.RunningCommandStr=commandStr;
								commandStr=UvdiConstant.commandCycleTimeTimerstr;
								
								long dataTime=Integer.parseInt(data)*1000;
								// cycleDefaultTime is non-empty here, because the first branch
								// handles the empty case. Example: default "120" and Data "45"
								// store 120000-45000=75000 ms, which formats as "01:15".
								cycleDefaultTimeMillis=Integer.parseInt(cycleDefaultTime)*1000;
								
								String time = convertToMinutes(cycleDefaultTimeMillis-dataTime);
								
								long longTime=cycleDefaultTimeMillis-dataTime;
								UVDISharedPreference.setCurrentCycleTimeTimer(""+longTime);
								
								String[] parts = time.split(":");
								lastCycleTime=data;
								}else
								{
									cycleDataCheck=true;
									commandStr=UvdiConstant.commandCycleStatustr;
								}
							}
						}
						else
						{
							// Replies without Data acknowledge a command: reset leads to start
							// cycle, start cycle to the countdown poll, and stop to the
							// default-time query. Any other command is resent unchanged.
							if(commandStr.equalsIgnoreCase(UvdiConstant.commandResetstr))
							{
								commandStr=UvdiConstant.commandStartCyclestr;
							}else if(commandStr.equalsIgnoreCase(UvdiConstant.commandStartCyclestr))
							{
								commandStr=UvdiConstant.commandCountdownTimerstr;
							}else if(commandStr.equalsIgnoreCase(UvdiConstant.commandStopCyclestr))
							{
								commandStr=UvdiConstant.commandCycleDefaultTimestr;
							}
						}
					}catch (Exception e) {
						Log.e("DeviceNew", ""+e);
					}
				
				
				// Each command reached above is written at once, except cycle data, which waits 5
				// s. A command not listed here ends the exchange, since nothing is written.
				DeviceOperationNew.runningServiceCommand=commandStr;
				if(commandStr.equalsIgnoreCase(UvdiConstant.commandCycleStatustr))
				{
					
					writeCharater(mBluetoothLeService.getSupportedGattServices(), commandStr);
				}else if(commandStr.equalsIgnoreCase(UvdiConstant.commandCountdownTimerstr))
				{
				
					writeCharater(mBluetoothLeService.getSupportedGattServices(), commandStr);
				}else if(commandStr.equalsIgnoreCase(UvdiConstant.commandCycleTimeTimerstr))
				{
					writeCharater(mBluetoothLeService.getSupportedGattServices(), commandStr);
				}else if(commandStr.equalsIgnoreCase(UvdiConstant.commandCycleDefaultTimestr))
				{
					writeCharater(mBluetoothLeService.getSupportedGattServices(), commandStr);
				}else if(commandStr.equalsIgnoreCase(UvdiConstant.commandResetstr))
				{
					writeCharater(mBluetoothLeService.getSupportedGattServices(), commandStr);
				}else if(commandStr.equalsIgnoreCase(UvdiConstant.commandStartCyclestr))
				{
					writeCharater(mBluetoothLeService.getSupportedGattServices(), commandStr);
				}else if(commandStr.equalsIgnoreCase(UvdiConstant.commandStopCyclestr))
				{
					if(UvdiConstant.RunningCommandStr.equalsIgnoreCase(UvdiConstant.commandCycleTimeTimerstr))
					{
						cycleDataCheck=true;
					}
					writeCharater(mBluetoothLeService.getSupportedGattServices(), commandStr);
				}else if(commandStr.equalsIgnoreCase(UvdiConstant.commandCycleDatastr))
				{
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							writeCharater(mBluetoothLeService.getSupportedGattServices(), commandStr);
					}},5000);
					
				}
				}
			}else
			{
				Log.v(TAG, "else");
			}

		}
	};
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		Log.v(TAG, "onCreate");
		
	}
	
	/**
	 * Each call recreates listRunningCommand, registers the receiver, keeps the intent and binds
	 * BluetoothLeService. The first command is sent from onServiceConnected, 2 s after the
	 * connection.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		Log.v(TAG, "onStartCommand");
		listRunningCommand =new ArrayList<String>();
		registerReceiver(mBroadcastReceiver, DeviceOperationNew.makeGattUpdateIntentFilter());
		mIntent=intent;
		Intent gattServiceIntent = new Intent(this,
				BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
		
		return START_STICKY;
	}
	
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			Log.v(TAG, "onServiceConnected");
			if (mIntent != null) {
				Log.v(TAG, "mIntent");

				commandStr = mIntent.getStringExtra("commandStr");
				

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						
						// When checkRead is false, sending resumes after runnningServicePosition
						// in the shared chunk list, as in the receiver's fallback. Otherwise the
						// command from the start intent is written.
						if(!UvdiConstant.checkRead)
						{
							Log.v("BLEIntent", ""+UvdiConstant.runnningServicePosition);
							Log.v("BLEIntent", ""+UvdiConstant.serviceCommandsList.get(UvdiConstant.runnningServicePosition));
							countCompletedVal=UvdiConstant.runnningServicePosition;
							requestArrayList=UvdiConstant.serviceCommandsList;
							countCompletedVal++;
							if(countCompletedVal>=requestArrayList.size())
							{
								countCompletedVal=0;
								readBleCharacter(mBluetoothLeService.getGattServices());
							}else
							{
								Log.v("Command", requestArrayList.get(countCompletedVal));
								BluetoothGattCharacteristic mGattCharac = mBluetoothLeService.getSupportedGattServices().getCharacteristic(BluetoothLeService.UUID_UVDI_WRITE_MEASUREMENT);
								mGattCharac.setValue(requestArrayList.get(countCompletedVal));
								countCompletedVal++;
								mBluetoothLeService.writeCharacteristic(mGattCharac);
							}
							
							
						}else
						{
							writeCharater(mBluetoothLeService.getSupportedGattServices(), commandStr);
						}
						
					}
				}, 2000);

				
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.v(TAG, "Device disconnected.");
			mBluetoothLeService = null;
		}

			
	};
	
	 private void writeCharater(BluetoothGattService mGattService,String transactionCommand ) 
	 {
		 
		 Log.v(TAG, "writeCharater");
			if (mGattService != null) {
				BluetoothGattCharacteristic mGattCharac = mGattService.getCharacteristic(BluetoothLeService.UUID_UVDI_WRITE_MEASUREMENT);
				MyDevicesListings.countTrans++;
				// Example: with countTrans at 4 and command "X", the request is {"Transaction ID":
				// 5,"Command": "X"}.
				String request = "{\"Transaction ID\": " +  MyDevicesListings.countTrans + ",\"Command\": \"" + transactionCommand + "\"}";
				Log.v("Request", request);
				// Split the request into 16-character chunks for the BLE write characteristic
				requestArrayList = new ArrayList<String>();
					
					// A 40-character request yields chunks at i = 0, 16 and 32, of lengths 16, 16
					// and 8.
					for(int i=0;i<request.length(); i=i+16)
					{
					 Log.v("Request"+i,request);
					 requestArrayList.add(request.substring(i, Math.min((i+16), request.length())));
					 
				}
							   // The old shared list is emptied, then both static lists point at
							   // the new chunks. This lets the receiver fallback and a later
							   // service start resume from this request.
							   UvdiConstant.serviceCommandsList.clear();
							   UvdiConstant.runningCommandList=requestArrayList;
							   UvdiConstant.serviceCommandsList=requestArrayList;
				               requestarraySize=requestArrayList.size();

				               // Counts chunk 0 as sent, so INSERTCOMPLETED writes chunk 1 next
				               // when the index was 0 beforehand.
				               countCompletedVal++;
				               positionList=countCompletedVal;
				               
								// Only the first chunk is written here; the rest follow from
								// INSERTCOMPLETED broadcasts. A null service writes nothing and
								// leaves the transaction counter unchanged.
								mGattCharac.setValue(requestArrayList.get(0)); 
								Log.v("requestArrayList", "setValue"); 
								mBluetoothLeService.writeCharacteristic(mGattCharac);
						
				
			}

		}
	 
	 


}
