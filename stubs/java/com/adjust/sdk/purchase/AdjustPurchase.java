// Stand-in for the Adjust purchase SDK (purchase verification): the verification server can't be
// had, so every purchase is refused (failed, with no HTTP status: -1).
package com.adjust.sdk.purchase;

import android.os.Handler;
import android.os.Looper;

public final class AdjustPurchase
{
	private static ADJPConfig sConfig;

	public static void init(ADJPConfig config)
	{
		sConfig = config;
	}

	public static void verifyPurchase(String itemSku, String itemToken, String developerPayload, OnADJPVerificationFinished callback)
	{
		String message = sConfig == null ? "Purchase SDK not initialised" : "Verification server for " + itemSku + " (" + sConfig.mEnvironment + ") can't be reached";
		ADJPVerificationInfo info = new ADJPVerificationInfo(ADJPVerificationState.ADJPVerificationStateFailed, message, -1);
		new Handler(Looper.getMainLooper()).post(() -> callback.onVerificationFinished(info));
	}
}
