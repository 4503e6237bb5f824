/*
 * Answers the app's billing calls from a fixed catalogue and from owned purchases held in memory;
 * answer stands in for the purchase screen that getBuyIntent's PURCHASE intent opens.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's side of In-app Billing v3; billing is not rebuilt. It answers from
 * the catalogue its installer gives (id, title, price) and answers unpaid: a purchase comes back
 * cancelled unless a test's own call sets it to pay. It keeps owned purchases until consumed.
 */
public class BillingStore extends IInAppBillingService.Stub {

	public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PURCHASE = "com.android.vending.billing.PURCHASE";

	private final Context context;
	private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	private boolean pays = false;

	public BillingStore(Context context, String... idTitlePrice) throws JSONException {
		this.context = context;
		for (int i = 0; i + 2 < idTitlePrice.length; i += 3) {
			catalogue.put(idTitlePrice[i], new JSONObject().put("productId", idTitlePrice[i])
					.put("type", "inapp").put("title", idTitlePrice[i + 1]).put("price", idTitlePrice[i + 2]).toString());
		}
	}

	public void setPays(boolean pays) {
		this.pays = pays;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(sku))
				details.add(catalogue.get(sku));
		}
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		response.putStringArrayList("DETAILS_LIST", details);
		return response;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		System.out.println("BillingStore.getBuyIntent " + sku);
		Bundle response = new Bundle();
		if (!catalogue.containsKey(sku)) {
			response.putInt("RESPONSE_CODE", 4);
			return response;
		}
		Intent buy = new Intent(PURCHASE).putExtra("sku", sku);
		response.putInt("RESPONSE_CODE", 0);
		response.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
		return response;
	}

	/** The store's purchase screen: the result data for a buy intent, cancelled unless it pays. */
	public Intent answer(Intent buy) throws JSONException {
		if (!pays) {
			System.out.println("BillingStore: purchase cancelled (unpaid)");
			return new Intent().putExtra("RESPONSE_CODE", 1);
		}
		String sku = buy.getStringExtra("sku");
		String token = "token-" + sku + "-" + (owned.size() + 1);
		String purchase = new JSONObject().put("productId", sku).put("purchaseToken", token)
				.put("purchaseState", 0).toString();
		owned.put(token, purchase);
		System.out.println("BillingStore: paid " + purchase);
		// Unlike the Play Store's data, this purchase data is unsigned and has no order, package
		// or time fields.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
				.putExtra("INAPP_DATA_SIGNATURE", "");
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		// Unlike the Play Store, this gives no INAPP_PURCHASE_ITEM_LIST or
		// INAPP_DATA_SIGNATURE_LIST, and it ignores the type.
		response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
		return response;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		System.out.println("BillingStore.consumePurchase " + purchaseToken);
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}
}
