/*
 * Wraps Google Play In-app Billing v3 in one instance per process. The constructor registers for
 * activity results through Cocos2dxHelper and binds the Play Store billing service. The binder is
 * kept only if it reports v3 support for in-app items; until then service is null, so
 * retrieveProducts reports failure and buyProduct broadcasts failedTransaction. A purchase opens
 * the store's screen with startIntentSenderForResult, and its result returns through
 * onActivityResult as a broadcast. The game passes the purchase token to finishTransaction to
 * consume it, and checkConsumable rebroadcasts every purchase still owned, so an unconsumed one
 * reaches the game again.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager.OnActivityResultListener;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.IInAppBillingService;

import it.galsatia.redbitsdk.iabhelperutils.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

/**
 * In-app purchases over Google Play In-app Billing v3. Purchases are told to RedBitFWProxy through
 * the LocalBroadcasts "productPurchased" (product_id, transaction_id: the purchase token) and
 * "failedTransaction".
 */
public class RBIABManager implements ServiceConnection, OnActivityResultListener {

	public interface OnProductsRetrievedListener {
		void onProductsRetrieved(boolean status, ArrayList<SkuDetails> products);
	}

	private static RBIABManager mInstance = null;
	/**
	 * Marks this manager's purchase screen result; onActivityResult returns false for any other
	 * request code.
	 */
	private static final int REQUEST_PURCHASE = 10002;

	private Context context;
	private IInAppBillingService service;

	private RBIABManager(Context context) {
		this.context = context;
		Cocos2dxHelper.addOnActivityResultListener(this);
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binding is asynchronous: service is set later, in onServiceConnected, not here.
		context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
	}

	public static RBIABManager getInstance(Context context) {
		if (mInstance == null)
			mInstance = new RBIABManager(context);
		return mInstance;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		IInAppBillingService billing = IInAppBillingService.Stub.asInterface(binder);
		try {
			// A response of 0 means v3 in-app billing works; any other code leaves service null.
			if (billing.isBillingSupported(3, context.getPackageName(), "inapp") == 0)
				service = billing;
		} catch (Exception e) {
			RBUtils.debugLog("IAB setup: " + e.getMessage());
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	public void retrieveProducts(OnProductsRetrievedListener listener) {
		if (service != null) try {
			Bundle skus = new Bundle();
			skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(RBAppConstants.kIABItemsIDs)));
			Bundle details = service.getSkuDetails(3, context.getPackageName(), "inapp", skus);
			if (details.getInt("RESPONSE_CODE") == 0) {
				ArrayList<SkuDetails> products = new ArrayList<SkuDetails>();
				// A malformed entry throws, the exception is caught, and the listener gets false
				// with no list.
				for (String json : details.getStringArrayList("DETAILS_LIST"))
					products.add(new SkuDetails(json));
				listener.onProductsRetrieved(true, products);
				return;
			}
		} catch (Exception e) {
			RBUtils.debugLog("retrieveProducts: " + e.getMessage());
		}
		listener.onProductsRetrieved(false, null);
	}

	public void buyProduct(String product_id) {
		if (service != null) try {
			Bundle buy = service.getBuyIntent(3, context.getPackageName(), product_id, "inapp", "");
			if (buy.getInt("RESPONSE_CODE") == 0) {
				// The first context given to getInstance must be an Activity; otherwise the cast
				// throws, and failedTransaction is broadcast instead.
				PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
				((Activity) context).startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_PURCHASE,
						new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			RBUtils.debugLog("buyProduct: " + e.getMessage());
		}
		broadcast(new Intent("failedTransaction"));
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PURCHASE)
			return false;
		try {
			// A missing RESPONSE_CODE defaults to 1 and so counts as a failure. A null data intent
			// also fails, because its exception is caught.
			if (resultCode == Activity.RESULT_OK && data.getIntExtra("RESPONSE_CODE", 1) == 0) {
				purchased(data.getStringExtra("INAPP_PURCHASE_DATA"));
				return true;
			}
		} catch (Exception e) {
			RBUtils.debugLog("purchase result: " + e.getMessage());
		}
		broadcast(new Intent("failedTransaction"));
		// Returns true even on failure, since this request code belongs to this manager.
		return true;
	}

	public void finishTransaction(String transaction_id) {
		try {
			service.consumePurchase(3, context.getPackageName(), transaction_id);
		} catch (Exception e) {
			RBUtils.debugLog("finishTransaction: " + e.getMessage());
		}
	}

	/**
	 * Delivers each owned, unconsumed purchase again, so the game can credit and finish it.
	 */
	public void checkConsumable() {
		try {
			Bundle owned = service.getPurchases(3, context.getPackageName(), "inapp", null);
			for (String json : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
				purchased(json);
		} catch (Exception e) {
			RBUtils.debugLog("checkConsumable: " + e.getMessage());
		}
	}

	private void purchased(String purchaseData) throws Exception {
		JSONObject purchase = new JSONObject(purchaseData);
		// The purchase token serves as the transaction id that the game later passes to
		// finishTransaction.
		broadcast(new Intent("productPurchased").putExtra("product_id", purchase.getString("productId"))
				.putExtra("transaction_id", purchase.getString("purchaseToken")));
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
