package com.it7.toplikers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import appserver.AppServer;

import com.facebook.AccessToken;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

// What the host does for each run of the app: the server stand-in, a fresh start of the app's static state
// (one sandbox keeps it between tests), Picasso's provider, and a graph file for the Facebook stand-in.
public abstract class AppHost {

	/**
	 * Static, so one loopback server serves every test in the run; its recorded requests are
	 * cleared before each test.
	 */
	static AppServer server;

	@Before
	public void startHost() throws IOException {
		if (server == null) {
			server = new AppServer();
		}
		server.userInfoByFbId.clear();
		server.purchaseChecks.clear();
		AppUtils.serverUrl = server.url();
		AppUtils.initialized = false;
		AppUtils.billingService = null;
		// A shut-down pool takes no new work, so a new one replaces it.
		AppUtils.scheduler.shutdownNow();
		AppUtils.scheduler = Executors.newScheduledThreadPool(1);
		// onResume's store connection runs only where a test calls connectToStore(): the scheduler's one thread is held
		AppUtils.scheduler.execute(() -> {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
			}
		});
		AccessToken.setCurrentAccessToken(null);
		Robolectric.setupContentProvider(PicassoProvider.class);
	}

	/**
	 * Writes the JSON to a temp file, removed on JVM exit, and points the facebook.graph property
	 * at it.
	 */
	static void graph(String json) throws IOException {
		File file = File.createTempFile("graph", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		System.setProperty("facebook.graph", file.getPath());
	}

	static void signIn(String userId) {
		// 86_400_000 ms is one day, so the token is still valid while the test runs.
		AccessToken.setCurrentAccessToken(new AccessToken(userId, new Date(System.currentTimeMillis() + 86_400_000)));
	}

	// MainActivity as the launcher starts it, past the splash
	static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return activity;
	}

	// Signed in as the user "1" of ranked-graph.json, past the splash and the first refresh
	static MainActivity startRanked() {
		System.setProperty("facebook.graph", "src/test/resources/ranked-graph.json");
		signIn("1");
		return start();
	}

	// Lets the main looper run, as answers from other threads arrive on it, until done or 10 s
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms make the 10 s; the final assert fails the test on timeout.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	// The list as it shows: position, and name or "locked"
	static List<String> rows(MainActivity activity) {
		ListView list = activity.findViewById(R.id.main_listview);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A fresh view per position, so no recycled view is reused.
			View row = list.getAdapter().getView(i, null, list);
			TextView title = row.findViewById(R.id.main_list_row_title);
			rows.add(((TextView) row.findViewById(R.id.main_list_row_position)).getText() + " "
					+ (title.getVisibility() == View.VISIBLE ? title.getText() : "locked"));
		}
		return rows;
	}

	static boolean logged(String message) {
		// Only lines logged under the tag TopLikers count, matched by substring.
		return ShadowLog.getLogsForTag("TopLikers").stream().anyMatch(log -> log.msg.contains(message));
	}
}
