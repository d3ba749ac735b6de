package com.valbebex.uvdi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/**
 * Shows the FAQ from a bundled HTML asset, on the privacy policy's layout. Done closes the screen.
 */
public class FaqWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Borrows the privacy policy layout, so the web view and Done button ids are that
		// layout's.
		setContentView(R.layout.privacy_policy);

		((WebView) findViewById(R.id.wv_privacypolicy)).loadUrl("file:///android_asset/FAQ.html");
		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
