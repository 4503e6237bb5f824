/*
 * Drives purchases through the bridge against the BillingStore that Host.setUp binds. It covers
 * the product list, refusals shown as alerts, an unpaid answer, and a paid purchase that comes
 * back on IAPReady until finishTransaction consumes it.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.vending.billing.BillingStore;
import com.easyndk.classes.AndroidNDKHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** In-app purchases at the billing store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RBIABManagerTest {

	private static final String SMALL = RBAppConstants.kIABItemsIDs[0];

	/** The game buys; the store's purchase screen answers. */
	private static void buy(RedBitCocosActivity activity, String productId) throws Exception {
		Host.send("buyProduct", "{\"callback\":\"bought\",\"product_id\":\"" + productId + "\"}");
		// The buy intent sender shows up as the next started activity, which is the store's
		// purchase screen.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BillingStore.PURCHASE, started.getAction());
		Host.answerPurchase(activity, started);
	}

	@Test
	public void productsAreListedFromTheStore() throws Exception {
		Host.launch(null);
		Host.send("retrieveProducts", "{\"callback\":\"products\"}");
		// Products arrive in kIABItemsIDs order, with the titles and prices given in Host.setUp.
		assertTrue(AndroidNDKHelper.messagesToGame.contains("products {\"status\":true,\"products\":["
				+ "{\"title\":\"Small coins\",\"id\":\"" + SMALL + "\",\"price\":\"0.99 EUR\"},"
				+ "{\"title\":\"Big coins\",\"id\":\"" + RBAppConstants.kIABItemsIDs[1] + "\",\"price\":\"4.99 EUR\"}]}"));
		// Nulling the service makes the next request fail, and the answer has no products key.
		RBIABManager.getInstance(RuntimeEnvironment.getApplication()).onServiceDisconnected(null);
		Host.send("retrieveProducts", "{\"callback\":\"products\"}");
		assertTrue(AndroidNDKHelper.messagesToGame.contains("products {\"status\":false}"));
	}

	@Test
	public void buyingOfflineOrAnUnknownProductIsRefusedWithAnAlert() throws Exception {
		Host.launch(null);
		Host.send("buyProduct", "{\"callback\":\"bought\",\"product_id\":\"unknown\"}");
		// An id the store does not sell is refused with an alert.
		assertEquals("Product not available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// There is no active network for the next buy.
		shadowOf(network).setActiveNetworkInfo(null);
		Host.send("buyProduct", "{\"callback\":\"bought\",\"product_id\":\"" + SMALL + "\"}");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Internet connection not available", shadowOf(alert).getMessage());
		// subList(2, 4) skips the two messages sent during launch. Each refusal also answers the
		// callback with status false and the alert's text.
		assertEquals("[bought {\"status\":false,\"error\":\"Product not available\"}, "
				+ "bought {\"status\":false,\"error\":\"Internet connection not available\"}]",
				AndroidNDKHelper.messagesToGame.subList(2, 4).toString());
	}

	@Test
	public void storeAnswersUnpaidAsAFailedTransaction() throws Exception {
		RedBitCocosActivity activity = Host.launch(null).get();
		buy(activity, SMALL);
		// The store does not pay unless told to, so the answer is a failed transaction with an
		// empty product id.
		assertTrue(AndroidNDKHelper.messagesToGame.contains("failedTransactionCallback {\"status\":false,\"product_id\":\"\"}"));
		assertFalse(AndroidNDKHelper.messagesToGame.toString().contains("productPurchasedCallback"));
	}

	@Test
	public void paidPurchaseIsDeliveredAgainUntilFinished() throws Exception {
		RedBitCocosActivity activity = Host.launch(null).get();
		Host.store.setPays(true);
		buy(activity, SMALL);
		// The store's token for this purchase serves as the transaction id.
		String purchased = "productPurchasedCallback {\"product_id\":\"" + SMALL + "\",\"transaction_id\":\"token-" + SMALL + "-1\"}";
		assertTrue(AndroidNDKHelper.messagesToGame.contains(purchased));
		AndroidNDKHelper.messagesToGame.clear();
		// Without finishTransaction, IAPReady delivers the same purchase again.
		Host.send("IAPReady", "{}");
		assertEquals("[" + purchased + "]", AndroidNDKHelper.messagesToGame.toString());
		Host.send("finishTransaction", "{\"transaction_id\":\"token-" + SMALL + "-1\"}");
		AndroidNDKHelper.messagesToGame.clear();
		Host.send("IAPReady", "{}");
		// Once consumed, the purchase is no longer owned, so IAPReady sends nothing.
		assertTrue(AndroidNDKHelper.messagesToGame.isEmpty());
	}
}
