package com.valbebex.uvdi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command of the README, not part of the test run: starts the portal stand-in on
 * 127.0.0.1 and the app in its host, Robolectric, from the manifest's launcher, lets the splash
 * route, and prints the screen it reached and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppTestSupport.prepare();
		System.out.println("Portal stand-in: " + AppTestSupport.portal.url());
		Application app = RuntimeEnvironment.getApplication();
		// The launcher activity comes from the manifest. Without one this is null and the next
		// line throws.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("Launcher: " + launcher.getComponent().getClassName());
		Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
				launcher).setup();
		// Three seconds of app clock give the splash screen's delayed routing time to fire.
		AppTestSupport.runClock(3);

		// Robolectric only records the start, so the screen the splash chose is built by hand.
		Intent next = shadowOf(app).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("Screen reached: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	/**
	 * Invisible views are skipped together with all their children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty EditText prints its hint in parentheses. Other TextViews print their text
			// even when it is empty.
			String shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText().toString()
					: "(" + text.getHint() + ")";
			System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
