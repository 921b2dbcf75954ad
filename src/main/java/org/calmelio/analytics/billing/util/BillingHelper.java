/*
 * Binds to the store's billing service and confirms once that subscriptions are supported, ending
 * setup through finishSetup on connection, bind failure or timeout. A failed setup unbinds at
 * once. The service and connection fields are shared by the connection callbacks and the query:
 * disconnects null the service, and a later query then reports HELPER_NOT_SET_UP. Each helper runs
 * setup only once and allows one query at a time.
 */
package org.calmelio.analytics.billing.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the store's billing service: startSetup binds it and checks that subscriptions are
 * billed, queryInventoryAsync asks it for the owned subscriptions. Purchases come from the service
 * alone. Listeners are called on the main thread.
 */
public class BillingHelper {

	private static final String TAG = "BillingHelper";

	/**
	 * The helper's own failure codes are negative, which keeps them apart from the service's codes
	 * 0 and 3 used here.
	 */
	public static final int RESPONSE_OK = 0;
	static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	static final int HELPER_REMOTE_EXCEPTION = -1001;
	static final int HELPER_BAD_RESPONSE = -1002;
	static final int HELPER_NOT_SET_UP = -1003;

	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	/**
	 * Naming the package makes the bind intent explicit, which bindService requires for service
	 * intents on Android 5.0 and later.
	 */
	private static final String STORE_PACKAGE = "com.android.vending";
	private static final String ITEM_TYPE_SUBS = "subs";
	private static final int API_VERSION = 3;
	// How long setup waits for the service to connect before it reports a failure.
	private static final long CONNECT_TIMEOUT_MS = 10000;

	public interface SetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	public interface QueryInventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface PurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public static class AsyncInProgressException extends Exception {
		public AsyncInProgressException(String message) {
			super(message);
		}
	}

	private final Context context;
	// Kept for checking signed purchase data; the service's purchase data carries no signature, so
	// each purchase is handed to the app's own verifyPurchase as it comes.
	private final String base64PublicKey;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLogging = false;
	private boolean setupFinished = false;
	/**
	 * Set for the length of one query and cleared just before its listener runs.
	 */
	private boolean asyncInProgress = false;
	private IInAppBillingService service;
	private ServiceConnection connection;

	public BillingHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.base64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(final SetupFinishedListener listener) {
		// A helper serves one setup only: after any outcome, setupFinished stays true and another
		// call throws.
		if (connection != null || setupFinished) throw new IllegalStateException("Billing setup was already started.");

		// Posted only after a successful bind; if the connection has not come by then, setup ends
		// as unavailable.
		final Runnable timeout = new Runnable() {
			@Override
			public void run() {
				finishSetup(listener, new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service did not connect."));
			}
		};

		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection after the timeout finds setupFinished true and a null connection,
				// because the failure unbound it, so it is ignored. A reconnect after a successful
				// setup restores the service.
				if (setupFinished) {
					// a reconnect after a successful setup
					if (connection != null) service = IInAppBillingService.Stub.asInterface(binder);
					return;
				}
				// Removed first, so the timeout cannot fire once this setup has finished.
				mainHandler.removeCallbacks(timeout);
				debugLog("Billing service connected: " + name);
				IInAppBillingService bound = IInAppBillingService.Stub.asInterface(binder);
				if (bound == null) {
					finishSetup(listener, new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					// Support is checked on the new binding before it is stored in service, so a
					// query never uses a service that failed this check.
					int response = bound.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS);
					if (response != RESPONSE_OK) {
						finishSetup(listener, new BillingResult(response, "Subscriptions are not available."));
						return;
					}
				} catch (RemoteException e) {
					finishSetup(listener, new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while setting up billing: " + e));
					return;
				}
				service = bound;
				finishSetup(listener, new BillingResult(RESPONSE_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				debugLog("Billing service disconnected.");
				// Until a reconnect, queries return HELPER_NOT_SET_UP.
				service = null;
			}
		};

		Intent intent = new Intent(BIND_ACTION);
		intent.setPackage(STORE_PACKAGE);
		boolean bound;
		try {
			bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		if (!bound) {
			finishSetup(listener, new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		mainHandler.postDelayed(timeout, CONNECT_TIMEOUT_MS);
	}

	private void finishSetup(SetupFinishedListener listener, BillingResult result) {
		// Both the timeout and the connection callback can reach here; only the first result
		// reaches the listener.
		if (setupFinished) return;
		setupFinished = true;
		debugLog("Setup finished: " + result);
		// A failed setup unbinds before the listener is called, so a listener never sees a
		// half-set-up helper.
		if (result.isFailure()) unbind();
		listener.onSetupFinished(result);
	}

	private void unbind() {
		service = null;
		if (connection == null) return;
		try {
			// unbindService throws IllegalArgumentException when the connection is not registered,
			// and that case counts as already unbound.
			context.unbindService(connection);
		} catch (IllegalArgumentException e) {
			// not bound
		}
		connection = null;
	}

	/**
	 * Asks the service for the owned subscriptions; the listener gets them on the main thread.
	 */
	public void queryInventoryAsync(final QueryInventoryListener listener) throws AsyncInProgressException {
		// A second query is rejected, not queued.
		if (asyncInProgress) throw new AsyncInProgressException("Can't query inventory: another async operation is in progress.");
		asyncInProgress = true;
		debugLog("Querying owned subscriptions.");
		// Posted rather than run inline, so the listener is always called after this method
		// returns. The service call then runs on the main thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Inventory inventory = new Inventory();
				BillingResult result = queryPurchases(inventory);
				debugLog("Inventory query finished: " + result);
				// Cleared before the listener runs, so the listener may start another query.
				asyncInProgress = false;
				listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
			}
		});
	}

	private BillingResult queryPurchases(Inventory inventory) {
		// Copied first, because a disconnect can null the field during the call.
		IInAppBillingService current = service;
		if (current == null) return new BillingResult(HELPER_NOT_SET_UP, "Billing service is not connected.");
		try {
			Bundle owned = current.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS);
			if (owned == null || !owned.containsKey("RESPONSE_CODE")) {
				return new BillingResult(HELPER_BAD_RESPONSE, "Billing service sent no response code.");
			}
			int response = owned.getInt("RESPONSE_CODE");
			if (response != RESPONSE_OK) return new BillingResult(response, "Error refreshing inventory.");
			ArrayList<String> data = owned.getStringArrayList("PURCHASE_DATA_LIST");
			if (data == null) return new BillingResult(HELPER_BAD_RESPONSE, "Billing service sent no purchase list.");
			for (String json : data) {
				// One malformed purchase ends the whole query as HELPER_BAD_RESPONSE; the listener
				// then gets a null inventory.
				Purchase purchase = new Purchase(ITEM_TYPE_SUBS, json);
				debugLog("Owned: " + purchase);
				inventory.addPurchase(purchase);
			}
			return new BillingResult(RESPONSE_OK, "Inventory refresh successful.");
		} catch (RemoteException e) {
			return new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory: " + e);
		} catch (JSONException e) {
			return new BillingResult(HELPER_BAD_RESPONSE, "Bad purchase data: " + e);
		}
	}

	private void debugLog(String message) {
		if (debugLogging) Log.d(TAG, message);
	}
}
