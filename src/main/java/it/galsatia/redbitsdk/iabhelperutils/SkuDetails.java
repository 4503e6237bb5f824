/*
 * Parses one store product JSON into its productId, title and price. The constructor throws
 * JSONException if any of the three keys is missing, and nothing changes the fields afterwards.
 */
package it.galsatia.redbitsdk.iabhelperutils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the store describes it in its JSON.
 */
public class SkuDetails {

	private String sku;
	private String title;
	private String price;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		sku = o.getString("productId");
		title = o.getString("title");
		price = o.getString("price");
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}
}
