/*
 * Each broadcast, whatever its intent, becomes exactly one call to the listener fixed at
 * construction; the context and intent are never read.
 */
package org.calmelio.analytics.billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the store's "purchases updated" broadcast on to its listener.
 */
public class BillingReceiver extends BroadcastReceiver {

	public interface BillingReceiverListener {
		void receivedBroadcast();
	}

	/**
	 * Set once in the constructor and never changed or checked afterwards.
	 */
	private final BillingReceiverListener listener;

	public BillingReceiver(BillingReceiverListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		listener.receivedBroadcast();
	}
}
