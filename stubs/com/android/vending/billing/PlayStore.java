// Stand-in for the Google Play Store's billing service (a billing service, not rebuilt here). It answers unpaid:
// it owns only the subscriptions that it is constructed with, and its buy intent opens a purchase screen that
// answers nothing by itself. Only a test hands it to bindService; left alone, billing stays unavailable.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {

	private static final int RESULT_OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ERROR = 6;

	private final Context context;
	private final String currencyCode;
	private final Map<String, Long> priceMicrosBySku;
	private final Map<String, String> ownedTokenBySku;

	public PlayStore(Context context, String currencyCode, Map<String, Long> priceMicrosBySku, Map<String, String> ownedTokenBySku) {
		this.context = context;
		this.currencyCode = currencyCode;
		this.priceMicrosBySku = priceMicrosBySku;
		this.ownedTokenBySku = ownedTokenBySku;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "subs".equals(type) || "inapp".equals(type) ? RESULT_OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = new Bundle();
		ArrayList<String> details = new ArrayList<>();
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setCurrency(Currency.getInstance(currencyCode));
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				Long micros = priceMicrosBySku.get(sku);
				if (micros != null) {
					details.add(new JSONObject().put("productId", sku).put("type", type)
							.put("price", format.format(micros / 1000000.0))
							.put("price_currency_code", currencyCode)
							.put("price_amount_micros", Long.toString(micros)).toString());
				}
			}
		} catch (JSONException e) {
			answer.putInt("RESPONSE_CODE", ERROR);
			return answer;
		}
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!priceMicrosBySku.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
			return answer;
		}
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE", Uri.parse("market://purchase?sku=" + sku))
				.setPackage("com.android.vending")
				.putExtra("developerPayload", developerPayload);
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<>(), purchases = new ArrayList<>(), signatures = new ArrayList<>();
		// Every owned subscription is listed whatever type is asked for and with no continuation
		// token, where Google Play lists only purchases of that type and pages them.
		for (Map.Entry<String, String> owned : ownedTokenBySku.entrySet()) {
			try {
				purchases.add(new JSONObject().put("packageName", packageName).put("productId", owned.getKey())
						.put("purchaseToken", owned.getValue()).put("purchaseState", 0).toString());
				skus.add(owned.getKey());
				// Each signature is empty in this stub, where Google Play returns a signature of
				// the purchase data that can be checked against the app's public key.
				signatures.add("");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}
}
