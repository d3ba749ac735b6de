/*
 * Full-screen splash that waits 3000 ms and then routes from stored login state. A logged-in user
 * whose type is not "Admin" goes to MyDevicesListings, an admin goes to Dashboard with the type as
 * the "UserType" extra, and anyone not logged in goes to LoginActivity. The splash then finishes,
 * so it does not stay on the back stack. Helpers for a completion sound with vibration and for
 * fetching offline login data into shared preferences sit alongside.
 */
package com.valbebex.uvdi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

import com.valbebex.uvdi.parser.GetDataAsync;
import com.valbebex.uvdi.utils.UVDISharedPreference;
import com.valbebex.uvdi.utils.UvdiConstant;
import com.valbebex.uvdi.utils.UvdiUtils;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SplashScreen extends Activity {

	Context mContext;
	Vibrator vib;
	AudioManager myAudioManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash_screen);
		mContext = this;
		// The Handler is bound to the main thread's looper, so run executes on the UI thread after
		// the 3000 ms delay.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent mIntent;
				if (UVDISharedPreference.isUserLogin()) {

					String userType = UVDISharedPreference.getUserType();
					// Matching is case-insensitive, so "admin" or "ADMIN" also take the Dashboard
					// branch. The non-admin branch puts no "UserType" extra, so MyDevicesListings
					// passes null to its fragment.
					if (!userType.equalsIgnoreCase("Admin")) {

						mIntent = new Intent(
								SplashScreen.this,
								com.valbebex.uvdi.MyDevicesListings.class);
					} else {
						mIntent = new Intent(SplashScreen.this,
								Dashboard.class);
						mIntent.putExtra("UserType", userType);
					}
				} else {
					mIntent = new Intent(SplashScreen.this, LoginActivity.class);
				}
				startActivity(mIntent);

				finish();
				overridePendingTransition(R.anim.slide_out, R.anim.slide_in);

			}

		}, 3000);

	}

	@SuppressWarnings("unused")
	private void vibratecyclecompletesound() {
		vib = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = { 200, 500, 200, 500, 1000 };
		// This vibrates once for 1000 ms.
		vib.vibrate(1000);
	}

	@SuppressWarnings("unused")
	private void playcyclecompletesound() {
		try {
			MediaPlayer mp = new MediaPlayer();
			// MediaPlayer.create returns an already prepared player, so start can follow directly,
			// and the completion listener releases it after playback.
			mp = MediaPlayer.create(mContext, R.raw.purebell);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mp.start();
			vib = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			long[] pattern = {200, 500, 200, 500, 1000 };
			vib.vibrate(1000);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	@SuppressWarnings("unused")
	private void setupOfflineData() {
		// Posts user_token to OFFLINE_LOGIN. A non-empty response is stored as offline login data,
		// and a null or empty one shows the network alert and a toast.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_token", "YOUR_USER_TOKEN"));
		GetDataAsync mAsync = new GetDataAsync(this, params) {

			@Override
			public void getValueParse(String result) {
				if (result != null && !result.equalsIgnoreCase("")) {
					UVDISharedPreference.setLoginOfflineData(result);
				} else {
					// error dialog
					UvdiUtils.showNetworkAlertDialog(SplashScreen.this.mContext);
					UvdiUtils.showToast(SplashScreen.this.mContext, "No internet connection!");
				}

			}
		};
		mAsync.execute(UvdiConstant.OFFLINE_LOGIN);
	}
	@Override
	public void onBackPressed() {}
	
	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(mContext);
	}
}
