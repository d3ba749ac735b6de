/*
 * Shows and drives a timed cycle for one device named by the launching intent: a 30-second startup
 * countdown, then a 60-second run countdown, each a CountDownTimer ticking once a second. Cycle
 * progress is kept in static maps on AppController keyed by deviceId. These hold the running
 * flags, the remaining milliseconds (-1 meaning none left), the live timers and a short state
 * code, so a cycle outlives this screen being closed and reopened. On each resume getPreCycleState
 * reads those maps, restarts any timer still marked running from its saved remaining time, and
 * applies the view for the saved timer status. The run/stop button opens a confirmation dialog
 * whose slider starts the startup countdown or stops the cycle, and each state-change method
 * restyles the screen and writes the matching state code.
 */
package com.valbebex.uvdi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbebex.uvdi.utils.AppController;
import com.valbebex.uvdi.utils.InfoPopup;
import com.valbebex.uvdi.utils.UvdiUtils;
import com.flurry.android.FlurryAgent;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.concurrent.TimeUnit;

/**
 * Activity for a device whose status is fixed by the intent extras; the same state codes 1 to 6
 * are used both in cycleStateMap and in the saved timer status read by getPreCycleState.
 */
@SuppressLint("NewApi")
public class DisabledDeviceOperation extends Activity implements View.OnClickListener {
    /**
     * The run/stop button label also acts as state: onClick compares it with reset_cycle_text to
     * choose between resetting the view and opening the confirmation dialog.
     */
    TextView timer_status_text, run_stop_cycle_button_text;
    /**
     * timer_text_1 receives the whole mm:ss string, while timer_text_2, timer_text_4 and
     * timer_text_5 receive single digits; timer_text_3 is only given a font and colors here, never
     * text.
     */
    TextView timer_text_1, timer_text_2, timer_text_3, timer_text_4, timer_text_5;
    TextView last_synced_time_text, device_status;
    TextView tvheading;
    LinearLayout timer_layout;
    LinearLayout run_cycle;

    ImageView infoBttn, device_icon;

    private Context mContext;
    /**
     * Text resources filled once by getStrings in onCreate and used by the state-change methods.
     */
    private String cycle_timer_text;
    private String cycle_completed_text;
    private String cycle_interrupted_text;
    private String cycle_stopped_text;
    private String device_ready_text;
    private String countdown_timer_text;
    private String run_cycle_text;
    private String stop_cycle_text;
    private String reset_cycle_text;
    /**
     * deviceId is the key into every AppController map used here; deviceStatus is compared with
     * "In Range" for styling and with "connected" when a cycle is stopped.
     */
    private String deviceName = "", deviceId = "", deviceStatus = "";

    /**
     * Set in onResume, which runs before getPreCycleState, onPause and any click that reaches the
     * dialog.
     */
    private AppController mAppInstance;

    /**
     * Length of the main run phase in milliseconds: 60000 ms is one minute, which is the 01:00
     * shown by defaultChanges.
     */
    private final long RUN_CYCLE_TIME = 60000;
    /**
     * Length of the startup phase that precedes the run phase: 30000 ms, or 30 seconds.
     */
    private final long STARTUP_RUN_CYCLE_TIME = 30000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initialize, which writes deviceName into the heading and calls equals
        // on deviceStatus, so the intent has to carry the deviceStatus extra.
        getIntentData();

        // The layout has to be inflated before initialize can find any view by id.
        setContentView(R.layout.device_operation_new_disabled);

        // Assigned here because onStart, which runs right after onCreate, hands mContext to
        // FlurryAgent.
        mContext = DisabledDeviceOperation.this;

