/*
 * Parses the service's JSON once, in the constructor, into the sku, auto-renew flag and developer
 * payload; the raw text and item type are kept only for toString.
 */
package org.calmelio.analytics.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item as the billing service describes it (a JSON object).
 */
public class Purchase {

	private final String itemType;
	private final String originalJson;
	private final String sku;
	private final boolean autoRenewing;
	private final String developerPayload;

	public Purchase(String itemType, String json) throws JSONException {
		this.itemType = itemType;
		this.originalJson = json;
		JSONObject o = new JSONObject(json);
		// getString throws JSONException when productId is absent, so such JSON never yields a
		// Purchase.
		sku = o.getString("productId");
		// optBoolean gives false and optString an empty string when their keys are absent.
		autoRenewing = o.optBoolean("autoRenewing");
		developerPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return sku;
	}

	public boolean isAutoRenewing() {
		return autoRenewing;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + itemType + "): " + originalJson;
	}
}
