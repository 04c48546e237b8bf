// Stand-in for the Google Play billing service (in-app billing v3, action
// com.android.vending.billing.InAppBillingService.BIND, package com.android.vending). Its store starts
// empty, so every answer is "unpaid"; only a test's own addProduct / addPurchase calls fill it. Nothing in
// the app registers this service; tests register it with Robolectric's package manager and bindService shadows.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends Service
{
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_ITEM_ALREADY_OWNED = 7;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	// sku -> sku details JSON
	static final Map<String, String> sProducts = new LinkedHashMap<>();
	// sku -> { purchase JSON, signature, purchase token }
	static final Map<String, String[]> sPurchases = new LinkedHashMap<>();

	public static void addProduct(String skuDetailsJson) throws JSONException
	{
		sProducts.put(new JSONObject(skuDetailsJson).getString("productId"), skuDetailsJson);
	}

	public static void addPurchase(String purchaseJson, String signature) throws JSONException
	{
		JSONObject purchase = new JSONObject(purchaseJson);
		sPurchases.put(purchase.getString("productId"), new String[] { purchaseJson, signature, purchase.optString("purchaseToken") });
	}

	static Bundle answer(int response)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", response);
		return bundle;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new IInAppBillingService.Stub()
		{
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type)
			{
				// A type other than "inapp", such as "subs", gets BILLING_UNAVAILABLE here,
				// whereas Play supports subscriptions in billing v3.
				return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			{
				ArrayList<String> details = new ArrayList<>();
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
				{
					if (sProducts.containsKey(sku))
					{
						details.add(sProducts.get(sku));
					}
				}
				Bundle bundle = answer(RESULT_OK);
				bundle.putStringArrayList("DETAILS_LIST", details);
				return bundle;
			}

			// The intent would open the store's payment screen; its result is the purchase.
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			{
				if (!sProducts.containsKey(sku))
				{
					return answer(RESULT_ITEM_UNAVAILABLE);
				}
				if (sPurchases.containsKey(sku))
				{
					return answer(RESULT_ITEM_ALREADY_OWNED);
				}
				Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("developerPayload", developerPayload);
				Bundle bundle = answer(RESULT_OK);
				bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, buy, PendingIntent.FLAG_IMMUTABLE));
				return bundle;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			{
				ArrayList<String> skus = new ArrayList<>();
				ArrayList<String> data = new ArrayList<>();
				ArrayList<String> signatures = new ArrayList<>();
				// Every owned purchase comes back in one answer and no INAPP_CONTINUATION_TOKEN is
				// ever set, whereas Play pages long lists through it; continuationToken and type
				// are ignored.
				for (Map.Entry<String, String[]> purchase : sPurchases.entrySet())
				{
					skus.add(purchase.getKey());
					data.add(purchase.getValue()[0]);
					signatures.add(purchase.getValue()[1]);
				}
				Bundle bundle = answer(RESULT_OK);
				bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
				bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				return bundle;
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
			{
				return sPurchases.values().removeIf(p -> p[2].equals(purchaseToken)) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
			}
		};
	}
}
