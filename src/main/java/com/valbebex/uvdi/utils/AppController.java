/*
 * Keeps process-wide state for the app: it starts Flurry analytics when the application is
 * created, exposes itself as a singleton, and holds static maps keyed by device id that track each
 * device's cycle state, timers and saved operating values. The set and save methods create one
 * DeviceOprStateBean per device id in savedValuesDataMap on first use and then update a single
 * field of it, so later calls for the same id change that same bean.
 */
package com.valbebex.uvdi.utils;

import android.app.Application;
import android.os.CountDownTimer;

import com.valbebex.bean.DeviceOprStateBean;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class AppController extends Application {

    public static ArrayList<String> _objAddedItemList = new ArrayList<>();
    public static ArrayList<String> _objNewSelectedItemList = new ArrayList<>();
    public static ArrayList<String> _objUnselectedItemList = new ArrayList<>();

    int rssiglobal;
    /**
     * These maps are static and keyed by device id, so they outlive any one screen and are shared
     * by every caller in the process.
     */
    public static HashMap<String, Short> cycleStateMap = new HashMap<>();
    public static HashMap<String, Long> remainingMillisMap = new HashMap<>();
    public static HashMap<String, Long> remainingStartupMillisMap = new HashMap<>();
    public static HashMap<String, Boolean> isLagCycleRunningMap = new HashMap<>();
    public static HashMap<String, Boolean> isCycleRunningMap = new HashMap<>();
    public static HashMap<String, DeviceOprStateBean> savedValuesDataMap = new HashMap<>();
    public static HashMap<String, CountDownTimer> _objRunCycleTimerMap = new HashMap<>();
    public static HashMap<String, CountDownTimer> _objStartupRunCycleTimerMap = new HashMap<>();
    String MY_FLURRY_APIKEY = "YOUR_FLURRY_API_KEY";

    public int getRssiglobal() {
        return rssiglobal;
    }

    public void setRssiglobal(int rssiglobal) {
        this.rssiglobal = rssiglobal;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs, so code that reaches the singleton, such
        // as UVDISharedPreference, must not run before the Application is created.
        mInstance = this;
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, MY_FLURRY_APIKEY);

    }

    private static AppController mInstance;

    public static synchronized AppController getInstance() {
        return mInstance;
    }


    public final short device_ready_text = 1;
    public final short cycle_completed_text = 2;
    public final short cycle_interrupted_text = 3;

    public final short cycle_timer_text = 4;
    public final short cycle_stopped_text = 5;
    public final short countdown_timer_text = 6;

    /**
     * Copies the device's current entry from cycleStateMap into its saved bean; if the device has
     * no cycle state yet, nothing is saved and no bean is created.
     */
    public void saveCycleState(String dId) {

        if (cycleStateMap.get(dId) != null) {
            if (savedValuesDataMap.get(dId) != null) {
                savedValuesDataMap.get(dId).set_objTimerStatus(cycleStateMap.get(dId));
            } else {
                DeviceOprStateBean savedInstance = new DeviceOprStateBean();
                savedInstance.set_objTimerStatus(cycleStateMap.get(dId));
                savedValuesDataMap.put(dId, savedInstance);
            }
        }
    }

    /**
     * The bean made here is kept, so a later setLastSyncTime or saveCycleState for the same id
     * updates this bean instead of replacing it.
     */
    public void setCycleRunning(boolean status, String dId) {

        if (savedValuesDataMap.get(dId) != null) {
            savedValuesDataMap.get(dId).setIsCycleRunning(status);
        } else {
            DeviceOprStateBean savedInstance = new DeviceOprStateBean();
            savedInstance.setIsCycleRunning(status);
            savedValuesDataMap.put(dId, savedInstance);
        }
    }

    /**
     * A device with no saved bean reads as false, the same as a stopped cycle.
     */
    public boolean getCycleRunning(String dId) {
        boolean isRunning = false;

        if (savedValuesDataMap.get(dId) != null) {
            isRunning = savedValuesDataMap.get(dId).isCycleRunning();
        }
        return isRunning;
    }

    public void setLastSyncTime(String timestamp, String dId) {

        if (savedValuesDataMap.get(dId) != null) {
            savedValuesDataMap.get(dId).set_objLastSyncTime(timestamp);
        } else {
            DeviceOprStateBean savedInstance = new DeviceOprStateBean();
            savedInstance.set_objLastSyncTime(timestamp);
            savedValuesDataMap.put(dId, savedInstance);
        }
    }

    /**
     * @return last sync time of the device, or null if none is saved
     */
    public String getLastSyncTime(String dId) {
        return savedValuesDataMap.get(dId) != null ? savedValuesDataMap.get(dId).get_objLastSyncTime() : null;
    }


}
