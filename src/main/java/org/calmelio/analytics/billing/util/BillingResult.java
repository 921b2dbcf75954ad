package org.calmelio.analytics.billing.util;

/**
 * The outcome of a billing operation: the service's response code (0 is success, negative codes
 * come from BillingHelper itself) and a message.
 */
public class BillingResult {

	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		// Only RESPONSE_OK is success; every other code, BillingHelper's negative ones included,
		// is a failure.
		return response == BillingHelper.RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "BillingResult: " + message + " (response: " + response + ")";
	}
}
