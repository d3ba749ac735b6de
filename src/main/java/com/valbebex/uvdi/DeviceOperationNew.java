/*
 * Runs the operation screen for one Bluetooth LE device and turns the device's replies into timer
 * text, button states and colours. writeCharater wraps a command in a numbered JSON request,
 * splits it into 16-character pieces and writes the first. The receiver writes each next piece on
 * INSERTCOMPLETED and then reads the reply. Each Writedone reply is parsed according to
 * commandStr, which is then set to the follow-up command, so the replies form a polling loop.
 * While the device is out of range, scans repeat every 3 s and localCountdownRunnable ticks the
 * saved timers down. Background services take over pending pieces when the screen turns off or the
 * fragment stops.
 */
package com.valbebex.uvdi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bleServices.BleIntentService;
import bleServices.BluetoothLeService;
import bleServices.UVDIBleService;
import bleServices.UploadCsvIntentService;

import com.valbebex.interfaces.IServiceConnection;
import com.valbebex.uvdi.servicecalls.Upload_Fetch_Data_Sync;
import com.valbebex.uvdi.utils.AppController;
import com.valbebex.uvdi.utils.InfoPopup;
import com.valbebex.uvdi.utils.UVDISharedPreference;
import com.valbebex.uvdi.utils.UvdiConstant;
import com.valbebex.uvdi.utils.UvdiUtils;
import com.flurry.android.FlurryAgent;
import com.kyleduo.switchbutton.SwitchButton;
import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DeviceOperationNew extends Fragment implements OnClickListener {


    private LinearLayout timer_layout;
    private RelativeLayout device_status_layout;
    private TextView device_status, tvheading;
    private ImageView device_icon, infoBttn;
    private boolean mConnected;
    private View viewObj;
    private LinearLayout run_cycle;
    private Context mContext;
    private Handler handleScan, handleCycleStatus, handlerRangeDetector;

    /**
     * Number of 16-character pieces in the current request, set by writeCharater. INSERTCOMPLETED
     * compares countCompletedVal against it to choose between writing another piece and reading
     * the reply.
     */
    private int requestarraySize;
    private RelativeLayout rl_sync_time;
    private TextView rssi_txt;
    private TextView timer_text_1, timer_text_2, timer_text_3, timer_text_4,
            timer_text_5;

    private BluetoothLeService mBluetoothLeService;
    private AppController mAppInstance;
    /**
     * The command last sent, or the one to send next. A Writedone reply is parsed by comparing
     * this value against the command constants, and the value is then overwritten with the
     * follow-up command. While it is empty, Writedone replies are ignored and EXCEPTIONHANDLE
     * resends nothing.
     */
    private String commandStr = "";
    /**
     * Seconds value from the last countdown reply that was neither 30 nor 1; only written in the
     * shown code.
     */
    private String lastCountdownTime = "0";
    private String lastCycleTime = "";
    private String cycledataresp = "";
    /**
     * Command the offline countdown last ticked for. Once it is non-empty, each
     * localCountdownRunnable run copies it back into commandStr, so the offline timer keeps its
     * mode even if commandStr was changed in between.
     */
    private String lastDummyCommand = "";
    /**
     * cycleDefaultTimeMillis is the full cycle length reported by the device, in ms.
     * cycleTimeTimerLong is the remaining time shown after the previous cycle-timer reply and is
     * used to notice a timer that stops moving.
     */
    private long cycleDefaultTimeMillis = 0L, cycleTimeTimerLong = 0L;
    /**
     * Set when a countdown reply reaches 1, so that the first cycle-timer request after it is
     * written 1 s late. The delayed runnable clears it.
     */
    private boolean countdownEnds = false;

    private ArrayList<String> requestArrayList;
    private IServiceConnection mIServiceConnection;
    /**
     * Set when the device disconnects and cleared again when it reconnects.
     */
    private boolean checkPairPin = false;
    /**
     * True while a countdown is part-way through. localCountdownRunnable ticks the countdown only
     * while this is set, and a countdown reply of 30 or 1 clears it.
     */
    private boolean checkDummy = false;
    private boolean firstCheck = false;
    /**
     * Set in onStop while the screen is on. The next onResume then sends one status request, as
     * long as UvdiConstant.checkRead is true.
     */
    private boolean checkHomePressed = false;
    /**
     * While false, updateSignals shows the grey icon whatever the RSSI. It is cleared on
     * disconnect and when Bluetooth turns on, and set again on connect.
     */
    private boolean checkiconscan = true;
    /**
     * Set once a cycle is seen running, started or finished by the timer. A later Complete status
     * then plays the alert and asks for cycle data instead of returning to countdown polling.
     */
    private boolean cycleDataCheck = false;
    /**
     * Set by a tap on the sync area, which switches commandStr to cycle data while another request
     * is still in flight. The reply to that earlier request then lands in the cycle-data branch
     * with this flag set and is skipped. The dispatch clears the flag just before it writes the
     * real cycle-data request, so the real reply is processed.
     */
    private boolean checkSync = false;
    /**
     * Allows a sync tap only while true. It goes false when a run is confirmed and true again on
     * stop, interrupt or defaultChanges.
     */
    private boolean checkRunningStatus = true;
    /**
     * True after an Interrupted status, or after a stop sent while the cycle timer was the active
     * poll. While it is set, the next default-time reply keeps the interrupted screen instead of
     * calling defaultChanges.
     */
    private boolean cycleInterrupted = false;
    /**
     * False while the device is out of range. localCountdownRunnable ticks only while it is false,
     * and wirteCycleStatusThread sends a request only while it is false.
     */
    private boolean checkRange=true;
    /**
     * Set when the first default-time request goes out, so that its reply dismisses the Loading
     * dialog exactly once.
     */
    private boolean checkProgress=false;
    /**
     * Set by a Running status, so that inRangeChanges restores the stop button rather than the run
     * button after a reconnection.
     */
    private boolean checkRangeChangesstatus=false;


    private TextView last_synced_time_text;


    /**
     * countSocket is reset when the timeout dialog is confirmed. countCompletedVal is the index of
     * the next piece to write. countCycleTimer counts cycle-timer replies whose remaining time
     * matched the previous reply.
     */
    private int countSocket = 0, countCompletedVal = 0, countCycleTimer = 0;

    /**
     * Grid position of this device, taken from the arguments. It is published as
     * GridViewFragmentNew.positionConnected while connected, and -1 is published when the device
     * goes out of range.
     */
    private int deviceposition;

    /**
     * Device details copied from the fragment arguments by getIntentData. deviceConnectedAddress
     * is the address that connectToAddress matches scan results against.
     */
    private String deviceName = "", deviceId = "", deviceStatus = "",
            deviceOrigName = "", deviceConnectedAddress = "", strPin = "";


    private TextView run_stop_cycle_button_text, timer_status_text;
    Dialog dialog;
    /**
     * Resource strings loaded by getStrings. Some methods read the screen state back by comparing
     * the displayed text with them, for example inRangeChanges with the timer status and onClick
     * with the button label.
     */
    private String cycle_timer_text = "", cycleDefaultTime = "",
            cycle_completed_text = "", cycle_interrupted_text = "",
            cycle_stopped_text = "", device_ready_text = "",
            countdown_timer_text = "", run_cycle_text = "", stop_cycle_text = "", reset_cycle_text = "", cycle_time_timer_text = "";
    /**
     * Wall-clock times recorded when a run is confirmed and when a stop is confirmed; only written
     * in the shown code.
     */
    private String cycle_start_time="",cycle_stop_time="";
    private SwitchButton stop_slider;
    private ProgressDialog mProgressDialog;
    private Handler scanHandler, scanHandlerBle;
    private Runnable scanThread, scanThreadBLe;
    private Handler timeOutHandler;
    private Runnable timeOutRunnable;
    /**
     * Created when the fragment is constructed, unlike the other handlers. outOfRangeChanges
     * therefore relies on it existing before onCreateView finishes.
     */
    private Handler localCountdownHandler = new Handler();
    /**
     * RSSI polling step, built in onCreateView. It reposts itself through scanDeviceHandler.
     */
    private Runnable deviceRunnable;
    /**
     * System broadcast for Bluetooth adapter on/off changes. It is added to the receiver's filter
     * together with the app's own actions.
     */
    private static final String BLE_STATE = BluetoothAdapter.ACTION_STATE_CHANGED;
    private Handler cycleDataHandler;
    private Runnable cycleDataRunnable;
    public static String runningServiceCommand = "";
    public static int runningPosition=0;
    private String CSV_PATH="";

    Vibrator vib;
    PowerManager.WakeLock mWakeLock;
    AudioManager myAudioManager;
    /**
     * Set whenever a cycle is seen active, idle or complete. An Interrupted status notifies only
     * while it is set and then clears it, so a single interruption notifies once.
     */
    private boolean interruptedFlag = false;
    /**
     * Set when the countdown reaches 1. While it is set, cycle-timer replies of 0 are counted as
     * the cycle not having begun yet rather than as the end of the cycle.
     */
    private boolean checkCycleTimer = false;
    /**
     * Counts those early 0 replies. At 5 the screen is reset and polling goes back to status.
     */
    private int countcycletimertrip = 0;
    /**
     * Sends a status request once after a reconnection. Setting checkRange back to true also stops
     * localCountdownRunnable's local ticking.
     */
    Runnable wirteCycleStatusThread = new Runnable() {

        @Override
        public void run() {

            if (!checkRange) {
                checkRange = true;

                // commandStr is set before the write so that the reply is parsed in the status
                // branch and the polling loop resumes from there.
                commandStr = UvdiConstant.commandCycleStatustr;
                writeCharater(mBluetoothLeService.getSupportedGattServices(),
                        commandStr);


            }
        }
    };


    /**
     * mLeScanCallback serves devices below Lollipop and mScanCallback serves Lollipop and later.
     * initScanCallbacks builds whichever one applies, and scanLeDevice picks the matching API.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback mScanCallback;
    private boolean mScanning;
    /**
     * A new handler is created for each scan start; it stops that scan 2 s later.
     */
    private Handler scanningHandler;


    /**
     * Receives every action in makeGattUpdateIntentFilter between onResume and onPause, on the
     * main thread. It handles link events, writes request pieces, and parses each Writedone reply
     * and sends the next command.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.valbebex.uvdi.ACTION_GATT_CONNECTED".equals(action)) {
                UvdiUtils.showToast(mContext, "Device connected");

                // Publishes which grid item is connected so the grid can mark it;
                // outOfRangeChanges resets this to -1.
                GridViewFragmentNew.positionConnected = deviceposition;
                // Re-enables the screen and restarts RSSI polling through scanDeviceHandler.
                inRangeChanges();
if(checkPairPin){

    checkPairPin=false;
}
                // wirteCycleStatusThread sends only while checkRange is false, which
                // outOfRangeChanges sets. So a reconnection sends one status request and also
                // stops the local countdown in localCountdownRunnable.
                handleCycleStatus.postDelayed(wirteCycleStatusThread, 2000);
                // Lets updateSignals show coloured RSSI icons again instead of the grey one.
                checkiconscan = true;
                // The wanted device is connected, so the scan that was looking for it can stop,
                // and so can the runnables that repeat it.
                scanLeDevice(false);
                scanHandler.removeCallbacks(scanThread);
                scanHandlerBle.removeCallbacks(scanThreadBLe);

            } else if ("com.valbebex.uvdi.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {

                checkPairPin = true;
                // Any status request still waiting from the last connection is dropped, because
                // there is no link left to write on.
                handleCycleStatus.removeCallbacks(wirteCycleStatusThread);

                UvdiUtils.showToast(mContext, "Device disconnected");
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                        .getDefaultAdapter();
                // With Bluetooth on, outOfRangeChanges also starts the 3 s rescan loop. With it
                // off, only the grey screen and the local countdown start, and scanning begins
                // when STATE_ON arrives.
                if (mBluetoothAdapter.isEnabled()) {

                    outOfRangeChanges(true);
                } else {

                    outOfRangeChanges(false);
                }
                checkiconscan = false;

            } else if (BLE_STATE.equals(action)) {
                // -1 is the fallback when the extra is missing, and it matches no adapter state.
                final int state = intent
                        .getIntExtra(
                                BluetoothAdapter.EXTRA_STATE,
                                -1);

                if (state == BluetoothAdapter.STATE_ON) {

                    // Bluetooth has just come on. The icon stays grey until the device connects,
                    // and a scan runs every 3 s until ACTION_GATT_CONNECTED removes scanThreadBLe.
                    checkiconscan = false;
                    scanThreadBLe = new Runnable() {

                        @Override
                        public void run() {
                            scanLeDevice(true);
                            // Removing before reposting keeps at most one copy of the loop
                            // pending, even if the runnable was also posted from elsewhere.
                            scanHandlerBle.removeCallbacks(scanThreadBLe);
                            scanHandlerBle.postDelayed(scanThreadBLe, 3000);
                        }
                    };
                    scanHandlerBle.post(scanThreadBLe);
                }
            } else if ("com.valbebex.uvdi.TIMEOUTException".equals(action)) {

                // On OK the whole polling chain restarts from the default-time request, just as it
                // does when the screen first opens.
                new AlertDialog.Builder(mContext)
                        .setMessage("Ble Socket Time out exception!")
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface,
                                                        int which) {
                                        countSocket = 0;
                                        commandStr = UvdiConstant.commandCycleDefaultTimestr;
                                        writeCharater(
                                                mBluetoothLeService
                                                        .getSupportedGattServices(),
                                                commandStr);
                                    }
                                }).show();
            } else if ("com.valbebex.uvdi.INSERTCOMPLETED".equals(action)) {

                // Arrives after each piece is written. While pieces remain, the next one goes out;
                // once countCompletedVal reaches requestarraySize, the reply characteristic is
                // read. Example: a request split into 3 pieces has piece 0 written by
                // writeCharater and pieces 1 and 2 written here. The read happens on the broadcast
                // after that, when countCompletedVal is 3.
                if (requestArrayList != null && requestArrayList.size() > 0) {

                    if (countCompletedVal >= requestarraySize) {
                        Log.v("UVDITRACE", "Reading");
                        countCompletedVal = 0;
                        UvdiConstant.checkReadBle = false;
                        readBleCharacter(mBluetoothLeService.getGattServices());

                    } else {
                        Log.v("Command", requestArrayList.get(countCompletedVal));
                        BluetoothGattCharacteristic mGattCharac = mBluetoothLeService
                                .getSupportedGattServices()
                                .getCharacteristic(
                                        BluetoothLeService.UUID_UVDI_WRITE_MEASUREMENT);
                        // The piece goes to the write characteristic, and countCompletedVal
                        // advances before the write so that the next broadcast sends the following
                        // piece.
                        mGattCharac.setValue(requestArrayList
                                .get(countCompletedVal));
                        countCompletedVal++;
                        mBluetoothLeService
                                .writeCharacteristic(mGattCharac);
                    }
                } else {
                    // With no local list, the position and pieces come from the shared
                    // UvdiConstant fields, which writeCharater also fills. requestarraySize is not
                    // updated here, so it keeps the size of the last request written from this
                    // fragment.
                    countCompletedVal = UvdiConstant.runnningServicePosition;
                    requestArrayList = UvdiConstant.serviceCommandsList;
                    if (countCompletedVal >= requestarraySize) {
                        Log.v("UVDITRACE", "Reading");
                        countCompletedVal = 0;
                        UvdiConstant.checkReadBle = false;
                        readBleCharacter(mBluetoothLeService.getGattServices());

                    } else {
                        Log.v("Command", requestArrayList.get(countCompletedVal));
                        BluetoothGattCharacteristic mGattCharac = mBluetoothLeService
                                .getSupportedGattServices()
                                .getCharacteristic(
                                        BluetoothLeService.UUID_UVDI_WRITE_MEASUREMENT);
                        mGattCharac.setValue(requestArrayList
                                .get(countCompletedVal));
                        countCompletedVal++;
                        mBluetoothLeService
                                .writeCharacteristic(mGattCharac);
                    }

                }

            } else if ("com.valbebex.uvdi.EXCEPTIONHANDLE".equals(action)) {

                // Sets the shared counter to one below the ID the device expects. writeCharater
                // increments before it builds the request, so the resend carries exactly that ID.
                // Example: an expected ID of 12 sets countTrans to 11, and the resent request uses
                // 12.
                MyDevicesListings.countTrans = intent.getIntExtra(
                        "ExpectedTransactionId", 0) - 1;

                if (!commandStr.equalsIgnoreCase("")) {
                    writeCharater(mBluetoothLeService.getSupportedGattServices(),
                            commandStr);
                }

            } else if ("com.valbebex.uvdi.NONSEQUENTIAL".equals(action)) {


                // After a non-sequential event the chain restarts from a status request.
                commandStr = UvdiConstant.commandCycleStatustr;
                writeCharater(mBluetoothLeService.getSupportedGattServices(),
                        commandStr);


            } else if (intent.hasExtra("Writedone")) {

                // A reply has arrived, so the pending 10 s no-response alert is cancelled before
                // anything else.
                timeOutHandler.removeCallbacks(timeOutRunnable);

                if (commandStr.equalsIgnoreCase(""))
                    return;
                if (intent.getStringExtra("Writedone").equalsIgnoreCase(""))
                    return;
                try {
                    // If parsing or a later step throws, the exception is only logged. When that
                    // happens before commandStr is reassigned, the dispatch below sends the same
                    // command again.
                    JSONObject mJsonObject = new JSONObject(
                            intent.getStringExtra("Writedone"));
                    if (mJsonObject.has("Data")) {


                        String data = mJsonObject.getString("Data");

                        // Default-time reply: it ends the initial Loading state and stores the
                        // full cycle length, from which the later cycle-timer replies are turned
                        // into remaining time.
                        if (commandStr
                                .equalsIgnoreCase(UvdiConstant.commandCycleDefaultTimestr)) {
                            Awakelock(false);
                            UvdiUtils.dismissDialog();
                            if(checkProgress) {
                                checkProgress=false;
                                mProgressDialog.dismiss();
                            }
                            // After an interruption the red interrupted screen stays up; otherwise
                            // the screen returns to ready.
                            if (!cycleInterrupted) {
                                defaultChanges();
                            }

                            cycleDefaultTime = data;

                            if (!cycleDefaultTime.equalsIgnoreCase("")) {

                                // Under 3600 s the time is shown as mm:ss in large text, from
                                // then on as hh:mm:ss in smaller text. Example: 900 gives "15:00" at
                                // size 130, and 5400 gives "01:30:00" at size 70. The seconds are
                                // multiplied by 1000 in int arithmetic, so values above 2147483
                                // overflow.
                                if (Integer.parseInt(data) < 3600) {
                                    String strLabel = convertToMinutes(Integer
                                            .parseInt(cycleDefaultTime) * 1000);
                                    cycleDefaultTimeMillis = Integer
                                            .parseInt(cycleDefaultTime) * 1000;

                                    timer_text_1.setText(strLabel);
                                    timer_text_1.setTextSize(130);
                                } else {
                                    String strLabel = converttohours(Integer
                                            .parseInt(cycleDefaultTime) * 1000);
                                    cycleDefaultTimeMillis = Integer
                                            .parseInt(cycleDefaultTime) * 1000;

                                    timer_text_1.setText(strLabel);
                                    timer_text_1.setTextSize(70);
                                }

                                // Status is asked next only when a time arrived. An empty value
                                // leaves commandStr at default time, so the dispatch asks for it
                                // again.
                                commandStr = UvdiConstant.commandCycleStatustr;
                            }

                        } else if (commandStr
                                .equalsIgnoreCase(UvdiConstant.commandCycleStatustr)) {

                            // Closes an open confirm dialog that no longer fits the device state:
                            // a RUN confirmation while a cycle runs, or a STOP confirmation while
                            // none does.
                            if (mAppInstance.getCycleRunning(deviceId)) {
                                if (dialog != null && dialog.isShowing()) {
                                    TextView cycle_detail_text = (TextView) dialog
                                            .findViewById(R.id.cycle_detail);
                                    if (cycle_detail_text
                                            .getText()
                                            .toString()
                                            .equalsIgnoreCase(
                                                    "CONFIRM\nRUN CYCLE"))
                                        dialog.dismiss();
                                }
                            } else {
                                if (dialog != null && dialog.isShowing()) {
                                    TextView cycle_detail_text = (TextView) dialog
                                            .findViewById(R.id.cycle_detail);
                                    if (cycle_detail_text
                                            .getText()
                                            .toString()
                                            .equalsIgnoreCase(
                                                    "CONFIRM\nSTOP CYCLE"))
                                        dialog.dismiss();
                                }
                            }

                            String status = mJsonObject.getString("Status");

                            // If a running cycle was seen, the finish plays the alert, shows the
                            // completed screen and fetches cycle data once. Otherwise the
                            // countdown is polled next.
                            if (status.equalsIgnoreCase("Complete")) {
                                interruptedFlag = true;
                                cycleInterrupted=false;
                                if (cycleDataCheck) {


                                    CycleCompleteInterruptNotification();
                                    cyclecompleted();
                                    cycleDataCheck = false;

                                    commandStr = UvdiConstant.commandCycleDatastr;
                                } else {

                                    commandStr = UvdiConstant.commandCountdownTimerstr;
                                }

                            } else if (status.equalsIgnoreCase("Interrupted")) {

                                // An Interrupted status is acted on only when the last active poll
                                // was the cycle timer. Otherwise commandStr stays at status, so
                                // the dispatch asks for status again.
                                if (UvdiConstant.RunningCommandStr.equalsIgnoreCase(UvdiConstant.commandCycleTimeTimerstr)) {
                                    cycleInterrupted=true;
                                    checkRunningStatus = true;
                                    interruptCycleChanges();

                                    // The first interrupt report plays the alert and fetches the
                                    // cycle data. Repeated reports only return to default-time
                                    // polling.
                                    if (interruptedFlag) {
                                        CycleCompleteInterruptNotification();
                                        interruptedFlag = false;
                                        commandStr = UvdiConstant.commandCycleDatastr;
                                    } else {
                                        commandStr = UvdiConstant.commandCycleDefaultTimestr;
                                    }
                                }

                            } else if (status.equalsIgnoreCase("Idle")) {
                                // Idle resets the screen to ready and moves on to countdown
                                // polling.
                                interruptedFlag = true;
                                cycleInterrupted=false;
                                defaultChanges();
                                commandStr = UvdiConstant.commandCountdownTimerstr;
                            } else if (status.equalsIgnoreCase("Running")) {
                                // Running goes straight to the cycle timer.
                                // checkRangeChangesstatus makes a later reconnection show the stop
                                // button.
                                interruptedFlag = true;
                                cycleInterrupted=false;
                                checkRangeChangesstatus=true;
                                commandStr = UvdiConstant.commandCycleTimeTimerstr;
                            }

                        } else if (commandStr
                                .equalsIgnoreCase(UvdiConstant.commandCycleDatastr)) {
                            // This branch runs only while checkSync is false; see the field for
                            // how a sync tap uses that flag.
                            if(!checkSync) {
                                // The data arrived in time, so the 60 s no-data alert is
                                // cancelled.
                                cycleDataHandler.removeCallbacks(cycleDataRunnable);
                                // The rows are written to CSV_PATH first, so the delayed upload
                                // below reads the new file.
                                createcsvfile(data);
                                   if(UvdiUtils.isNetworkConnected(mContext)){
                                       // After 5 s the CSV is read back line by line for logging
                                       // and its path is passed to UploadCsvIntentService. Any
                                       // exception in this step, including one from a detached
                                       // fragment, is caught and dropped.
                                       new Handler().postDelayed(new Runnable() {
                                           @Override
                                           public void run() {
                                               try {
                                                   File file = new File(
                                                           getActivity()
                                                                   .getExternalFilesDir(
                                                                           null),"Logs.csv");
                                                   if (file.exists()) {
                                                       BufferedReader br = new BufferedReader(new FileReader(file));
                                                       String line;
                                                       StringBuilder text = new StringBuilder("");
                                                       ArrayList<String> myStringList = new ArrayList<String>();
                                                       while ((line = br.readLine()) != null) {
                                                           text.append(line);
                                                           myStringList.add(line);
                                                       }
                                                       Log.d("Output",text.toString());
                                                       Log.d("Output new",""+myStringList.size());
                                                       br.close();
                                                       Intent mServiceIntent = new Intent(
                                                               mContext,
                                                               UploadCsvIntentService.class);
                                                       mServiceIntent.putExtra("csvUrl",file
                                                               .getAbsolutePath());
                                                       getActivity().startService(mServiceIntent);
                                                   }


                                               } catch (Exception e) {

                                               }

                                           }

                                       }, 5000);
                                       // Also reports the sync with the current time through
                                       // Upload_Fetch_Data_Sync. Without a network, only a dialog
                                       // is shown and nothing is uploaded.
                                       new Upload_Fetch_Data_Sync().Upload_Data_Sync(
                                               getActivity(),deviceId, UvdiUtils.getCurrentTimestamp("yyyy-MM-dd  HH:mm:ss"));
                                   }else{
                                       UvdiUtils.showNetworkCSVDialog(mContext);
                                   }

                                Log.v("Cycle Data Response", data);
                                // Back to default time, which restarts the polling chain after the
                                // data fetch.
                                commandStr = UvdiConstant.commandCycleDefaultTimestr;
                            }



                        } else if (commandStr
                                .equalsIgnoreCase(UvdiConstant.commandCountdownTimerstr)) {
                            // Same stale-dialog check as in the status branch, since a countdown
                            // reply also reveals whether a cycle is running.
                            if (mAppInstance.getCycleRunning(deviceId)) {
                                if (dialog != null && dialog.isShowing()) {
                                    TextView cycle_detail_text = (TextView) dialog
                                            .findViewById(R.id.cycle_detail);
                                    if (cycle_detail_text
                                            .getText()
                                            .toString()
                                            .equalsIgnoreCase(
                                                    "CONFIRM\nRUN CYCLE"))
                                        dialog.dismiss();
                                }
                            } else {
                                if (dialog != null && dialog.isShowing()) {
                                    TextView cycle_detail_text = (TextView) dialog
                                            .findViewById(R.id.cycle_detail);
                                    if (cycle_detail_text
                                            .getText()
                                            .toString()
                                            .equalsIgnoreCase(
                                                    "CONFIRM\nSTOP CYCLE"))
                                        dialog.dismiss();
                                }
                            }



                            // A reply of 30 turns off offline countdown ticking and sends polling
                            // back to the default time.
                            if (data.equalsIgnoreCase("30")) {
                                checkDummy = false;
                                commandStr = UvdiConstant.commandCycleDefaultTimestr;
                            } else if (data.equalsIgnoreCase("1")) {

                                // At 1 the countdown is treated as ending. checkCycleTimer arms
                                // the handling of early 0 replies, countdownEnds delays the next
                                // request by 1 s, and polling moves on to the cycle timer.
                                checkCycleTimer = true;
                                countdownEnds = true;
                                commandStr = UvdiConstant.commandCycleTimeTimerstr;

                                String strLabel = convertToMinutes(Integer
                                        .parseInt(data) * 1000);
                                // The value is stored in ms for localCountdownRunnable; for
                                // example 1 is stored as 1000 and shown as "00:01".
                                long timecountDown = Integer.parseInt(data) * 1000;
                                UVDISharedPreference.setCurrentCountdownTimer(timecountDown + "");
                                timer_text_1.setText(strLabel);
                                timer_text_1.setTextSize(130);
                                runLagCycleChangesCountdownTimer();


                            } else {
                                // Mid-countdown: checkDummy lets localCountdownRunnable keep
                                // counting down locally if the link drops. The remaining time is
                                // saved in milliseconds for that purpose.
                                checkDummy = true;
                                if (mProgressDialog != null
                                        && mProgressDialog.isShowing())
                                    mProgressDialog.dismiss();

                                // The countdown keeps being polled until it reaches 1.
                                commandStr = UvdiConstant.commandCountdownTimerstr;

                                // Example: a reply of 45 is shown as "00:45" and stored as 45000.
                                String strLabel = convertToMinutes(Integer
                                        .parseInt(data) * 1000);
                                long timecountDown = Integer.parseInt(data) * 1000;
                                UVDISharedPreference.setCurrentCountdownTimer(timecountDown + "");
                                timer_text_1.setText(strLabel);
                                timer_text_1.setTextSize(130);
                                runLagCycleChangesCountdownTimer();

                                lastCountdownTime = data;
                            }
                        } else if (commandStr
                                .equalsIgnoreCase(UvdiConstant.commandCycleTimeTimerstr)) {

                            // A non-zero value is subtracted from the full cycle length to give
                            // the time shown. Example: a default of 900 and a value of 300 give
                            // 600000 ms, shown as "10:00".
                            if (!data.equalsIgnoreCase("0")) {

                                checkCycleTimer = false;
                                interruptedFlag = true;

                                cycleDataCheck = true;

                                // Recorded so that a later Interrupted status, or a stop, knows
                                // the cycle timer was the active poll.
                                UvdiConstant.RunningCommandStr = commandStr;

                                commandStr = UvdiConstant.commandCycleTimeTimerstr;

                                long dataTime = Integer.parseInt(data) * 1000;
                                // cycleDefaultTime is parsed again on each reply, so it must
                                // already hold the default-time reply. If it is empty, the parse
                                // throws, the exception is logged and the same request is sent
                                // again.
                                cycleDefaultTimeMillis = Integer
                                        .parseInt(cycleDefaultTime) * 1000;

                                long longTime;
                                if ((cycleDefaultTimeMillis - dataTime) < 3600000) {
                                    String strLabel = convertToMinutes(cycleDefaultTimeMillis
                                            - dataTime);
                                    longTime = cycleDefaultTimeMillis - dataTime;
                                    timer_text_1.setText(strLabel);
                                    timer_text_1.setTextSize(130);
                                } else {
                                    String strLabel = converttohours(cycleDefaultTimeMillis
                                            - dataTime);
                                    longTime = cycleDefaultTimeMillis - dataTime;
                                    timer_text_1.setText(strLabel);
                                    timer_text_1.setTextSize(70);
                                }
                                UVDISharedPreference.setCurrentCycleTimeTimer(longTime + "");
                                runLagCycleChangesCycleTimer();

                                lastCycleTime = data;

                                // When the shown time equals the previous reply's, the counter
                                // goes up. The counter is cleared only when it reaches 5, and
                                // status is asked once at that point, so a time that stops moving
                                // is checked against the device state.
                                if (cycleTimeTimerLong == longTime) {
                                    countCycleTimer++;
                                    Log.v("countCycleTimer", "" + countCycleTimer);
                                    if (countCycleTimer >= 5) {
                                        countCycleTimer = 0;
                                        commandStr = UvdiConstant.commandCycleStatustr;
                                    }
                                }

                                cycleTimeTimerLong = longTime;
                            } else {

                                // A 0 soon after the countdown ended counts as the cycle not
                                // having begun yet. The cycle timer is asked again up to 5 times,
                                // then the screen is reset and status is asked.
                                if(checkCycleTimer&&data.equalsIgnoreCase("0")){

                                    Awakelock(false);
                                    checkDummy = false;
                                    commandStr = UvdiConstant.commandCycleTimeTimerstr;
                                    countcycletimertrip++;
                                    if (countcycletimertrip == 5) {
                                        defaultChanges();
                                        countcycletimertrip=0;
                                        commandStr = UvdiConstant.commandCycleStatustr;

                                    }

                                }else {
                                    // Any other 0 counts as the cycle timer finishing. Status is
                                    // asked, and cycleDataCheck makes a Complete reply fetch the
                                    // cycle data.
                                    checkCycleTimer = false;
                                    interruptedFlag = true;
                                    cycleDataCheck = true;

                                    commandStr = UvdiConstant.commandCycleStatustr;
                                }
                            }

                        }
                    } else if (commandStr
                            .equalsIgnoreCase(UvdiConstant.commandResetstr)) {

                        commandStr = UvdiConstant.commandStartCyclestr;

                    } else if (commandStr
                            .equalsIgnoreCase(UvdiConstant.commandStartCyclestr)) {
                        // Starting a cycle arms both the interrupt notification and the cycle-data
                        // fetch at completion.
                        interruptedFlag = true;

                        cycleDataCheck = true;
                        commandStr = UvdiConstant.commandCountdownTimerstr;

                    } else if (commandStr
                            .equalsIgnoreCase(UvdiConstant.commandStopCyclestr)) {
                        if (mProgressDialog != null
                                && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        commandStr = UvdiConstant.commandCycleDefaultTimestr;
                    }
                } catch (Exception e) {
                    Log.e("DeviceNew", "" + e);
                }


                // Sends whatever command was chosen above. Each send is a new transaction through
                // writeCharater, and its reply arrives as another Writedone, which closes the
                // loop.
                if (commandStr
                        .equalsIgnoreCase(UvdiConstant.commandCycleStatustr)) {

                    writeCharater(mBluetoothLeService.getSupportedGattServices(),
                            commandStr);

                } else if (commandStr
                        .equalsIgnoreCase(UvdiConstant.commandCountdownTimerstr)) {

                    writeCharater(mBluetoothLeService.getSupportedGattServices(),
                            commandStr);

                } else if (commandStr
                        .equalsIgnoreCase(UvdiConstant.commandCycleTimeTimerstr)) {

                    // The first cycle-timer request after the countdown ends waits 1 s; later ones
                    // go out at once.
                    if (countdownEnds) {
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                countdownEnds = false;
                                writeCharater(mBluetoothLeService.getSupportedGattServices(),
                                        commandStr);

                            }
                        }, 1000);

                    } else {

                        writeCharater(mBluetoothLeService.getSupportedGattServices(),
                                commandStr);

                    }

                } else if (commandStr
                        .equalsIgnoreCase(UvdiConstant.commandCycleDefaultTimestr)) {

                    writeCharater(mBluetoothLeService.getSupportedGattServices(),
                            commandStr);

                } else if (commandStr
                        .equalsIgnoreCase(UvdiConstant.commandResetstr)) {

                    writeCharater(mBluetoothLeService.getSupportedGattServices(),
                            commandStr);

                } else if (commandStr
                        .equalsIgnoreCase(UvdiConstant.commandStartCyclestr)) {

                    writeCharater(mBluetoothLeService.getSupportedGattServices(),
                            commandStr);

                } else if (commandStr
                        .equalsIgnoreCase(UvdiConstant.commandStopCyclestr)) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    // A stop while the cycle timer was the active poll counts as an interruption.
                    // The next default-time reply then keeps the interrupted screen, and a
                    // cycle-data fetch is armed.
                    if (UvdiConstant.RunningCommandStr.equalsIgnoreCase(UvdiConstant.commandCycleTimeTimerstr)) {
                        cycleDataCheck = true;
                        cycleInterrupted=true;
                    }else{
                        cycleInterrupted=false;
                    }
                    writeCharater(mBluetoothLeService.getSupportedGattServices(),
                            commandStr);

                }
                else if (commandStr
                        .equalsIgnoreCase(UvdiConstant.commandCycleDatastr)) {
                    // Shows progress and arms a 60 s alert for a missing data reply. The request
                    // itself goes out 2 s later, with checkSync cleared so that its reply is
                    // processed.
                    UvdiUtils.startProgress(mContext,"Fetching Cycle Data....");
                    cycleDataHandler.postDelayed(cycleDataRunnable, 60000);

                    new Handler().postDelayed(new Runnable() {

                        @Override

                        public void run() {
                            checkSync = false;

                            UvdiConstant.checkDataLog = true;
                            writeCharater(mBluetoothLeService.getSupportedGattServices(),
                                    commandStr);

                        }
                    }, 2000);

                }

            }


        }
    };

    /**
     * Enables notifications on the read characteristic of the given service; a null service does
     * nothing.
     */
    private void setCharacterNotification(BluetoothGattService mGattService) {

        if (mGattService != null) {
            BluetoothGattCharacteristic mGattCharac = mGattService
                    .getCharacteristic(BluetoothLeService.UUID_UVDI_READ_MEASUREMENT);
            /* tell the device to notify us */
            mBluetoothLeService.setCharacteristicNotification(mGattCharac, true);
        }
    }

    /**
     * Stops the active scan and both rescan loops so that they do not keep running after the
     * fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        scanLeDevice(false);
        scanHandler.removeCallbacks(scanThread);
        scanHandlerBle.removeCallbacks(scanThreadBLe);
    }

    /**
     * Writes the cycle-data reply to CSV_PATH and replaces the earlier file. Quotes are removed,
     * rows are split on CRLF and cells on commas. Example: a,b then CRLF then c becomes the rows
     * [a, b] and [c]. An IOException is caught and dropped.
     */
    private void createcsvfile(String cycledata) {
        try {
            CSVWriter writer = new CSVWriter(new FileWriter(
                    CSV_PATH));

            String cycleDatanew = cycledata.replace("\"", "");

            String[] entries = cycleDatanew.split("\r\n");

            for (int i = 0; i < entries.length; i++) {

                String[] datastr = entries[i].split(",");

                writer.writeNext(datastr);

            }


            writer.close();


        } catch (IOException e) {

        }
    }

    /**
     * Formats as mm:ss with the minutes taken within the hour. Example: 754000 ms gives "12:34".
     * Callers use converttohours from one hour on.
     */
    private String convertToMinutes(final long ms) {
        return String.format("%02d:%02d",

                TimeUnit.MILLISECONDS.toMinutes(ms)
                        - TimeUnit.HOURS
                        .toMinutes(TimeUnit.MILLISECONDS.toHours(ms)),

                TimeUnit.MILLISECONDS.toSeconds(ms)
                        - TimeUnit.MINUTES
                        .toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms)));
    }

    /**
     * Formats as hh:mm:ss, with the hours not wrapped at 24. Example: 3723000 ms gives "01:02:03".
     */
    private String converttohours(final long ms) {
        return String.format("%02d:%02d:%02d",

                TimeUnit.MILLISECONDS.toHours(ms),

                TimeUnit.MILLISECONDS.toMinutes(ms)
                        - TimeUnit.HOURS
                        .toMinutes(TimeUnit.MILLISECONDS.toHours(ms)),

                TimeUnit.MILLISECONDS.toSeconds(ms)
                        - TimeUnit.MINUTES
                        .toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms)));
    }

    /**
     * Builds the screen and starts the command chain. The order matters: arguments and handlers
     * come first, the service comes from the hosting MyDevicesListings, runCommands posts its
     * writes 2 s ahead, and the views are bound before those posts run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The background service that onStop may have started is stopped, so that this fragment
        // drives the link alone.
        getActivity().stopService(
                new Intent(getActivity(), BleIntentService.class));

        // Path of the cycle-data CSV. createcsvfile writes it and the upload step reads it back.
        CSV_PATH=getActivity().getExternalFilesDir(null)+"/Logs.csv";
        mProgressDialog = new ProgressDialog(getActivity());
        viewObj = inflater.inflate(R.layout.device_operation_new, container,
                false);


        getIntentData();

        handleCycleStatus = new Handler();
        handleScan = new Handler();
        mContext = getActivity();
        scanHandler = new Handler();
        scanHandlerBle = new Handler();
        timeOutHandler = new Handler();
        cycleDataHandler=new Handler();

        // Runs when no cycle-data reply arrives within 60 s. OK sends commandStr again.
        cycleDataRunnable=new Runnable() {
            @Override
            public void run() {

                UvdiUtils.dismissDialog();
                new AlertDialog.Builder(mContext)
                        .setMessage("Device Not Responding.")
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface,
                                                        int which) {
                                        writeCharater(
                                                mBluetoothLeService
                                                        .getSupportedGattServices(),
                                                commandStr);
                                    }
                                }).show();
            }
        };
        // No-response alert used as a 10 s watchdog after requests; any Writedone reply cancels
        // it. Without a progress dialog it only dismisses the shared UvdiUtils dialog.
        timeOutRunnable = new Runnable() {

            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    new AlertDialog.Builder(mContext)
                            .setMessage("Device Not Responding.")
                            .setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialogInterface, int which) {
                                            writeCharater(
                                                    mBluetoothLeService
                                                            .getSupportedGattServices(),
                                                    commandStr);
                                        }
                                    }).show();
                }else{
                    UvdiUtils.dismissDialog();
                }
            }
        };
        // This watchdog is removed again two steps later; the one that takes effect is posted by
        // runCommands together with the first request.
        timeOutHandler.postDelayed(timeOutRunnable, 10000);

        // The service instance is shared with the hosting activity, which must be
        // MyDevicesListings or the cast fails.
        mBluetoothLeService = ((MyDevicesListings) getActivity()).mBluetoothLeService;
        timeOutHandler.removeCallbacks(timeOutRunnable);


        if (!mBluetoothLeService.initialize()) {

        }
        runCommands();


        getStrings();
        initialize();

        showLastSyncTime();
        showLastSyncTimefirstlogin();
        setClickListener();


        // Each run reads the RSSI and calls scanDeviceHandler, which updates the icon and reposts
        // this runnable after 1 s. The loop therefore repeats every second while the adapter is
        // on, and stops when it is off or when onStop removes the runnable.
        deviceRunnable = new Runnable() {
            public void run() {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                        .getDefaultAdapter();
                if (mBluetoothAdapter.isEnabled()) {

                    mBluetoothLeService.readRssiValue();
                    scanDeviceHandler(false);
                }
            }
        };


        return viewObj;
    }

    /**
     * Hands the service to the activity and shows Loading. After 2 s it sends the default-time
     * request that starts the polling chain, marks the cycle as not running and arms the 10 s
     * watchdog. A second 2 s post starts the RSSI loop.
     */
    private void runCommands() {
        mIServiceConnection = (IServiceConnection) getActivity();
        mIServiceConnection.setBleService(mBluetoothLeService);


        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                checkProgress=true;
                commandStr = UvdiConstant.commandCycleDefaultTimestr;
                writeCharater(mBluetoothLeService.getSupportedGattServices(),
                        commandStr);
                mAppInstance.setCycleRunning(false,deviceId);
                Awakelock(false);
                timeOutHandler.postDelayed(timeOutRunnable, 10000);


            }
        }, 2000);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                scanDeviceHandler(true);

            }
        }, 2000);

    }

    /**
     * Starts a new transaction: increments the shared counter, builds the JSON request, splits it
     * and writes the first piece. Each later piece goes out on an INSERTCOMPLETED broadcast. A
     * null service sends nothing and leaves the counter as it was. Example: a 45-character request
     * becomes pieces of 16, 16 and 13 characters.
     */
    private void writeCharater(BluetoothGattService mGattService,
                               String transactionCommand) {
        if (mGattService != null) {
            // Resetting the index here makes a new request replace any request that was still
            // part-way through its pieces.
            countCompletedVal = 0;
            BluetoothGattCharacteristic mGattCharac = mGattService
                    .getCharacteristic(BluetoothLeService.UUID_UVDI_WRITE_MEASUREMENT);
            MyDevicesListings.countTrans++;
            String request = "{\"Transaction ID\": "
                    + MyDevicesListings.countTrans + ",\"Command\": \""
                    + transactionCommand + "\"}";

            Log.v("Request", request);
            // The request is sent in chunks of 16 characters
            requestArrayList = new ArrayList<String>();
            for (int i = 0; i < request.length(); i = i + 16) {
                Log.v("Request" + i, request);

                requestArrayList.add(request.substring(i, Math.min(
                        i + 16, request.length())));

            }

            // The shared list is emptied and then replaced by this request's pieces. onStop uses
            // its size to decide whether to start BleIntentService, and onResume and
            // INSERTCOMPLETED may continue from it.
            UvdiConstant.serviceCommandsList.clear();
            UvdiConstant.serviceCommandsList = requestArrayList;
            requestarraySize = requestArrayList.size();

            mGattCharac.setValue(requestArrayList.get(countCompletedVal));

            countCompletedVal++;
            mBluetoothLeService.writeCharacteristic(mGattCharac);
        }
    }

    /**
     * Chooses the alert by ringer mode: normal plays the bell, which also vibrates, while vibrate
     * and silent modes only vibrate for 1 s.
     */
    private void CycleCompleteInterruptNotification() {
        myAudioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        int mod = myAudioManager.getRingerMode();
        if (mod == AudioManager.RINGER_MODE_NORMAL) {
            playcyclecompletesound();
        } else if (mod == AudioManager.RINGER_MODE_VIBRATE) {
            vibratecyclecompletesound();
        } else {
            vibratecyclecompletesound();
        }
    }

    /**
     * Vibrates once for 1000 ms.
     */
    private void vibratecyclecompletesound() {
        vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {200, 500, 200, 500, 1000};
        vib.vibrate(1000);

    }

    /**
     * The player releases itself when the sound ends.
     */
    private void playcyclecompletesound() {
        try {
            // The bell is created from the bundled raw resource on each call.
            MediaPlayer mp = MediaPlayer.create(mContext, R.raw.purebell);

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mp.start();
            vib = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {200, 500, 200, 500, 1000};
            vib.vibrate(1000);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a read of the read characteristic of the given service; a null service does
     * nothing.
     */
    private void readBleCharacter(BluetoothGattService mGattService) {
        if (mGattService != null) {
            BluetoothGattCharacteristic mGattCharac = mGattService
                    .getCharacteristic(BluetoothLeService.UUID_UVDI_READ_MEASUREMENT);
            mBluetoothLeService.readCharacteristic(mGattCharac);
        }
    }

    /**
     * Shows the completed screen: the last sync time if one is stored, the run button and the blue
     * timer area. It then stores state code 5 and lets the screen turn off.
     */
    private void cyclecompleted() {
        if (mAppInstance.getLastSyncTime(deviceId) != null)
            last_synced_time_text.setText(mAppInstance
                    .getLastSyncTime(deviceId));
        run_cycle.setBackgroundResource(R.drawable.run_cycle_btn_selector);
        timer_layout.setBackgroundColor(getResources().getColor(
                R.color.blue_layout_color));
        run_stop_cycle_button_text.setText(run_cycle_text);
        timer_status_text.setText(cycle_completed_text);

        AppController.cycleStateMap.put(deviceId, (short) 5);
        mAppInstance.setCycleRunning(false, deviceId);
        Awakelock(false);

    }

    /**
     * Greys and disables the screen, publishes -1 as the connected position and starts the local
     * countdown. With checkOnOrOff true, a scan for the device also repeats every 3 s until
     * ACTION_GATT_CONNECTED removes scanThread.
     */
    private void outOfRangeChanges(boolean checkOnOrOff) {

        GridViewFragmentNew.positionConnected = -1;
        // The scan callbacks must exist before scanLeDevice hands them to the adapter.
        initScanCallbacks();
        if (checkOnOrOff) {
            scanThread = new Runnable() {

                @Override
                public void run() {
                    scanLeDevice(true);
                    scanHandler.removeCallbacks(scanThread);
                    scanHandler.postDelayed(scanThread, 3000);
                }
            };
            scanHandler.post(scanThread);
        }

        checkRange=false;
        // Starts local timer ticking. checkRange is set false first, otherwise
        // localCountdownRunnable would stop on its first run.
        localCountdownHandler.postDelayed(localCountdownRunnable, 1000);

        rl_sync_time
                .setBackgroundColor(getResources().getColor(
                        R.color.disable_grey_layout_color));
        timer_layout.setBackgroundColor(getResources().getColor(
                R.color.disable_grey_layout_color));
        device_status_layout.setBackgroundColor(getResources().getColor(
                R.color.disable_grey_layout_color));
        run_cycle.setBackgroundResource(R.drawable.disabled_btn_selector);
        run_stop_cycle_button_text.setTextColor(getResources().getColor(
                R.color.disable_grey_text_color));
        timer_status_text.setTextColor(getResources().getColor(
                R.color.disable_grey_text_color));
        device_icon.setImageResource(R.drawable.grey_logo_run);

        run_cycle.setEnabled(false);

    }


    /**
     * Both callbacks pass every result to connectToAddress, which connects only to the address
     * this screen was opened for. Batch results and scan failures are ignored.
     */
    @SuppressLint("NewApi")
    private void initScanCallbacks() {
        if (getCurrentApiVersion() >= Build.VERSION_CODES.LOLLIPOP) {


            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    connectToAddress(result.getDevice());

                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);

                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);

                }

            };
        } else {

            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {

                    connectToAddress(device);

                }
            };
        }
    }

    /**
     * Compares addresses without regard to case. Scan results for any other device are ignored.
     */
    private void connectToAddress(BluetoothDevice device) {
        if (device.getAddress().equalsIgnoreCase(deviceConnectedAddress))
            if (mBluetoothLeService != null)
                mBluetoothLeService
                        .connect(getActivity(), deviceConnectedAddress);
    }

    /**
     * Each start also posts a stop 2 s later, so with the 3 s repeat each period is about 2 s of
     * scanning followed by 1 s of idle. From Lollipop the scan is filtered by the read service
     * UUID; earlier versions scan without a filter and rely only on the address check.
     */
    @SuppressLint("NewApi")
    public void scanLeDevice(final boolean enable) {

        final BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Without an adapter only the toast is shown, because the else covers both the start and
        // the stop branches.
        if (mBluetoothAdapter == null) {
            Toast.makeText(mContext, "BLUETOOTH ADAPTER NULL",
                    Toast.LENGTH_SHORT).show();
        } else

        if (enable) {


            scanningHandler = new Handler();
            scanningHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    mScanning = false;
                    scanLeDevice(false);
                }
            }, 2000);

            mScanning = true;

            if (getCurrentApiVersion() >= Build.VERSION_CODES.LOLLIPOP) {
                ScanFilter filter = new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(BluetoothLeService.UUID_UVDI_READ_SERVICE))
                        .build();

                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .build();

                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                filters.add(filter);

                BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                // getBluetoothLeScanner can return null while Bluetooth is off, in which case no
                // scan starts.
                if (scanner != null) {
                    scanner.startScan(filters, settings, mScanCallback);
                }
            } else {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        } else {
            mScanning = false;

            if (getCurrentApiVersion() >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null && mScanCallback != null) {
                    scanner.stopScan(mScanCallback);
                }
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }

        }

    }

    private int getCurrentApiVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Restores the enabled colours and picks the timer colour from the status text currently
     * shown: green for the cycle timer, orange for the countdown, blue otherwise. It then
     * re-enables the button and restarts RSSI polling.
     */
    private void inRangeChanges() {
        rl_sync_time.setBackgroundResource(R.drawable.selector_datasync);
        if (timer_status_text.getText().toString()
                .equalsIgnoreCase(cycle_timer_text)) {
            timer_layout.setBackgroundColor(getResources().getColor(
                    R.color.green_layout_color));
        } else if (timer_status_text.getText().toString()
                .equalsIgnoreCase(countdown_timer_text)) {
            timer_layout.setBackgroundColor(getResources().getColor(
                    R.color.orange_layout_color));
        } else {
            timer_layout.setBackgroundColor(getResources().getColor(
                    R.color.blue_layout_color));
        }
        device_status_layout.setBackgroundColor(getResources().getColor(
                R.color.off_white_layout_color));
        if(checkRangeChangesstatus){
            run_cycle.setBackgroundResource(R.drawable.stop_cycle_btn_selector);
        }else{
            run_cycle.setBackgroundResource(R.drawable.run_cycle_btn_selector);
        }
        run_stop_cycle_button_text.setTextColor(Color.WHITE);
        timer_status_text.setTextColor(Color.WHITE);

        run_cycle.setEnabled(true);

        scanDeviceHandler(true);

    }

    /**
     * Shows the countdown state: stop button, orange timer, running flag set, state code 6 and the
     * screen kept on.
     */
    private void runLagCycleChangesCountdownTimer() {

        run_cycle.setBackgroundResource(R.drawable.stop_cycle_btn_selector);
        run_stop_cycle_button_text.setText(stop_cycle_text);
        timer_status_text.setText(countdown_timer_text);

        mAppInstance.setCycleRunning(true, deviceId);
        Awakelock(true);
        timer_layout.setBackgroundColor(getResources().getColor(
                R.color.orange_layout_cdtimer_color));
        AppController.cycleStateMap.put(deviceId, (short) 6);

    }

    /**
     * Same as the countdown variant but with the cycle-timer label and green colour; both store
     * state code 6.
     */
    private void runLagCycleChangesCycleTimer() {

        run_cycle.setBackgroundResource(R.drawable.stop_cycle_btn_selector);
        run_stop_cycle_button_text.setText(stop_cycle_text);
        timer_status_text.setText(cycle_timer_text);
        mAppInstance.setCycleRunning(true, deviceId);
        Awakelock(true);
        timer_layout.setBackgroundColor(getResources().getColor(
                R.color.green_layout_color));
        AppController.cycleStateMap.put(deviceId, (short) 6);

    }

    /**
     * Reads the device details from the fragment arguments and stores the name as the serial
     * number. It must run before initialize, which displays deviceOrigName and deviceStatus.
     */
    private void getIntentData() {
        deviceOrigName = getArguments().getString("deviceOrigName");
        deviceId = getArguments().getString("deviceId");
        deviceName = getArguments().getString("deviceName");
        deviceposition = getArguments().getInt("deviceposition");
        UVDISharedPreference.setSerialNumber(deviceName);
        deviceStatus = getArguments().getString("deviceStatus");
        deviceConnectedAddress = getArguments().getString(
                "deviceConnectedAddress");
        strPin = getArguments().getString("pin");

    }

    /**
     * Loads the labels that the state methods put on screen and that other methods compare against
     * to read the state back.
     */
    private void getStrings() {

        cycle_timer_text = getResources().getString(R.string.cycle_timer_text);
        cycle_completed_text = getResources().getString(
                R.string.cycle_completed_text);
        cycle_interrupted_text = getResources().getString(
                R.string.cycle_interrupted_text);
        cycle_stopped_text = getResources().getString(
                R.string.cycle_stopped_text);
        device_ready_text = getResources().getString(R.string.device_ready_text);
        countdown_timer_text = getResources().getString(
                R.string.countdown_timer_text);
        cycle_time_timer_text = getResources().getString(R.string.cycle_time_timer);
        run_cycle_text = getResources().getString(R.string.run_cycle_text);
        stop_cycle_text = getResources().getString(R.string.stop_cycle_text);
        reset_cycle_text = getResources().getString(R.string.reset_cycle_text);
    }

    /**
     * Binds the views and applies the bundled digital font to the timer and RSSI texts. The RSSI
     * number is hidden; the signal level shows only through the icon.
     */
    private void initialize() {

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/digital-7 (mono).ttf");

        rssi_txt = (TextView) viewObj.findViewById(R.id.rssi_txt);
        rssi_txt.setTypeface(tf);
        rssi_txt.setVisibility(View.GONE);
        rl_sync_time = (RelativeLayout) viewObj.findViewById(R.id.rl_sync_time);

        timer_text_1 = (TextView) viewObj.findViewById(R.id.timer_text_1);
        timer_text_1.setTypeface(tf);
        timer_text_2 = (TextView) viewObj.findViewById(R.id.timer_text_2);
        timer_text_2.setTypeface(tf);
        timer_text_3 = (TextView) viewObj.findViewById(R.id.timer_text_3);
        timer_text_3.setTypeface(tf);
        timer_text_4 = (TextView) viewObj.findViewById(R.id.timer_text_4);
        timer_text_4.setTypeface(tf);
        timer_text_5 = (TextView) viewObj.findViewById(R.id.timer_text_5);
        timer_text_5.setTypeface(tf);

        last_synced_time_text = (TextView) viewObj
                .findViewById(R.id.last_synced_time_text);
        tvheading = (TextView) viewObj.findViewById(R.id.tvheading);
        tvheading.setText(deviceOrigName);
        infoBttn = (ImageView) viewObj.findViewById(R.id.infoBttn);
        device_status = (TextView) viewObj.findViewById(R.id.device_status);
        device_status.setText(deviceStatus);
        run_cycle = (LinearLayout) viewObj
                .findViewById(R.id.run_stop_cycle_layout);
        timer_layout = (LinearLayout) viewObj.findViewById(R.id.timer_layout);
        run_stop_cycle_button_text = (TextView) viewObj
                .findViewById(R.id.run_stop_cycle_button_text);
        timer_status_text = (TextView) viewObj
                .findViewById(R.id.timer_status_text);
        device_icon = (ImageView) viewObj.findViewById(R.id.device_icon);
        device_status_layout = (RelativeLayout) viewObj
                .findViewById(R.id.device_status_layout);


    }

    /**
     * Both argument values take the true path in the end, because false just calls again with
     * true. The true path reads the RSSI, updates the icon and reposts deviceRunnable after 1 s
     * while the adapter is on.
     */
    private void scanDeviceHandler(boolean setReadSignals) {
        if (setReadSignals) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();
            if (mBluetoothAdapter.isEnabled()) {

                mBluetoothLeService.readRssiValue();
                updateSignals(mBluetoothLeService.getRssiValue());

                handleScan.postDelayed(deviceRunnable, 1000);
            }

        } else {
            scanDeviceHandler(true);
        }
    }

    /**
     * Maps RSSI to an icon. Values strictly between -65 and 0 show logo_run, strictly between -80
     * and -65 show logo_int, and below -80 show logo_com. Exactly -65, exactly -80, or 0 and above
     * leave the icon as it was. Example: -70 shows logo_int.
     */
    private void updateSignals(int rssiVal) {
        if (!checkiconscan) {
            device_icon.setImageResource(R.drawable.grey_logo_run);
        } else {
            rssi_txt.setText("" + rssiVal);
            if ((0 > rssiVal) && (rssiVal > -65)) {
                device_icon.setImageResource(R.drawable.logo_run);
            } else if (-65 > rssiVal && rssiVal > -80) {
                device_icon.setImageResource(R.drawable.logo_int);
            } else if ((-80 > rssiVal)) {
                device_icon.setImageResource(R.drawable.logo_com);
            }
        }

    }

    private void setClickListener() {
        run_cycle.setOnClickListener(this);
        infoBttn.setOnClickListener(this);
        rl_sync_time.setOnClickListener(this);
    }

    /**
     * Shows the stored sync time, or empty text when none is stored.
     */
    public void showLastSyncTime() {
        if (!UVDISharedPreference.getDataSyncTime().equalsIgnoreCase("")) {
            last_synced_time_text.setText(UVDISharedPreference.getDataSyncTime());
        } else {
            if (UVDISharedPreference.getDataSyncTime().equalsIgnoreCase(
                    "0000-00-00 00:00:00"))
                last_synced_time_text.setText("");
            else
                last_synced_time_text.setText("");
        }

    }

    /**
     * Asks Upload_Fetch_Data_Sync for this device's sync data, but only when a network is
     * connected.
     */
    public void showLastSyncTimefirstlogin(){


        if (UvdiUtils.isNetworkConnected(mContext)) {

            new Upload_Fetch_Data_Sync().Fetch_Data_Sync(
                    getActivity(), deviceId);


        }
    }

    /**
     * The sync tap only switches commandStr, so the data request goes out when the reply now in
     * flight arrives. The run button resets the screen locally when it reads reset; otherwise it
     * opens the confirm dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.infoBttn:

                InfoPopup mInforPopup = new InfoPopup();
                mInforPopup.showInfoPopup(mContext);
                FlurryAgent.logEvent("Info Button Clicked");
                break;
            case R.id.rl_sync_time:
                if (checkRunningStatus) {

                    commandStr = UvdiConstant.commandCycleDatastr;
                    checkSync = true;
                }
                break;
            case R.id.run_stop_cycle_layout:
                if (run_stop_cycle_button_text.getText().toString()
                        .equalsIgnoreCase(reset_cycle_text)) {

                    defaultChanges();

                } else {
                    runCycleDialog();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Shows the ready screen, marks the cycle as not running, allows sync taps and lets the screen
     * turn off. It stores state code 1.
     */
    private void defaultChanges() {
        mAppInstance.setCycleRunning(false, deviceId);
        Awakelock(false);
        checkRunningStatus = true;

        timer_status_text.setText(device_ready_text);
        run_cycle.setBackgroundResource(R.drawable.run_cycle_btn_selector);
        run_stop_cycle_button_text.setText(run_cycle_text);
        timer_layout.setBackgroundColor(getResources().getColor(
                R.color.blue_layout_color));

        AppController.cycleStateMap.put(deviceId, (short) 1);
    }

    /**
     * Shows the red stopped screen with the last sync time, stores state code 5 and marks the
     * cycle as not running.
     */
    private void stopCycleChanges() {
        if (mAppInstance.getLastSyncTime(deviceId) != null)
            last_synced_time_text.setText(mAppInstance
                    .getLastSyncTime(deviceId));
        run_cycle.setBackgroundResource(R.drawable.run_cycle_btn_selector);
        timer_layout.setBackgroundColor(getResources().getColor(
                R.color.red_layout_color));
        run_stop_cycle_button_text.setText(run_cycle_text);
        timer_status_text.setText(cycle_stopped_text);

        AppController.cycleStateMap.put(deviceId, (short) 5);
        mAppInstance.setCycleRunning(false, deviceId);
        Awakelock(false);
    }

    /**
     * Shows the red interrupted screen and stores state code 3, and marks the cycle as not
     * running.
     */
    private void interruptCycleChanges() {

        run_cycle.setBackgroundResource(R.drawable.run_cycle_btn_selector);
        timer_layout.setBackgroundColor(getResources().getColor(
                R.color.red_layout_color));
        run_stop_cycle_button_text.setText(run_cycle_text);
        timer_status_text.setText(cycle_interrupted_text);

        AppController.cycleStateMap.put(deviceId, (short) 3);
        mAppInstance.setCycleRunning(false, deviceId);
        Awakelock(false);
    }

    /**
     * Cancels this device's timers in the shared AppController maps and clears its running flags.
     * With a connected status it also shows the stopped screen. Each lookup is checked for null,
     * so a device with no entry is skipped.
     */
    private void switchCheckAction() {

        if (deviceStatus.equalsIgnoreCase("connected"))
            stopCycleChanges();
        if (AppController._objStartupRunCycleTimerMap != null
                && AppController._objStartupRunCycleTimerMap.get(deviceId) != null)
            AppController._objStartupRunCycleTimerMap.get(deviceId).cancel();
        if (AppController._objRunCycleTimerMap != null
                && AppController._objRunCycleTimerMap.get(deviceId) != null)
            AppController._objRunCycleTimerMap.get(deviceId).cancel();
        if (AppController.isCycleRunningMap.get(deviceId) != null)
            if (AppController.isCycleRunningMap.get(deviceId)) {
                AppController.isCycleRunningMap.put(deviceId, false);
            }
        if (AppController.isLagCycleRunningMap.get(deviceId) != null)
            if (AppController.isLagCycleRunningMap.get(deviceId)) {
                AppController.isLagCycleRunningMap.put(deviceId, false);
            }
    }

    /**
     * Shows a confirm dialog whose text and slider depend on whether a cycle runs. The Writedone
     * branches close it later if the device state changes and the text no longer fits.
     */
    private void runCycleDialog() {

        dialog = new Dialog(getActivity(), R.style.FullHeightDialog);
        dialog.setContentView(R.layout.confirm_runcycle_popup);
        Window window = dialog.getWindow();
        window.setLayout(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        TextView cycle_detail_text = (TextView) dialog
                .findViewById(R.id.cycle_detail);
        if (mAppInstance.getCycleRunning(deviceId)) {
            cycle_detail_text.setText("CONFIRM\nSTOP CYCLE");
            cycle_detail_text.setTextColor(getResources().getColor(
                    R.color.red_text_color));
        } else {
            cycle_detail_text.setText("CONFIRM\nRUN CYCLE");
            cycle_detail_text.setTextColor(getResources().getColor(
                    R.color.green_text_color));
        }

        SwitchButton confirm_slider = (SwitchButton) dialog
                .findViewById(R.id.confirm_slider);
        stop_slider = (SwitchButton) dialog.findViewById(R.id.stop_slider);

        if (mAppInstance.getCycleRunning(deviceId)) {
            confirm_slider.setVisibility(View.GONE);
            stop_slider.setVisibility(View.VISIBLE);

        } else {
            stop_slider.setVisibility(View.GONE);
            confirm_slider.setVisibility(View.VISIBLE);

        }
        confirm_slider.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Confirming a run only sets commandStr to reset. The reset goes out with the next
                // reply's dispatch, and then start and countdown follow through the branches for
                // replies without Data.
                if (isChecked) {
                    FlurryAgent.logEvent("Cycle Started");
                    mProgressDialog = new ProgressDialog(getActivity());
                    mProgressDialog.setMessage("Running Cycle...");
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();

                    // If a cycle is already marked running, confirming clears its local timers and
                    // flags instead of starting a new cycle.
                    if (mAppInstance.getCycleRunning(deviceId)) {
                        switchCheckAction();
                    } else {
                        checkRunningStatus = false;
                        commandStr = UvdiConstant.commandResetstr;
                        cycle_start_time=UvdiUtils.getCurrentTimestamp("yyyy-MM-dd HH:mm:ss");

                    }

                    dialog.dismiss();
                }
            }
        });

        stop_slider.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stopping sets commandStr to stop, marks the cycle as not running locally and
                // cancels the device's timers. The stop request itself goes out with the next
                // reply's dispatch.
                if (isChecked) {


                    FlurryAgent.logEvent("Cycle Stopped");
                    Awakelock(false);
                    mProgressDialog = new ProgressDialog(getActivity());
                    mProgressDialog.setMessage("Stopping Cycle...");
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                    checkRunningStatus = true;

                    if (mAppInstance.getCycleRunning(deviceId)) {
                        // The last sync time is stamped only when the shared map marks the cycle
                        // as running.
                        if (AppController.isCycleRunningMap.get(deviceId) != null)
                            if (AppController.isCycleRunningMap.get(deviceId)) {
                                mAppInstance.setLastSyncTime(UvdiUtils.getCurrentTimestamp("yyyy-MM-dd HH:mm:ss"), deviceId);}
                       cycle_stop_time=UvdiUtils.getCurrentTimestamp("yyyy-MM-dd HH:mm:ss");

                        commandStr = UvdiConstant.commandStopCyclestr;

                        AppController.cycleStateMap.put(deviceId, (short) 5);
                        mAppInstance.setCycleRunning(false, deviceId);
                        Awakelock(false);

                        if (AppController._objStartupRunCycleTimerMap != null
                                && AppController._objStartupRunCycleTimerMap
                                .get(deviceId) != null)
                            AppController._objStartupRunCycleTimerMap.get(
                                    deviceId).cancel();
                        if (AppController._objRunCycleTimerMap != null
                                && AppController._objRunCycleTimerMap
                                .get(deviceId) != null)
                            AppController._objRunCycleTimerMap.get(deviceId)
                                    .cancel();
                        if (AppController.isCycleRunningMap.get(deviceId) != null)
                            if (AppController.isCycleRunningMap.get(deviceId)) {
                                AppController.isCycleRunningMap.put(deviceId,
                                        false);
                            }
                        if (AppController.isLagCycleRunningMap.get(deviceId) != null)
                            if (AppController.isLagCycleRunningMap
                                    .get(deviceId)) {
                                AppController.isLagCycleRunningMap.put(deviceId,
                                        false);
                            }
                    } else {
                        stopCycleChanges();

                    }
                    dialog.dismiss();
                }
            }
        });

        // The no button closes the dialog without changing any state.
        ImageView noBttn = (ImageView) dialog.findViewById(R.id.no_button);
        noBttn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Registers the receiver; from Android 13 it is not exported, so other apps cannot send to it.
     * It then takes back control of the link from the background services after 2 s.
     */
    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mGattUpdateReceiver,
                    makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mGattUpdateReceiver,
                    makeGattUpdateIntentFilter());
        }
        mAppInstance = AppController.getInstance();

        boolean isScreenOn;
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= 20) {
            isScreenOn = pm.isInteractive();
        } else {
            isScreenOn = pm.isScreenOn();
        }
        if (isScreenOn) {
            getActivity().stopService(new Intent(getActivity(), UVDIBleService.class));
            getActivity().stopService(new Intent(getActivity(), BleIntentService.class));
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // If the shared read flag is false, writing resumes from the shared piece
                    // list. Otherwise, after a trip through home, the chain restarts with a status
                    // request.
                    if (!UvdiConstant.checkRead) {

                        requestArrayList = UvdiConstant.serviceCommandsList;

                        countCompletedVal = UvdiConstant.runnningServicePosition;
                        // The shared position is advanced by one before use, so the piece after it
                        // is written next. Past the end of the list the reply is read instead.
                        countCompletedVal++;
                        if (countCompletedVal >= requestArrayList.size()) {

                            countCompletedVal = 0;

                            readBleCharacter(mBluetoothLeService.getGattServices());

                        } else {

                            BluetoothGattCharacteristic mGattCharac = mBluetoothLeService
                                    .getSupportedGattServices().getCharacteristic(
                                            BluetoothLeService.UUID_UVDI_WRITE_MEASUREMENT);

                            mGattCharac.setValue(requestArrayList.get(countCompletedVal));

                            countCompletedVal++;
                            mBluetoothLeService
                                    .writeCharacteristic(mGattCharac);
                        }

                    } else {
                        if (checkHomePressed) {
                            checkHomePressed = false;

                            commandStr = UvdiConstant.commandCycleStatustr;

                            writeCharater(
                                    mBluetoothLeService
                                            .getSupportedGattServices(),
                                    commandStr);
                        }

                    }

                }
            }, 2000);
        }
    }

    /**
     * Stops scanning. If the screen has gone off, the current piece index, command and pieces are
     * passed to UVDIBleService. Finally it saves the cycle state and unregisters the receiver,
     * which onResume registers again.
     */
    @Override
    @SuppressLint("NewApi")
    public void onPause() {
        super.onPause();
        scanLeDevice(false);

        boolean isScreenOn;
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= 20) {
            isScreenOn = pm.isInteractive();
        } else {
            isScreenOn = pm.isScreenOn();
        }
        if (!isScreenOn) {

            UvdiConstant.checkService = true;
            Intent mteIntent = new Intent(getActivity(), UVDIBleService.class);
            mteIntent.putExtra("position", countCompletedVal);
            mteIntent.putExtra("commandStr", commandStr);
            mteIntent.putExtra("requestArrayList", requestArrayList);
            getActivity().startService(mteIntent);

        }

        mAppInstance.saveCycleState(deviceId);
        getActivity().unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Removes the local countdown, RSSI, timeout and cycle-data runnables. If the screen is still
     * on, it marks a home trip for onResume and, when pieces are pending, starts BleIntentService
     * to carry them on.
     */
    @Override
    @SuppressLint("NewApi")
    public void onStop() {

        if (localCountdownHandler != null && localCountdownRunnable != null)
            localCountdownHandler.removeCallbacks(localCountdownRunnable);
        if (handleScan != null && deviceRunnable != null)
            handleScan.removeCallbacks(deviceRunnable);
        if (timeOutHandler != null && timeOutHandler != null)
            timeOutHandler.removeCallbacks(timeOutRunnable);
        if (cycleDataHandler != null && cycleDataHandler != null)
            cycleDataHandler.removeCallbacks(cycleDataRunnable);
        boolean isScreenOn;
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= 20) {
            isScreenOn = pm.isInteractive();
        } else {
            isScreenOn = pm.isScreenOn();
        }
        if (isScreenOn) {
            checkHomePressed = true;

            if (UvdiConstant.serviceCommandsList.size() > 0) {

                Log.v("BLEIntent", "" + UvdiConstant.runnningServicePosition);
                Log.v("BLEIntent", "" + UvdiConstant.serviceCommandsList.get(UvdiConstant.runnningServicePosition));
                Intent mteIntent = new Intent(getActivity(), BleIntentService.class);
                getActivity().startService(mteIntent);
            }

        }
        super.onStop();
        FlurryAgent.onEndSession(mContext);
    }

    /**
     * Keeps the screen on through the window flag when true and clears the flag when false.
     */
    private void Awakelock(boolean flag) {
        PowerManager pm = (PowerManager) getActivity().getSystemService(
                Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "");
        if (flag) {
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Starts an analytics session, which onStop ends.
     */
    @Override
    public void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(getActivity(), "YOUR_FLURRY_API_KEY");
    }

    /**
     * Lists the actions the receiver handles. It also includes actions that reach it only through
     * the Writedone extra check or that match no branch.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valbebex.uvdi.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.valbebex.uvdi.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.valbebex.uvdi.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.valbebex.uvdi.INSERTCOMPLETED");
        intentFilter.addAction("com.valbebex.uvdi.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.valbebex.uvdi.TIMEOUTException");
        intentFilter.addAction("com.valbebex.uvdi.EXTRA_DATA");
        intentFilter.addAction("com.valbebex.uvdi.EXCEPTIONHANDLE");
        intentFilter.addAction("com.valbebex.uvdi.NONSEQUENTIAL");
        intentFilter.addAction(BLE_STATE);

        return intentFilter;

    }

    // Counts the timers down locally while the device is out of range
    Runnable localCountdownRunnable = new Runnable() {

        @Override
        public void run() {
            // Back in range, the loop stops and the device's own replies take over the timer
            // display.
            if (checkRange) {
                localCountdownHandler.removeCallbacks(localCountdownRunnable);
            } else {

                // Keeps the offline mode steady: the last mode ticked wins over whatever
                // commandStr now holds.
                if(!lastDummyCommand.equalsIgnoreCase("")){
                    commandStr=lastDummyCommand;
                }
                // Cycle-timer mode removes one second on each run. Example: a saved 61000 becomes
                // 60000 and is shown as "01:00". When the value is zero or below, nothing is
                // reposted and the loop ends.
                if (!UVDISharedPreference.getCurrentCycleTimeTimer()
                        .equalsIgnoreCase("")
                        && commandStr
                        .equalsIgnoreCase(UvdiConstant.commandCycleTimeTimerstr)) {
                    long mLong = Integer.parseInt(UVDISharedPreference
                            .getCurrentCycleTimeTimer());
                    lastDummyCommand = commandStr;
                    if (mLong > 0) {
                        long timeLong=mLong - 1000;
                        UVDISharedPreference
                                .setCurrentCycleTimeTimer(timeLong + "");

                        if (timeLong < 3600000) {
                            String strLabel = convertToMinutes(mLong - 1000);
                            timer_text_1.setText(strLabel);
                            timer_text_1.setTextSize(130);
                        } else {
                            String strLabel = converttohours(mLong - 1000);
                            timer_text_1.setText(strLabel);
                            timer_text_1.setTextSize(70);
                        }

                        localCountdownHandler.removeCallbacks(localCountdownRunnable);
                        localCountdownHandler.postDelayed(localCountdownRunnable, 1000);
                        timer_status_text.setText(cycle_timer_text);
                    }
                } else if (!UVDISharedPreference
                        .getCurrentCountdownTimer().equalsIgnoreCase("")
                        && commandStr
                        .equalsIgnoreCase(UvdiConstant.commandCountdownTimerstr) && checkDummy) {
                    long mLong = Integer.parseInt(UVDISharedPreference
                            .getCurrentCountdownTimer());

                    lastDummyCommand = commandStr;
                    if (mLong > 0) {


                        String strLabel = convertToMinutes(mLong - 1000);
                        long timeLong=mLong - 1000;
                        UVDISharedPreference
                                .setCurrentCountdownTimer(timeLong + "");
                        timer_text_1.setText(strLabel);
                        localCountdownHandler.removeCallbacks(localCountdownRunnable);
                        localCountdownHandler.postDelayed(localCountdownRunnable, 1000);
                        timer_status_text.setText(countdown_timer_text);
                    } else {

                        // When the countdown is used up, it switches to cycle-timer mode starting
                        // from the full length minus one second. Example: a default of 900 stores
                        // 899000 and shows "14:59".
                        commandStr = UvdiConstant.commandCycleTimeTimerstr;

                        lastDummyCommand = commandStr;

                        long defalut=Integer.parseInt(cycleDefaultTime) * 1000;

                        UVDISharedPreference
                                .setCurrentCycleTimeTimer(defalut + "");

                        long mDefaultTime = Integer.parseInt(UVDISharedPreference
                                .getCurrentCycleTimeTimer());

                        long timeLong=mDefaultTime-1000;
                        UVDISharedPreference
                                .setCurrentCycleTimeTimer(timeLong + "");


                        if (timeLong < 3600000) {
                            String strLabel = convertToMinutes(mDefaultTime - 1000);
                            timer_text_1.setText(strLabel);
                            timer_text_1.setTextSize(130);
                        } else {
                            String strLabel = converttohours(mDefaultTime - 1000);
                            timer_text_1.setText(strLabel);
                            timer_text_1.setTextSize(70);
                        }

                        localCountdownHandler.removeCallbacks(localCountdownRunnable);
                        localCountdownHandler.postDelayed(localCountdownRunnable, 1000);
                        timer_status_text.setText(cycle_timer_text);
                    }
                }
            }
        }
    };

}
