/*
 * Stand-in for the Play store's billing service itself (the store app's side of
 * IInAppBillingService). It holds no purchases: every query is answered with an empty list, unless
 * a test has added one with addPurchase, which no app code calls.
 *
 * A Robolectric host registers it for bindService with
 *   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
 *       InAppBillingService.bindIntent(), InAppBillingService.COMPONENT, new InAppBillingService());
 */
package com.android.vending.billing;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService extends IInAppBillingService.Stub {

    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    public static final ComponentName COMPONENT = new ComponentName(PACKAGE, InAppBillingService.class.getName());

    private static final List<JSONObject> owned = new ArrayList<>();

    /** The intent the app binds the service with (action and package only). */
    public static Intent bindIntent() {
        return new Intent(ACTION_BIND).setPackage(PACKAGE);
    }

    /** For tests only: the given package now owns sku as an item of type ("inapp" or "subs"). */
    public static synchronized void addPurchase(String packageName, String type, String sku, boolean autoRenewing, String developerPayload) {
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("packageName", packageName);
            purchase.put("type", type);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("autoRenewing", autoRenewing);
            purchase.put("developerPayload", developerPayload == null ? "" : developerPayload);
            owned.add(purchase);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** For tests only: forgets every purchase added. */
    public static synchronized void clearPurchases() {
        owned.clear();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type) {
        Bundle answer = new Bundle();
        int supported = isBillingSupported(apiVersion, packageName, type);
        answer.putInt("RESPONSE_CODE", supported);
        if (supported != 0) {
            return answer;
        }
        ArrayList<String> data = new ArrayList<>();
        synchronized (InAppBillingService.class) {
            for (JSONObject purchase : owned) {
                if (purchase.optString("packageName").equals(packageName) && purchase.optString("type").equals(type)) {
                    data.add(purchase.toString());
                }
            }
        }
        // Only this list is put here. The store's service also returns the item and signature
        // lists.
        answer.putStringArrayList("PURCHASE_DATA_LIST", data);
        return answer;
    }
}
