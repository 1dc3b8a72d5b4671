/*
 * Stand-in for Alipay's SDK (billing, not rebuilt): pay answers unpaid (resultStatus 6001,
 * cancelled) unless a test's own call to setResultStatus set another status.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static String resultStatus = "6001";

	/** For tests only: the status that the next payments answer. */
	public static void setResultStatus(String status) {
		resultStatus = status;
	}

	public PayTask(Activity activity) {
	}

	/**
	 * orderInfo and showLoading are ignored here, while Alipay's PayTask shows its payment screen
	 * for the order.
	 */
	public String pay(String orderInfo, boolean showLoading) {
		return "resultStatus={" + resultStatus + "};memo={};result={}";
	}
}
