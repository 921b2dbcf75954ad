/*
 * Gates a subclass screen behind an in-app subscription or a 30-day trial. setupBilling creates
 * the billing helper and starts setup. When setup succeeds, it registers a receiver for
 * purchase-update broadcasts and queries the inventory, and each later broadcast queries it again.
 * The inventory listener sets the subscribed and autoRenewing flags, stores "subscribed" in
 * WidgetPrefs and lets a "vip" pref override the flag. It then calls onSubscribed, or calls
 * onTrialActive and also schedules a move to the store when the trial has run out. Subclasses call
 * setupBilling and implement the two callbacks.
 */
package org.calmelio.analytics;

import static android.content.ContentValues.TAG;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.calmelio.analytics.billing.util.BillingHelper;
import org.calmelio.analytics.billing.util.BillingReceiver;
import org.calmelio.analytics.billing.util.BillingResult;
import org.calmelio.analytics.billing.util.Inventory;
import org.calmelio.analytics.billing.util.Purchase;
import org.calmelio.analytics.util.VersionChecker;

public abstract class SubscriptionActivity extends AppCompatActivity implements BillingReceiver.BillingReceiverListener {

	/**
	 * Both listeners use this SKU, to look up the inventory and to match finished purchases, so
	 * changing it changes both paths.
	 */
	private static final String SKU_INFINITE_GAS = "ga_details_subscription";
	/**
	 * Handed to the BillingHelper constructor in setupBilling.
	 */
	private static final String BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmORPuh8X0CquZHwBve0wqAtxTwxDFBdF5dz8fmWrqufysAaCnSIQiCRwv03MAlocCxUOAris9iY59QZS3W8fGif6K0mVHgPSQwVk1o8iuRwSXMOnS0cRgaZiEr5rNPLAes4IYOUngJLcAis3vkbBKNZoQb1ivzsaeb4b0R4gM27MNooM40pJRhIYJBQZEA48wNb7HwOmrxWzbuoRXkqbwfTdP+ghqcccFCr0+ESZ0d6xvU7vR89RlITYlHfm7N3kj2TONbn8f/MBvTFkNABo/YHM2pI4tFLAIm4gwiX0H3Ad5Egb/CvznT1Dl62/d99p1e2pCVb8Pfz1KLLlGl0ejwIDAQAB";

	/**
	 * Set by both listeners from the matching purchase, and false when the inventory has none;
	 * nothing in this class reads it.
	 */
	boolean autoRenewing;
	boolean subscribed = false;
	BillingHelper billingHelper;
	BillingReceiver billingReceiver;
	/**
	 * Starts at -1 and is passed to trackWidgetEvent when the store is opened; subclasses may
	 * assign it.
	 */
	protected int sourceId = -1;

	// The developer payload is read but not verified; every purchase is accepted.
	boolean verifyPurchase(Purchase purchase) {
		purchase.getDeveloperPayload();
		return true;
	}

