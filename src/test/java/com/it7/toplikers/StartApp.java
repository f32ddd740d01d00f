package com.it7.toplikers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The app's start (README): MainActivity under Robolectric, its host here, with the server stand-in and the sample
// account of stubs/graph.json; past the splash, signed in with the login button, the ranked rows printed as the list
// shows them. Billing is left unavailable, as on a device without the store. Its name keeps it out of `mvn test`.
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHost {

	// The top-most screen that shows
	static String screen(MainActivity activity) {
		// The first visible one of main, login and splash is named, in that order.
		for (int id : new int[] {R.id.main_layout, R.id.login_layout, R.id.splash_layout}) {
			if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
				return activity.getResources().getResourceEntryName(id);
			}
		}
		return "none";
	}

	@Test
	public void run() throws Exception {
		// A fresh pool without the thread startHost held, so onResume's store connection runs
		// here.
		AppUtils.scheduler.shutdownNow();
		AppUtils.scheduler = Executors.newScheduledThreadPool(1);
		// The sample account, a path relative to the working directory.
		System.setProperty("facebook.graph", "stubs/graph.json");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("screen: " + screen(activity));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("screen after 2 s: " + screen(activity));
		activity.findViewById(R.id.login_button).performClick();
		System.out.println("login button clicked");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("screen after 2 s: " + screen(activity));
		Dialog progress = ShadowDialog.getLatestDialog();
		// Done when the progress dialog has closed and the server has answered setUserInfo.
		waitFor(() -> !progress.isShowing() && logged("setUserInfo - SERVER RESPONSE"));
		System.out.println("server " + AppUtils.serverUrl + " holds the info of fb_id " + server.userInfoByFbId.keySet());
		System.out.println("ranked rows:");
		for (String row : rows(activity)) {
			System.out.println("  " + row);
		}
		// Stops the pool so no task outlives the run.
		AppUtils.scheduler.shutdownNow();
	}
}