        getStrings();
        initialize();
        // Listeners are attached last because they need the views that initialize looks up.
        setClickListener();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mAppInstance = AppController.getInstance();
        // Restores the view and any live timer from the shared maps each time the screen comes
        // back, which also covers the first display.
        getPreCycleState();
    }

    private void getStrings() {
        cycle_timer_text = getResources().getString(R.string.cycle_timer_text);
        cycle_completed_text = getResources().getString(
                R.string.cycle_completed_text);
        cycle_interrupted_text = getResources().getString(
                R.string.cycle_interrupted_text);
        cycle_stopped_text = getResources()
                .getString(R.string.cycle_stopped_text);

        device_ready_text = getResources().getString(R.string.device_ready_text);
        countdown_timer_text = getResources().getString(
                R.string.countdown_timer_text);
        run_cycle_text = getResources().getString(R.string.run_cycle_text);
        stop_cycle_text = getResources().getString(R.string.stop_cycle_text);
        reset_cycle_text = getResources().getString(R.string.reset_cycle_text);
    }

    private void getIntentData() {
        deviceId = getIntent().getStringExtra("deviceId");
        deviceName = getIntent().getStringExtra("deviceName");
        deviceStatus = getIntent().getStringExtra("deviceStatus");
    }

    private void initialize() {

        // One digital-style font from the assets folder is shared by all five timer views.
        Typeface math_font = Typeface.createFromAsset(getAssets(),
                "fonts/digital-7 (mono).ttf");
        timer_text_1 = (TextView) findViewById(R.id.timer_text_1);
        timer_text_1.setTypeface(math_font);

        timer_text_2 = (TextView) findViewById(R.id.timer_text_2);
        timer_text_2.setTypeface(math_font);

        timer_text_3 = (TextView) findViewById(R.id.timer_text_3);
        timer_text_3.setTypeface(math_font);

        timer_text_4 = (TextView) findViewById(R.id.timer_text_4);
        timer_text_4.setTypeface(math_font);

        timer_text_5 = (TextView) findViewById(R.id.timer_text_5);
        timer_text_5.setTypeface(math_font);

        last_synced_time_text = (TextView) findViewById(R.id.last_synced_time_text);

        tvheading = (TextView) findViewById(R.id.tvheading);
        tvheading.setText(deviceName);

        infoBttn = (ImageView) findViewById(R.id.infoBttn);

        device_status = (TextView) findViewById(R.id.device_status);
        device_status.setText(deviceStatus);
        // Only the exact status "In Range" gets the green text; any other status keeps the
        // layout's default color.
        if (deviceStatus.equals("In Range")) {
            device_status.setTextColor(getResources().getColor(
                    R.color.green_inrange_text_color));
        }

        run_cycle = (LinearLayout) findViewById(R.id.run_stop_cycle_layout);
        timer_layout = (LinearLayout) findViewById(R.id.timer_layout);
        run_stop_cycle_button_text = (TextView) findViewById(R.id.run_stop_cycle_button_text);
        timer_status_text = (TextView) findViewById(R.id.timer_status_text);
        device_icon = (ImageView) findViewById(R.id.device_icon);
        if (deviceStatus.equals("In Range")) {
            device_icon.setImageResource(R.drawable.logo_com_g);
        } else {
            device_icon.setImageResource(R.drawable.grey_logo_com);
        }

    }

    private void setClickListener() {
        infoBttn.setOnClickListener(this);
        run_cycle.setOnClickListener(this);
	}

    /**
     * Rebuilds screen state from AppController for this device, and does nothing at all when
     * savedValuesDataMap has no entry for deviceId.
     */
    private void getPreCycleState() {
        // Precheck Current Cycle Status
        if (AppController.savedValuesDataMap.get(deviceId) != null) {
            // The main run phase is still marked running, so it is resumed: state 4 is saved and
            // the run timer restarts from the last remaining time, so 42000 ms left continues from
            // 00:42.
            if (AppController.isCycleRunningMap.get(deviceId) != null
                    && AppController.isCycleRunningMap.get(deviceId)) {
                if (AppController.remainingMillisMap.get(deviceId) != null
                        && AppController.remainingMillisMap.get(deviceId) != -1) {
                    AppController.cycleStateMap.put(deviceId, (short) 4);
                    mAppInstance.saveCycleState(deviceId);
                    startRunCycleTimer(AppController.remainingMillisMap
                            .get(deviceId));
                }
            } else if (AppController.savedValuesDataMap.get(deviceId)
                    .get_objTimerStatus() != 1) {
                // Not running and the saved status is not ready (1). A valid remaining time means
                // the cycle was stopped part-way, because switchCheckAction cancels timers without
                // clearing remainingMillisMap, so that time is shown frozen with state 5.
                if (AppController.remainingMillisMap.get(deviceId) != null
                        && AppController.remainingMillisMap.get(deviceId) != -1) {
                    AppController.cycleStateMap.put(deviceId, (short) 5);
                    mAppInstance.saveCycleState(deviceId);
                    String time = convertToMinutes(AppController.remainingMillisMap
                            .get(deviceId));
                    final String[] time_array = time.split(":");

                    timer_text_1.setText(time);
                    // Digit split of "mm:ss": for "01:05" time_array is ["01","05"], giving
                    // timer_text_2 "1", timer_text_4 "0" and timer_text_5 "5"; the tens digit of
                    // the minutes is not shown separately.
                    timer_text_2.setText(time_array[0].substring(1));
                    timer_text_4.setText(time_array[1].substring(0, 1));
                    timer_text_5.setText(time_array[1].substring(1));
                } else {
                    // A remaining time that is absent or -1 means the run timer finished, so state
                    // 2 is saved and the display is zeroed.
                    AppController.cycleStateMap.put(deviceId, (short) 2);
                    mAppInstance.saveCycleState(deviceId);

                    timer_text_1.setText("00" + ":" + "00");
                    timer_text_2.setText("0");
                    timer_text_4.setText("0");
                    timer_text_5.setText("0");
                }
            }

            // The startup phase is handled the same way using its own flag and remaining-time map:
            // if it is still marked running, state 6 is saved and the startup timer restarts from
            // what was left.
            if (AppController.isLagCycleRunningMap.get(deviceId) != null
                    && AppController.isLagCycleRunningMap.get(deviceId)) {
                if (AppController.remainingStartupMillisMap.get(deviceId) != null
                        && AppController.remainingStartupMillisMap.get(deviceId) != -1) {

                    AppController.cycleStateMap.put(deviceId, (short) 6);
                    mAppInstance.saveCycleState(deviceId);

                    startStartupRunCycleTimer(AppController.remainingStartupMillisMap
                            .get(deviceId));
                }
            } else if (AppController.remainingStartupMillisMap.get(deviceId) != null
                    && AppController.remainingStartupMillisMap.get(deviceId) != -1) {
                // The startup time is valid but the phase is not running, which means it was
                // stopped during startup; its frozen time is shown with state 5 unless the saved
                // status is ready (1).
                if (AppController.savedValuesDataMap.get(deviceId)
                        .get_objTimerStatus() != 1) {
                    AppController.cycleStateMap.put(deviceId, (short) 5);
                    mAppInstance.saveCycleState(deviceId);
                    String time = convertToMinutes(AppController.remainingStartupMillisMap
                            .get(deviceId));
                    final String[] time_array = time.split(":");

                    timer_text_1.setText(time);
                    timer_text_2.setText(time_array[0].substring(1));
                    timer_text_4.setText(time_array[1].substring(0, 1));
                    timer_text_5.setText(time_array[1].substring(1));
                }
            }

            // Applies the view for the saved timer status. Every handler also writes cycleStateMap
            // and most set the running flag, so the code saved earlier in this method can be
            // replaced in memory; onPause saves whatever is current. A status outside 1 to 6
            // leaves the layout as inflated.
            switch (AppController.savedValuesDataMap.get(deviceId)
                    .get_objTimerStatus()) {
                case 1:
                    defaultChanges();
                    break;
                case 2:
                    completeCycleChanges();
                    break;
                case 3:
                    interruptCycleChanges();
                    break;
                case 4:
                    runCycleChanges();
                    break;
                case 5:
                    stopCycleChanges();
                    break;
                case 6:
                    runLagCycleChanges();
                    break;
            }
            // The last sync time is shown only when one has been recorded for this device.
            if (mAppInstance.getLastSyncTime(deviceId) != null) {
                last_synced_time_text.setText(mAppInstance
                        .getLastSyncTime(deviceId));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.run_stop_cycle_layout:
                // The comparison ignores case: when the label matches the reset text, the click
                // returns the screen to the ready view instead of opening the dialog.
                if (run_stop_cycle_button_text.getText().toString()
                        .equalsIgnoreCase(reset_cycle_text))
                    defaultChanges();
                else
                    runCycleDialog();
                break;
            case R.id.infoBttn:
                new InfoPopup().showInfoPopup(mContext);
                break;
        }

    }

  
    /**
     * Builds a centered confirmation dialog with two sliders. Only one slider is visible at a
     * time, chosen by whether AppController reports the cycle as running when the dialog opens.
     * The running state is read again when a slider is checked.
     */
    private void runCycleDialog() {
        final Dialog dialog = new Dialog(DisabledDeviceOperation.this,
                R.style.FullHeightDialog);
        dialog.setContentView(R.layout.confirm_runcycle_popup);
        Window window = dialog.getWindow();
        window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        TextView cycle_detail_text = (TextView) dialog
                .findViewById(R.id.cycle_detail);

        // getCycleRunning is true during both the startup and the run phase, because
        // runLagCycleChanges and runCycleChanges both set it.
        if (mAppInstance.getCycleRunning(deviceId)) {
            cycle_detail_text.setText("CONFIRM" + "\n" + "STOP CYCLE");
            cycle_detail_text.setTextColor((getResources()
                    .getColor(R.color.red_text_color)));

        } else {
            cycle_detail_text.setText("CONFIRM" + "\n" + "RUN CYCLE");
            cycle_detail_text.setTextColor((getResources()
                    .getColor(R.color.green_text_color)));

        }

        SwitchButton confirm_slider = (SwitchButton) dialog
                .findViewById(R.id.confirm_slider);
        SwitchButton stop_slider = (SwitchButton) dialog
                .findViewById(R.id.stop_slider);

        // If Cycle already Running

        if (mAppInstance.getCycleRunning(deviceId)) {
            confirm_slider.setVisibility(View.GONE);
            stop_slider.setVisibility(View.VISIBLE);
        } else {
            stop_slider.setVisibility(View.GONE);
            confirm_slider.setVisibility(View.VISIBLE);
        }
        // The confirm slider is shown only when no cycle is running. Checking it starts the
        // startup phase, which then hands over to the run phase when its timer finishes.
        confirm_slider
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {

                        // The dialog closes only when a slider is turned on; turning it off does
                        // nothing.
                        if (isChecked) {
                            if (mAppInstance.getCycleRunning(deviceId)) {
                                switchCheckAction();
                            } else {
                                runLagCycleChanges();
                                startStartupRunCycleTimer(STARTUP_RUN_CYCLE_TIME);
                            }
                            dialog.dismiss();
                        }

                    }

                });
        // The stop slider is shown only while a cycle runs. If the cycle ended while the dialog
        // was open, checking it starts the run phase straight away with RUN_CYCLE_TIME and skips
        // the startup phase.
        stop_slider.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    if (mAppInstance.getCycleRunning(deviceId)) {

                        // The sync time is stamped only when the main run phase is running, not
                        // when the cycle is stopped during startup.
                        if (AppController.isCycleRunningMap.get(deviceId) != null
                                && AppController.isCycleRunningMap
                                .get(deviceId)) {
                            mAppInstance.setLastSyncTime(UvdiUtils
                                            .getCurrentTimestamp("MM/dd/yyyy hh:mm a"),
                                    deviceId);
                        }

                        switchCheckAction();

                    } else {
                        runCycleChanges();
                        startRunCycleTimer(RUN_CYCLE_TIME);
                    }
                    dialog.dismiss();
                }

            }
        });

        // The no button just closes the dialog and leaves all state untouched.
        ImageView noBttn = (ImageView) dialog.findViewById(R.id.no_button);
        noBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide animations for leaving this screen.
        overridePendingTransition(R.anim.r_slide_out, R.anim.r_slide_in);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the current state code for this device, including any change a handler made
        // after getPreCycleState saved.
        mAppInstance.saveCycleState(deviceId);
    }

    /**
     * Restores the ready view with 01:00 and writes state 1. It does not cancel timers or clear
     * the running flag; it is reached only from saved status 1 or from the reset label.
     */
    private void defaultChanges() {

        timer_status_text.setText(device_ready_text);
        if (deviceStatus.equals("In Range")) {
            timer_status_text.setTextColor(getResources().getColor(
                    R.color.green_inrange_text_color));

        }

        run_stop_cycle_button_text.setText(run_cycle_text);
        timer_text_1.setText("01" + ":" + "00");
        timer_text_2.setText("1");
        timer_text_4.setText("0");
        timer_text_5.setText("0");
        timer_layout
                .setBackgroundColor(getResources().getColor(
                        R.color.disable_grey_layout_color));
        AppController.cycleStateMap.put(deviceId, (short) 1);
    }

    /**
     * Startup-phase view and state 6. It sets the running flag so that a dialog opened during
     * startup offers the stop slider.
     */
    private void runLagCycleChanges() {
        if (deviceStatus.equals("In Range")) {
            device_icon.setImageResource(R.drawable.logo_run_g);

        } else {
            device_icon.setImageResource(R.drawable.grey_logo_run);

        }
        run_cycle.setBackgroundResource(R.drawable.disabled_btn_selector);
        run_stop_cycle_button_text.setText(stop_cycle_text);

        timer_status_text.setText(countdown_timer_text);

        if (deviceStatus.equals("In Range")) {
            timer_status_text.setTextColor(getResources().getColor(
                    R.color.green_inrange_text_color));
            timer_text_1.setTextColor(getResources().getColor(
                    R.color.green_inrange_text_color));
            timer_text_2.setTextColor(getResources().getColor(
                    R.color.green_inrange_text_color));
            timer_text_3.setTextColor(getResources().getColor(
                    R.color.green_inrange_text_color));
            timer_text_4.setTextColor(getResources().getColor(
                    R.color.green_inrange_text_color));
            timer_text_5.setTextColor(getResources().getColor(
                    R.color.green_inrange_text_color));
        }

        AppController.cycleStateMap.put(deviceId, (short) 6);
        mAppInstance.setCycleRunning(true, deviceId);
        timer_layout
                .setBackgroundColor(getResources().getColor(
                        R.color.disable_grey_layout_color));

    }

    /**
     * Run-phase view and state 4, used when the startup timer finishes, when a cycle is resumed,
     * or when the stop slider starts a run directly.
     */
    private void runCycleChanges() {
        if (deviceStatus.equals("In Range")) {
            device_icon.setImageResource(R.drawable.logo_run_g);

        } else {
            device_icon.setImageResource(R.drawable.grey_logo_run);

        }
        run_cycle.setBackgroundResource(R.drawable.disabled_btn_selector);
        run_stop_cycle_button_text.setText("STOP CYCLE");
        timer_status_text.setText(cycle_timer_text);

        if (deviceStatus.equals("In Range")) {
            timer_status_text.setTextColor(getResources().getColor(
                    R.color.green_inrange_text_color));
            timer_text_1.setTextColor(getResources().getColor(
                    R.color.green_inrange_text_color));
            timer_text_2.setTextColor(getResources().getColor(
                    R.color.green_inrange_text_color));
            timer_text_3.setTextColor(getResources().getColor(
                    R.color.green_inrange_text_color));
            timer_text_4.setTextColor(getResources().getColor(
                    R.color.green_inrange_text_color));
            timer_text_5.setTextColor(getResources().getColor(
                    R.color.green_inrange_text_color));
        }

        AppController.cycleStateMap.put(deviceId, (short) 4);
        mAppInstance.setCycleRunning(true, deviceId);
        timer_layout
                .setBackgroundColor(getResources().getColor(
                        R.color.disable_grey_layout_color));

    }

    /**
     * Completed view and state 2, with the running flag cleared. The last sync time is read first,
     * so startRunCycleTimer stamps the time before calling this method.
     */
    private void completeCycleChanges() {
        if (mAppInstance.getLastSyncTime(deviceId) != null) {
            last_synced_time_text.setText(mAppInstance
                    .getLastSyncTime(deviceId));
        }
        if (deviceStatus.equals("In Range")) {
            device_icon.setImageResource(R.drawable.logo_com_g);

        } else {
            device_icon.setImageResource(R.drawable.grey_logo_com);

        }
        run_cycle.setBackgroundResource(R.drawable.disabled_btn_selector);
        // With this label the next button click resets to the ready view instead of opening the
        // dialog.
        run_stop_cycle_button_text.setText("RESET CYCLE");

        timer_status_text.setText(cycle_completed_text);

        if (deviceStatus.equals("In Range")) {
            timer_status_text.setTextColor(getResources().getColor(
                    R.color.blue_layout_color));
            timer_text_1.setTextColor(getResources().getColor(
                    R.color.blue_layout_color));
            timer_text_2.setTextColor(getResources().getColor(
                    R.color.blue_layout_color));
            timer_text_3.setTextColor(getResources().getColor(
                    R.color.blue_layout_color));
            timer_text_4.setTextColor(getResources().getColor(
                    R.color.blue_layout_color));
            timer_text_5.setTextColor(getResources().getColor(
                    R.color.blue_layout_color));

        }

        AppController.cycleStateMap.put(deviceId, (short) 2);
        mAppInstance.setCycleRunning(false, deviceId);
        timer_layout
                .setBackgroundColor(getResources().getColor(
                        R.color.disable_grey_layout_color));
    }

    /**
     * Interrupted view and state 3, chosen by switchCheckAction when the device status is anything
     * other than "connected".
     */
    private void interruptCycleChanges() {
        if (deviceStatus.equals("In Range")) {
            device_icon.setImageResource(R.drawable.logo_int_g);

        } else {
            device_icon.setImageResource(R.drawable.grey_logo_int);

        }
        run_cycle.setBackgroundResource(R.drawable.disabled_btn_selector);
        run_stop_cycle_button_text.setText("RESET CYCLE");

        timer_status_text.setText(cycle_interrupted_text);

        if (deviceStatus.equals("In Range")) {
            timer_status_text.setTextColor(getResources().getColor(
                    R.color.green_inrange_text_color));
        }

        AppController.cycleStateMap.put(deviceId, (short) 3);
        mAppInstance.setCycleRunning(false, deviceId);
        timer_layout
                .setBackgroundColor(getResources().getColor(
                        R.color.disable_grey_layout_color));
    }

    /**
     * Stopped view and state 5, chosen by switchCheckAction when the device status is "connected"
     * in any letter case.
     */
    private void stopCycleChanges() {
        if (mAppInstance.getLastSyncTime(deviceId) != null) {
            last_synced_time_text.setText(mAppInstance
                    .getLastSyncTime(deviceId));
        }
        if (deviceStatus.equals("In Range")) {
            device_icon.setImageResource(R.drawable.logo_com_g);

        } else {
            device_icon.setImageResource(R.drawable.grey_logo_com);

        }
        run_cycle.setBackgroundResource(R.drawable.disabled_btn_selector);

        run_stop_cycle_button_text.setText("RESET CYCLE");

        timer_status_text.setText(cycle_stopped_text);

        if (deviceStatus.equals("In Range")) {
            timer_status_text.setTextColor(getResources().getColor(
                    R.color.green_inrange_text_color));
        }

        AppController.cycleStateMap.put(deviceId, (short) 5);
        mAppInstance.setCycleRunning(false, deviceId);
        timer_layout
                .setBackgroundColor(getResources().getColor(
                        R.color.disable_grey_layout_color));
    }

    /**
     * Counts down the startup phase for this device. Any earlier startup timer stored for it is
     * cancelled first, so only one ticks at a time. The new timer is stored so that it can be
     * cancelled later by this method or by switchCheckAction.
     */
    private void startStartupRunCycleTimer(final long timeForCounter) {

        if (AppController._objStartupRunCycleTimerMap != null
                && AppController._objStartupRunCycleTimerMap.get(deviceId) != null) {
            AppController._objStartupRunCycleTimerMap.get(deviceId).cancel();
        }

        CountDownTimer _objStartupRunCycleTimer =

                new CountDownTimer(timeForCounter, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Recording the remaining time on every tick lets getPreCycleState restart
                        // from the same point after the screen is reopened.
                        AppController.remainingStartupMillisMap.put(deviceId,
                                millisUntilFinished);

                        String time = convertToMinutes(millisUntilFinished);

                        final String[] time_array = time.split(":");

                        timer_text_1.setText(time);
                        timer_text_2.setText(time_array[0].substring(1));
                        timer_text_4.setText(time_array[1].substring(0, 1));
                        timer_text_5.setText(time_array[1].substring(1));

                        AppController.isLagCycleRunningMap.put(deviceId, true);

                    }

                    @Override
                    public void onFinish() {
                        timer_text_1.setText("00" + ":" + "00");
                        timer_text_2.setText("0");
                        timer_text_4.setText("0");
                        timer_text_5.setText("0");

                        // At the end of startup the run phase begins with a full RUN_CYCLE_TIME.
                        // The -1 marker and the cleared flag that follow stop getPreCycleState
                        // from restarting or showing the startup phase.
                        runCycleChanges();
                        startRunCycleTimer(RUN_CYCLE_TIME);

                        AppController.remainingStartupMillisMap
                                .put(deviceId, (long) -1);
                        AppController.isLagCycleRunningMap.put(deviceId, false);

                    }
                }.start();

        // Saved under deviceId so that a later call can find and cancel this timer.
        AppController._objStartupRunCycleTimerMap.put(deviceId,
                _objStartupRunCycleTimer);

    }

    /**
     * Counts down the main run phase in the same way as the startup timer: any previous timer is
     * cancelled, the remaining time is recorded each second, and the new timer is stored by
     * deviceId.
     */
    private void startRunCycleTimer(final long timeForCounter) {

        if (AppController._objRunCycleTimerMap != null
                && AppController._objRunCycleTimerMap.get(deviceId) != null) {
            AppController._objRunCycleTimerMap.get(deviceId).cancel();

        }

        CountDownTimer _objRunCycleTimer =

                new CountDownTimer(timeForCounter, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        AppController.remainingMillisMap.put(deviceId,
                                millisUntilFinished);

                        String time = convertToMinutes(millisUntilFinished);

                        final String[] time_array = time.split(":");

                        timer_text_1.setText(time);
                        timer_text_2.setText(time_array[0].substring(1));
                        timer_text_4.setText(time_array[1].substring(0, 1));
                        timer_text_5.setText(time_array[1].substring(1));

                        // The flag is set on every tick, so a resumed or newly started timer marks
                        // the cycle as running again.
                        AppController.isCycleRunningMap.put(deviceId, true);

                    }

                    @Override
                    public void onFinish() {
                        // The time is stamped before completeCycleChanges because that method
                        // displays the last sync time.
                        mAppInstance.setLastSyncTime(UvdiUtils
                                        .getCurrentTimestamp("MM/dd/yyyy hh:mm a"),
                                deviceId);
                        completeCycleChanges();

                        timer_text_1.setText("00" + ":" + "00");
                        timer_text_2.setText("0");
                        timer_text_4.setText("0");
                        timer_text_5.setText("0");
                        // The -1 marker plus the cleared flag make getPreCycleState take the
                        // completed branch (state 2 with zeros) on the next resume.
                        AppController.remainingMillisMap.put(deviceId, (long) -1);
                        AppController.isCycleRunningMap.put(deviceId, false);

                    }
                }.start();

        AppController._objRunCycleTimerMap.put(deviceId, _objRunCycleTimer);

    }

    /**
     * Formats milliseconds as zero-padded minutes within the hour and seconds within the minute:
     * 65400 ms gives 1 minute and 65 - 60 = 5 seconds, so "01:05". Whole hours are dropped, so
     * 3725000 ms also gives "02:05".
     */
    private String convertToMinutes(long millis) {
        return String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis)
                        - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
                        .toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                        .toMinutes(millis)));
    }

    /**
     * Ends a cycle in either phase. It first picks the stopped or interrupted view, then cancels
     * both timers and clears both running flags. The remaining-time maps are left as they are, so
     * a reopened screen shows the time at which the cycle ended.
     */
    private void switchCheckAction() {
        if (deviceStatus.equalsIgnoreCase("connected"))
            stopCycleChanges();
        else
            interruptCycleChanges();

        // Both timers are cancelled because the stop can happen during either phase, and a startup
        // timer left running would start a run phase from its onFinish.
        if (AppController._objStartupRunCycleTimerMap != null
                && AppController._objStartupRunCycleTimerMap.get(deviceId) != null) {
            AppController._objStartupRunCycleTimerMap.get(deviceId).cancel();

        }
        if (AppController._objRunCycleTimerMap != null
                && AppController._objRunCycleTimerMap.get(deviceId) != null) {
            AppController._objRunCycleTimerMap.get(deviceId).cancel();

        }
        if (AppController.isCycleRunningMap.get(deviceId) != null
                && AppController.isCycleRunningMap.get(deviceId)) {

            AppController.isCycleRunningMap.put(deviceId, false);
        }
        if (AppController.isLagCycleRunningMap.get(deviceId) != null
                && AppController.isLagCycleRunningMap.get(deviceId)) {

            AppController.isLagCycleRunningMap.put(deviceId, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opened here is closed in onStop, so it covers the time the screen
        // is visible.
        FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(mContext);
    }
}