	/**
	 * Runs after every asynchronous inventory query, whether setup or a broadcast started it.
	 */
	BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {

		@Override
		public void onQueryInventoryFinished(BillingResult result2, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// if we were disposed of in the meantime, quit.
			BillingHelper billingHelper2 = billingHelper;
			if (billingHelper2 == null) return;

			if (result2.isFailure()) {
				showError("Failed to query inventory: " + result2);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			Purchase infiniteGasPurchase = inventory.getPurchase(SKU_INFINITE_GAS);
			autoRenewing = (infiniteGasPurchase != null && infiniteGasPurchase.isAutoRenewing());
			// With no purchase for the SKU, both flags end up false.
			subscribed = (infiniteGasPurchase != null && verifyPurchase(infiniteGasPurchase));

			// Stored before the vip override below, so the saved "1" or "0" reflects only the
			// purchase.
			if (subscribed) WidgetPrefs.setString("subscribed", "1", SubscriptionActivity.this, 0); else WidgetPrefs.setString("subscribed", "0", SubscriptionActivity.this, 0);

			Log.d(TAG, "User " + (subscribed ? "HAS" : "DOES NOT HAVE") + " infinite gas subscription.");

			boolean vip = WidgetPrefs.getString("vip", "false", SubscriptionActivity.this, 0).equalsIgnoreCase("true");
			System.out.println("======vip:" + vip);
			// A "vip" value of "true" in any letter case makes the user count as subscribed for
			// the callbacks below, without changing the stored flag.
			if (vip) subscribed = vip;

			if (!subscribed) {
				// With no subscription and an expired trial, exitToStore runs on a Timer thread
				// after 1000 ms. onTrialActive is still called at once either way, so the subclass
				// screen appears first.
				if (!isTrialActive()) {
					new Timer().schedule(
							new TimerTask() {

								@Override
								public void run() {
									exitToStore();
								}
							}, 1000);
				}
				SubscriptionActivity.this.onTrialActive();
			} else {
				SubscriptionActivity.this.onSubscribed();
			}
		}
	};

	/**
	 * Reads the stored install time, defaulting to now on the first call, and writes it back, so
	 * the first call fixes the trial start. It returns true while now is before start plus 30
	 * days. For example, a start on day 0 at noon keeps the trial active until day 30 at noon.
	 */
	protected boolean isTrialActive() {
		Date now = new Date();
		long newInstallTime = now.getTime();
		Long installTime = Long.parseLong(WidgetPrefs.getString("installTimeWithSubscription", "" + newInstallTime, SubscriptionActivity.this, 0));

		// persist the install time
		WidgetPrefs.setString("installTimeWithSubscription", "" + installTime, SubscriptionActivity.this, 0);

		Calendar expirationDate = Calendar.getInstance();
		expirationDate.setTime(new Date(installTime));
		int trialPeriodInDays = 30;
		// Adding calendar days in the default time zone keeps the same wall-clock end time, so
		// across a daylight-saving change the trial differs from 30×24 hours by that shift.
		expirationDate.add(Calendar.DATE, trialPeriodInDays);
		System.out.println("1111111111!!!!!!! ====" + (now.getTime() < expirationDate.getTime().getTime()));
		return now.getTime() < expirationDate.getTime().getTime();
	}

	/**
	 * Handles the end of a purchase flow; a failed result returns without calling showError,
	 * unlike a failed inventory query.
	 */
	BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {

		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (billingHelper == null) return;

			if (result.isFailure()) return;

			if (!verifyPurchase(purchase)) {
				showError("Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// Only this SKU changes state; a purchase of any other SKU is logged as successful but
			// changes nothing.
			if (purchase.getSku().equals(SKU_INFINITE_GAS)) {
				Log.d(TAG, "Infinite gas subscription purchased.");

				// Unlike the inventory path, this path does no vip check; it sets the flags and
				// calls onSubscribed directly.
				WidgetPrefs.setString("subscribed", "1", SubscriptionActivity.this, 0);
				subscribed = true;
				autoRenewing = purchase.isAutoRenewing();

				SubscriptionActivity.this.onSubscribed();
			}
		}
	};

	@Override
	public void receivedBroadcast() {
		Log.d(TAG, "Received broadcast notification. Querying inventory.");
		try {
			billingHelper.queryInventoryAsync(inventoryListener);
		} catch (BillingHelper.AsyncInProgressException e) {
			showError("Error querying inventory. Another async operation in progress.");
		}
	}

	/**
	 * The receiver is registered only after setup succeeds, so no broadcast can trigger a query
	 * before the helper is ready.
	 */
	protected void setupBilling() {
		System.out.println("start schedule");

		Log.d(TAG, "Creating IAB helper.");
		billingHelper = new BillingHelper(this, BASE_64_ENCODED_PUBLIC_KEY);

		// enable debug logging
		billingHelper.enableDebugLogging(true);

		// Start setup; the listener is called once setup completes.
		Log.d(TAG, "Starting setup.");
		billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {

			public void onSetupFinished(BillingResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					showError("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (billingHelper == null) return;

				// Dynamically register for broadcast messages about updated purchases.
				billingReceiver = new BillingReceiver(SubscriptionActivity.this);

				IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

				registerReceiver(billingReceiver, broadcastFilter);

				// Setup is complete; query the owned items.
				Log.d(TAG, "Setup successful. Querying inventory.");
				try {
					billingHelper.queryInventoryAsync(inventoryListener);
				} catch (BillingHelper.AsyncInProgressException e) {
					showError("Error querying inventory. Another async operation in progress.");
				}

			}
		});

		// Runs as soon as startSetup returns, without waiting for the setup callback.
		VersionChecker.loadAppVersion(getBaseContext());

		System.out.println("end schedule");
	}

	/**
	 * Logs a "GoPlayStore" event, then opens the store listing through the market scheme. If no
	 * app handles that, it opens the web listing instead.
	 */
	private void openPlayStore() {
		AnalyticsApp.trackWidgetEvent("GoPlayStore", SubscriptionActivity.this.getClass().getSimpleName(), getApplicationContext(), sourceId);
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.calmelio.analytics.widget.pro")));
		} catch (ActivityNotFoundException anfe) {

			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.calmelio.analytics.widget.pro")));
		}
	}

	@Override
	protected void onPause() {
		// Finishing on every pause means this screen never comes back from the background;
		// returning starts a new instance that runs billing again.
		finish();

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void exitToStore() {
		// Finishing first lets the store listing take the place of this screen.
		SubscriptionActivity.this.finish();
		openPlayStore();
	}

	void showError(String message) {
		// Errors are only logged; nothing is shown to the user.
		Log.e(TAG, "**** TrivialDrive Error: " + message);
	}

	abstract void onSubscribed();

	abstract void onTrialActive();
}
