package org.calmelio.analytics.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the billing service reported as owned, by sku.
 */
public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	/** The owned purchase of this sku, or null when it is not owned. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		// Keyed by sku, so a second purchase of the same sku replaces the first.
		purchases.put(purchase.getSku(), purchase);
	}
}
