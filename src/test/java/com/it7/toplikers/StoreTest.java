/*
 * Robolectric tests of the paid unlock through billing. startWithStore binds a PlayStore service
 * holding the app's three subscription SKUs and the given owned purchases, starts the ranked list
 * and connects to the store; tests then read prices from the popup, follow a purchase to its
 * result and check what the server's purchase check received. The server refuses every check, so
 * profilePaid stays 0.
 */
package com.it7.toplikers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.vending.billing.PlayStore;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StoreTest extends AppHost {

	// The stand-in store, handed to bindService by this test alone, with the app's three subscriptions in its catalogue
	static MainActivity startWithStore(Map<String, String> owned) {
		Application app = RuntimeEnvironment.getApplication();
		// Prices are in micros: 2,290,000 / 1,000,000 is 2.29, shown in euros as "€2.29".
		Map<String, Long> catalogue = Map.of(app.getString(R.string.product1_sku), 2_290_000L,
				app.getString(R.string.product2_sku), 3_490_000L, app.getString(R.string.product3_sku), 5_490_000L);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Robolectric answers bindService for this intent with the PlayStore binder, so
		// connectToStore finds a billing service; without it, billing stays unavailable.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), new PlayStore(app, "EUR", catalogue, owned));
		MainActivity activity = startRanked();
		// AppHost keeps the scheduler's only thread busy, so the store connection happens only
		// through this explicit call.
		activity.connectToStore();
		return activity;
	}

	static PopupWindow openPopup(MainActivity activity) {
		ListView list = activity.findViewById(R.id.main_listview);
		// Clicking the top, locked row opens the purchase popup once billing is ready.
		list.getAdapter().getView(0, null, list).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void connectingShowsTheCataloguePricesAndStaysUnpaid() {
		MainActivity activity = startWithStore(Map.of());
		assertTrue(AppUtils.billingSupported);
		// A successful connection cancels AppUtils.scheduledTask.
		assertTrue(AppUtils.scheduledTask.isCancelled());
		assertTrue(logged("The interstitial wasn't loaded yet."));
		PopupWindow popup = openPopup(activity);
		assertTrue(popup.isShowing());
		assertEquals("€2.29", ((Button) popup.getContentView().findViewById(R.id.product1_price)).getText().toString());
		assertEquals("€3.49", ((Button) popup.getContentView().findViewById(R.id.product2_price)).getText().toString());
		assertEquals("€5.49", ((Button) popup.getContentView().findViewById(R.id.product3_price)).getText().toString());
		assertEquals(0, AppUtils.preferences.getInt("profilePaid", 0));
	}

	@Test
	public void anOwnedSubscriptionIsRefusedByThePurchaseCheck() throws Exception {
		String sku = RuntimeEnvironment.getApplication().getString(R.string.product1_sku);
		MainActivity activity = startWithStore(Map.of(sku, "token-1"));
		waitFor(() -> logged("connectToStore Verification KO"));
		// The owned subscription goes to the server's purchase check with its SKU as product_id
		// and its token as receipt; the refusal keeps every row locked.
		assertEquals(1, server.purchaseChecks.size());
		assertEquals(sku, server.purchaseChecks.get(0).get("product_id"));
		assertEquals("token-1", server.purchaseChecks.get(0).get("receipt"));
		assertEquals(0, AppUtils.preferences.getInt("profilePaid", 0));
		assertEquals(List.of("1. locked", "2. locked", "3. locked"), rows(activity));
	}

	@Test
	public void buyingSendsTheStoresAnswerToThePurchaseCheck() throws Exception {
		MainActivity activity = startWithStore(Map.of());
		openPopup(activity).getContentView().findViewById(R.id.product2_price).performClick();
		// Choosing the second price starts the store's buy intent with request code 1001 instead
		// of opening an activity directly.
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(1001, request.requestCode);
		// Sending the pending intent opens the purchase screen, which answers nothing by itself,
		// so the result is delivered by hand below.
		request.send();
		Intent purchaseScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		String sku = activity.getString(R.string.product2_sku);
		assertEquals("market://purchase?sku=" + sku, purchaseScreen.getDataString());

		// AppUtils.lastMessage is echoed as developerPayload, as a store returns the payload it
		// was given.
		JSONObject purchase = new JSONObject().put("productId", sku).put("developerPayload", AppUtils.lastMessage)
				.put("purchaseToken", "token-2").put("purchaseTime", 0);
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK,
				new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString()));
		// The server checks the purchase on another thread; its refusal is logged as Verification
		// KO and profilePaid stays 0.
		waitFor(() -> logged("Verification KO"));
		assertEquals(sku, server.purchaseChecks.get(0).get("product_id"));
		assertEquals("token-2", server.purchaseChecks.get(0).get("receipt"));
		assertEquals(0, AppUtils.preferences.getInt("profilePaid", 0));
	}
}
