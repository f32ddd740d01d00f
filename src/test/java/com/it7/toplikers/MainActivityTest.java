/*
 * Robolectric tests of MainActivity's screens and ranking, run against a local HTTP server and
 * graph files named through the facebook.graph property. Each test starts the activity through
 * AppHost, which resets the app's static state first, then drives it by clicks, back presses and
 * token changes and checks which layout shows, what the list ranks and shows, what was logged and
 * what the server received.
 */
package com.it7.toplikers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.facebook.AccessToken;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHost {

	static int visibility(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	/**
	 * Reads the adapter's Liker items directly, so it sees names even for rows that show as
	 * locked, unlike rows().
	 */
	static List<String> ranked(MainActivity activity) {
		List<String> ranked = new ArrayList<>();
		for (Liker liker : ((LikerAdapter) ((ListView) activity.findViewById(R.id.main_listview)).getAdapter()).items) {
			ranked.add(liker.getPosition() + " " + liker.getName());
		}
		return ranked;
	}

	@Test
	public void showsTheLoginScreenAfterTheSplash() {
		// Built directly rather than through start(), so the splash can be seen before the looper
		// runs its two seconds.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, visibility(activity, R.id.splash_layout));
		assertEquals(View.GONE, visibility(activity, R.id.login_layout));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, visibility(activity, R.id.splash_layout));
		assertEquals(View.VISIBLE, visibility(activity, R.id.login_layout));

		// A token that expired at epoch zero must still lead to the login screen.
		AccessToken.setCurrentAccessToken(new AccessToken("1", new Date(0)));
		MainActivity expired = start();
		assertEquals(View.VISIBLE, visibility(expired, R.id.login_layout));
		assertEquals(View.GONE, visibility(expired, R.id.main_layout));
	}

	@Test
	public void showsTheMainScreenAfterTheSplashWithAValidToken() {
		MainActivity activity = startRanked();
		assertEquals(View.GONE, visibility(activity, R.id.login_layout));
		assertEquals(View.VISIBLE, visibility(activity, R.id.main_layout));
	}

	@Test
	public void loginShowsTheMainScreenAndSendsTheUserInfo() throws Exception {
		// An empty graph makes the login fail, logged as onError, and the login screen stays; the
		// second click, with the ranked graph, signs in as user 1.
		graph("{}");
		MainActivity activity = start();
		activity.findViewById(R.id.login_button).performClick();
		assertTrue(logged("login callback onError"));
		assertEquals(View.VISIBLE, visibility(activity, R.id.login_layout));

		System.setProperty("facebook.graph", "src/test/resources/ranked-graph.json");
		activity.findViewById(R.id.login_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, visibility(activity, R.id.main_layout));
		// The user info is posted from another thread, so waitFor runs the looper until the
		// server's answer is logged.
		waitFor(() -> logged("setUserInfo - SERVER RESPONSE"));
		Map<String, String> sent = server.userInfoByFbId.get("1");
		assertEquals("Me", new JSONObject(sent.get("info")).getString("name"));
		// The validation field must be the lowercase hex MD5 of the Facebook id followed by the
		// app's salt string.
		byte[] digest = MessageDigest.getInstance("MD5").digest(("1" + activity.getString(R.string.validation_salt)).getBytes(StandardCharsets.UTF_8));
		assertEquals(HexFormat.of().formatHex(digest), sent.get("validation"));
	}

	@Test
	public void refreshRanksLikersByPointsLeavingTheUserOut() throws Exception {
		MainActivity activity = startRanked();
		// The progress dialog must be closed once the first refresh has finished.
		assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
		// Dee: a like on the second page of likes and three photo tags, one on the second page of photos
		assertEquals(List.of("1. Dee", "2. Bea", "3. Cal"), ranked(activity));
		// Without a purchase every row shows locked, whatever its name.
		assertEquals(List.of("1. locked", "2. locked", "3. locked"), rows(activity));
		JSONArray timeline = ((LikerAdapter) ((ListView) activity.findViewById(R.id.main_listview)).getAdapter()).items.get(0).getTimeline();
		// Dee's timeline holds all four events, with a tag first and the like last.
		assertEquals(4, timeline.length());
		assertEquals("2026-03-05T10:00:00+0000", timeline.getJSONObject(0).getString("time"));
		assertEquals("tag", timeline.getJSONObject(0).getString("type"));
		assertEquals("like", timeline.getJSONObject(3).getString("type"));
		assertEquals(View.GONE, visibility(activity, R.id.main_empty));
	}

	@Test
	public void refreshWithNobodyShowsTheEmptyView() throws Exception {
		// A graph with no posts and no photos leaves nobody to rank.
		graph("{\"me\": {\"id\": \"1\"}, \"me/photos\": {\"data\": []}}");
		signIn("1");
		MainActivity activity = start();
		assertTrue(ranked(activity).isEmpty());
		assertEquals(View.VISIBLE, visibility(activity, R.id.main_empty));
	}

	@Test
	public void aFailedRefreshRanksNothingStale() throws Exception {
		MainActivity activity = startRanked();
		assertEquals(3, ranked(activity).size());
		// After a good refresh, a graph missing the user's posts and photos makes the next refresh
		// fail; the list must then be emptied, not keep the old ranking.
		graph("{\"me\": {\"id\": \"1\"}}");
		activity.findViewById(R.id.main_refresh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ranked(activity).isEmpty());
	}

	@Test
	public void aPostWhoseLikesFailStillLetsTheOthersRank() throws Exception {
		// Post 1_2 has likes but post 1_1 has no graph entry, so fetching its likes fails; Bea
		// must still rank.
		graph("{\"me\": {\"id\": \"1\", \"posts\": {\"data\": [{\"id\": \"1_1\"}, {\"id\": \"1_2\"}]}}, \"me/photos\": {\"data\": []},"
				+ " \"1_2\": {\"likes\": {\"data\": [{\"id\": \"2\", \"name\": \"Bea\", \"picture\": {\"data\": {\"url\": \"https://graph.example/2.jpg\"}}}]}}}");
		signIn("1");
		assertEquals(List.of("1. Bea"), ranked(start()));
	}

	@Test
	public void signingOutShowsTheLoginScreen() {
		MainActivity activity = startRanked();
		// Clearing the current token, as a sign-out does, must switch back to the login screen
		// without restarting the activity.
		AccessToken.setCurrentAccessToken(null);
		assertEquals(View.VISIBLE, visibility(activity, R.id.login_layout));
		assertEquals(View.GONE, visibility(activity, R.id.main_layout));
	}

	@Test
	public void aLockedRowWithoutTheStoreSaysTheStoreIsNotReady() {
		MainActivity activity = startRanked();
		ListView list = activity.findViewById(R.id.main_listview);
		// With no billing service bound, clicking a locked row gives an error dialog instead of
		// the purchase popup.
		list.getAdapter().getView(0, null, list).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.error), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.store_notready), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void anUnlockedRowShowsItsNameAndOpensItsTimeline() {
		MainActivity activity = startRanked();
		// Setting profilePaid in the shared preferences unlocks every row on the next getView.
		AppUtils.preferencesEditor.putInt("profilePaid", 1).commit();
		assertEquals(List.of("1. Dee", "2. Bea", "3. Cal"), rows(activity));
		ListView list = activity.findViewById(R.id.main_listview);
		list.getAdapter().getView(1, null, list).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Bea", intent.getStringExtra("name"));
		assertEquals("2.", intent.getStringExtra("position"));
		assertEquals("https://graph.example/2.jpg", intent.getStringExtra("image"));
		// The intent carries the row's name, position, picture and timeline as JSON text, the
		// extras DetailActivity reads.
		assertTrue(intent.getStringExtra("timeline").startsWith("[{\"time\":\"2026-02-01T10:00:00+0000\",\"type\":\"like\"}"));
	}

	@Test
	public void aboutShowsTheAboutPageAndCloseBringsTheListBack() {
		// About needs no sign-in: its panel replaces the list and both header buttons, and close
		// restores them.
		MainActivity activity = start();
		activity.findViewById(R.id.main_about).performClick();
		assertEquals(View.VISIBLE, visibility(activity, R.id.about_layout));
		assertEquals(View.GONE, visibility(activity, R.id.main_listview));
		assertEquals(View.GONE, visibility(activity, R.id.main_refresh));
		assertEquals(View.GONE, visibility(activity, R.id.main_about));
		WebView about = activity.findViewById(R.id.about_webview);
		assertEquals(activity.getString(R.string.about), shadowOf(about).getLastLoadData().data);
		activity.findViewById(R.id.about_close).performClick();
		assertEquals(View.GONE, visibility(activity, R.id.about_layout));
		assertEquals(View.VISIBLE, visibility(activity, R.id.main_listview));
		assertEquals(View.VISIBLE, visibility(activity, R.id.main_refresh));
		assertEquals(View.VISIBLE, visibility(activity, R.id.main_about));
	}

	@Test
	public void backLeavesOnlyOnASecondPressWithinTwoSeconds() {
		MainActivity activity = start();
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.back_button_double_click), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// After two seconds the first press no longer counts, so the next press starts a new pair
		// and only the one after it finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
