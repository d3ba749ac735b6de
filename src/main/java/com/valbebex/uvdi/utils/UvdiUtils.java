package com.valbebex.uvdi.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens: network and SIM state, toasts, alerts, one progress dialog and
 * time stamps.
 */
public class UvdiUtils {

    /**
     * A single dialog for the whole app: startProgress replaces the one showing, and dismissDialog
     * closes whichever is current.
     */
    private static ProgressDialog mProgressDialog;

    /**
     * @return whether a network is connected
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is none.
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * @return whether a SIM is ready, so that a call can be made
     */
    public static boolean isTelephonyEnabled(Context context) {
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Any other SIM state, such as absent or locked, gives false.
        return manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showNetworkAlertDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("No Internet Connection")
                .setMessage("Please check your network connection and try again.")
                .setPositiveButton("Ok", null)
                .show();
    }

    /**
     * Tells the user that the cycle data stays on the phone until a network returns.
     */
    public static void showNetworkCSVDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("No Internet Connection")
                .setMessage("The cycle data is saved on this phone and will be uploaded when the network is back.")
                .setPositiveButton("Ok", null)
                .show();
    }

    /**
     * Shows the shared progress dialog, replacing one that is still showing.
     */
    public static void startProgress(Context context, String message) {
        dismissDialog();
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(message);
        // Not cancelable, so only dismissDialog closes it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public static void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Cleared even when it was not showing, so a second dismiss does nothing.
        mProgressDialog = null;
    }

    public static String getCurrentTimestamp(String pattern) {
        // Locale.US keeps digits and AM/PM in English whatever the phone's language. The phone's
        // time zone is used.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * Turns the portal's "yyyy-MM-dd HH:mm:ss" into "MM/dd/yyyy hh:mm a", e.g. "2026-03-04 15:06:00"
     * into "03/04/2026 03:06 PM". A value that is no such time gives "".
     */
    public static String formatDate(String date) {
        SimpleDateFormat portalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Strict parsing: "2026-02-30 10:00:00" gives "" instead of rolling over into March.
        portalFormat.setLenient(false);
        try {
            // hh is the 12-hour clock, and a adds AM or PM.
            return new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US).format(portalFormat
                    .parse(date));
        } catch (ParseException e) {
            return "";
        }
    }
}
