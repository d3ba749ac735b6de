/*
 * Shows the privacy policy HTML bundled in the app's assets inside a WebView. Tapping the Done
 * text finishes the activity, and a Flurry analytics session is opened in onStart and closed in
 * onStop.
 */
package com.valbebex.uvdi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class PrivacyPolicy extends Activity {

	TextView done;
	WebView wvpolicy;
	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_policy);

		done = (TextView) findViewById(R.id.done);
		mContext = this;
		wvpolicy = (WebView) findViewById(R.id.wv_privacypolicy);
		wvpolicy.loadUrl("file:///android_asset/Privacy Policy.html");

		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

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
