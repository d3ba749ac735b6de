/*
 * Persists login, user, terms-acceptance and device-connection values in one private
 * SharedPreferences file. Every accessor goes through getPreference, which opens the file on first
 * use with the AppController instance as context, so the Application must have been created first.
 * Setters write with commit, which blocks until the value is stored, and each string getter
 * returns an empty string for a missing key. Some keys are built from the stored user name, so
 * paired devices and the connected device address are kept per user and follow whatever
 * setUserName last stored.
 */
package com.valbebex.uvdi.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class UVDISharedPreference {

    private final static String SHARED_PREFERENCE = "UVDI_SharedPreferences";

    private static final String USER_NAME_KEY = "USER_NAME";

    private static final String PASSWORD_KEY = "PASSWORD";
    private static final String USER_ID_KEY = "USER_ID";
    private static final String USER_TYPE_KEY = "USER_TYPE";
    private static final String USER_ID = "USER_ID";
    private static final String GROUP_ID_KEY = "GROUP_ID";
    private static final String LOGIN_TIME_KEY = "LOGIN_TIME";
    private static final String IS_USER_LOGIN_KEY = "IS_USER_LOGIN";
    private static final String TERMS_FLAG_KEY = "TERMS_KEY";
    private static final String HASHSET_TNCFLAG = "SET_TNCFLAG";
    private static final String HASHSET_CSTFLAG = "SET_CSTFLAG";
    private static final String OFFLINE_LOGIN_DATA = "OFFLINE_LOGIN_DATA";
    private static final String OFFLINE_DEVICE_LIST = "OFFLINE_DEVICE_LIST";
    private static final String SET_PARIED_DEVICES = "SET_PARIED_DEVICES";
    private static final String STRING_LEDEVICE = "LEDEVICE";
    private static final String CUSTOMERTERMS_FLAG_KEY = "CUSTOMER_TERMS_KEY";
    private static final String SERIAL_NUMBER = "SERIAL_NUMBER";
    private static final String LAST_DATA_SYNC = "LAST_DATA_SYNC";
    private static final String DEVICE_CONNECTED_SET = "DEVICE_CONNECTED_SET";

    private static final String CURRENT_CYCLE_TIME_TIMER = "CURRENT_CYCLE_TIME_TIMER";
    private static final String CURRENT_COUNTDOWN_TIMER = "CURRENT_COUNTDOWN_TIMER";

    /**
     * Both fields are filled once on first use and kept for the life of the process; nothing here
     * resets them.
     */
    private static SharedPreferences preferences;
    private static Context mContext;


    /**
     * Falls back to AppController.getInstance, which is null before Application.onCreate; a null
     * here makes getPreference throw.
     */
    private static Context getContext() {
        if (mContext == null) {
            mContext = AppController.getInstance();
        }
        return mContext;
    }

    public static SharedPreferences getPreference() {

        if (preferences == null) {
            preferences = getContext().getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * Stores empty strings instead of removing the keys, so the getters return the same empty
     * value as for a never-set key; the user id, user type and login flag are left as they were.
     * Each commit is a separate write.
     */
    public static void clearUserPreference() {
        getPreference().edit().putString(USER_NAME_KEY, "").commit();
        getPreference().edit().putString(PASSWORD_KEY, "").commit();
    }

    public static void setLeDevice(String str) {
        getPreference().edit().putString(STRING_LEDEVICE, str).commit();
    }

    public static String getLeDevice() {
        return getPreference().getString(STRING_LEDEVICE, "");
    }

    /**
     * Adds the current user id to the stored set for the terms flag, so the set holds one entry
     * per user id and adding the same id twice has no effect. Because the getter supplies an empty
     * set as default, the first branch also runs when nothing is stored yet.
     */
    public static void setHashSetTncFlag() {

        Set<String> setTncflag = getHashSetTncFlag();

        if (setTncflag != null) {
            // copy, the set returned by SharedPreferences must not be modified
            setTncflag = new HashSet<String>(setTncflag);
            setTncflag.add(getUserId());
        } else {
            setTncflag = new HashSet<String>();
            setTncflag.add(getUserId());
        }
        getPreference().edit().putStringSet(HASHSET_TNCFLAG, setTncflag).commit();
    }

    /**
     * Example: after users with ids "7" and "9" each call setHashSetTncFlag, this returns {"7",
     * "9"}, so a caller can test whether it contains getUserId().
     */
    public static Set<String> getHashSetTncFlag() {
        return getPreference().getStringSet(HASHSET_TNCFLAG, new HashSet<String>());
    }

    /**
     * Same scheme as setHashSetTncFlag, on its own key for the customer terms flag.
     */
    public static void setHashSetCstFlag() {

        Set<String> setCstflag = getHashSetCstFlag();

        if (setCstflag != null) {
            // copy, the set returned by SharedPreferences must not be modified
            setCstflag = new HashSet<String>(setCstflag);
            setCstflag.add(getUserId());
        } else {
            setCstflag = new HashSet<String>();
            setCstflag.add(getUserId());
        }
        getPreference().edit().putStringSet(HASHSET_CSTFLAG, setCstflag).commit();
    }

    public static Set<String> getHashSetCstFlag() {
        return getPreference().getStringSet(HASHSET_CSTFLAG, new HashSet<String>());
    }

    public static void setLoginOfflineData(String str) {
        getPreference().edit().putString(OFFLINE_LOGIN_DATA, str).commit();
    }

    public static String getLoginOfflineData() {
        return getPreference().getString(OFFLINE_LOGIN_DATA, "");
    }

    public static void setOfflineDevicelist(String str) {
        getPreference().edit().putString(OFFLINE_DEVICE_LIST, str).commit();
    }

    public static String getOfflineDeviceList() {
        return getPreference().getString(OFFLINE_DEVICE_LIST, "");
    }

    /**
     * The key is the current user name plus the suffix, so each user name has its own set; for
     * user "tech1" the key is "tech1SET_PARIED_DEVICES". Changing the user name before this call
     * stores the set under a different key.
     */
    public static void setSetParedLeDevice(Set<String> setStrings) {
        getPreference().edit().putStringSet(getUserName() + SET_PARIED_DEVICES, setStrings).commit();
    }

    /**
     * Unlike the other getters, this returns null, not an empty value, when the current user has
     * no set stored, so callers must check for null.
     */
    public static Set<String> getSetParedLeDevice() {
        return getPreference().getStringSet(getUserName() + SET_PARIED_DEVICES, null);
    }

    public static void setUserIdName(String str) {
        getPreference().edit().putString(USER_ID, str).commit();
    }

    public static String getUserIdName() {
        return getPreference().getString(USER_ID, "");
    }

    public static void setTermsFlag(String str) {
        getPreference().edit().putString(TERMS_FLAG_KEY, str).commit();
    }

    public static String getTermsFlag() {
        return getPreference().getString(TERMS_FLAG_KEY, "");
    }

    public static void setCustomerTermsFlag(String str) {
        getPreference().edit().putString(CUSTOMERTERMS_FLAG_KEY, str).commit();
    }

    public static String getCustomerTermsFlag() {
        return getPreference().getString(CUSTOMERTERMS_FLAG_KEY, "");
    }

    public static void setSerialNumber(String str) {
        getPreference().edit().putString(SERIAL_NUMBER, str).commit();
    }

    public static String getSerialNumber() {
        return getPreference().getString(SERIAL_NUMBER, "");
    }

    public static void setUserName(String str) {
        getPreference().edit().putString(USER_NAME_KEY, str).commit();
    }

    public static String getUserName() {
        return getPreference().getString(USER_NAME_KEY, "");
    }

    public static void setPassword(String str) {
        getPreference().edit().putString(PASSWORD_KEY, str).commit();
    }

    public static String getPassword() {
        return getPreference().getString(PASSWORD_KEY, "");
    }

    public static void setUserId(String str) {
        getPreference().edit().putString(USER_ID_KEY, str).commit();
    }

    public static String getUserId() {
        return getPreference().getString(USER_ID_KEY, "");
    }

    public static void setUserType(String str) {
        getPreference().edit().putString(USER_TYPE_KEY, str).commit();
    }

    public static String getUserType() {
        return getPreference().getString(USER_TYPE_KEY, "");
    }


    public static void setGroupId(String str) {
        getPreference().edit().putString(GROUP_ID_KEY, str).commit();
    }

    public static String getGroupId() {
        return getPreference().getString(GROUP_ID_KEY, "");
    }


    public static void setLoginTime(String str) {
        getPreference().edit().putString(LOGIN_TIME_KEY, str).commit();
    }

    public static String getLoginTime() {
        return getPreference().getString(LOGIN_TIME_KEY, "");
    }

    public static void setIsUserLogin(boolean str) {
        getPreference().edit().putBoolean(IS_USER_LOGIN_KEY, str).commit();
    }

    /**
     * Defaults to false, so a fresh install or a missing entry reads as logged out.
     */
    public static boolean isUserLogin() {
        return getPreference().getBoolean(IS_USER_LOGIN_KEY, false);
    }


    public static void setDataSyncTime(String str) {
        getPreference().edit().putString(LAST_DATA_SYNC, str).commit();
    }

    public static String getDataSyncTime() {
        return getPreference().getString(LAST_DATA_SYNC, "");
    }

    public static void setCurrentCycleTimeTimer(String str) {
        getPreference().edit().putString(CURRENT_CYCLE_TIME_TIMER, str).commit();
    }

    public static String getCurrentCycleTimeTimer() {
        return getPreference().getString(CURRENT_CYCLE_TIME_TIMER, "");
    }


    public static void setCurrentCountdownTimer(String str) {
        getPreference().edit().putString(CURRENT_COUNTDOWN_TIMER, str).commit();
    }

    public static String getCurrentCountdownTimer() {
        return getPreference().getString(CURRENT_COUNTDOWN_TIMER, "");
    }


    /**
     * Kept as one string under a fixed key shared by all users, unlike the per-user address
     * methods below.
     */
    public static String getDeviceConnectedJSON() {
        return getPreference().getString(DEVICE_CONNECTED_SET, "");
    }

    public static void setDeviceConnectedJSON(String setConnected) {
        getPreference().edit().putString(DEVICE_CONNECTED_SET, setConnected).commit();
    }

    /**
     * The stored user name itself is the key, so one connected address is kept per user name, and
     * it changes along with setUserName.
     */
    public static String getDeviceConnectedAddress() {
        return getPreference().getString(getUserName(), "");
    }

    public static void setDeviceConnectedAddress(String setConnected) {
        getPreference().edit().putString(getUserName(), setConnected).commit();
    }

}
