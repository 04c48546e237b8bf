/*
 * Wraps the Play billing service interface for one-time products. startSetup binds the service and
 * checks v3 support; queries, purchases and consumes then use the bound interface. Inventory
 * queries and consumes run on a new background thread and post their results to the main thread
 * through handler, while a purchase starts the Play purchase activity and is finished only when
 * the activity passes its result to handleActivityResult. Purchases are accepted only with a valid
 * RSA signature under the app's public key, and dispose unbinds and drops any pending purchase
 * listener.
 */
package com.lannotro.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

// Google Play in-app billing through version 3 of the billing service interface.
public class FTTIabHelper
{
	/**
	 * Codes from the service's RESPONSE_CODE; service codes not named here, such as 7, reach
	 * listeners as their raw values.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	/**
	 * Negative codes come from this helper itself, so they cannot clash with service codes.
	 */
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	/**
	 * Every call passes this type, so subscriptions are never queried.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(FTTIabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(FTTIabResult result, FTTInventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(FTTIabResult result, FTTPurchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(FTTPurchase purchase, FTTIabResult result);
	}

	// Results of the asynchronous calls are posted here.
	public Handler handler = new Handler(Looper.getMainLooper());
	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog;
	/**
	 * Null until the connection is made, and again after a disconnect or dispose; each call checks
	 * it.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Request code of the purchase flow in progress, matched in handleActivityResult.
	 */
	int mRequestCode;
	/**
	 * Non-null only while a purchase flow waits for its activity result.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public FTTIabHelper(Context context, Activity activity, String base64PublicKey, boolean debug)
	{
		mContext = context;
		mSignatureBase64 = base64PublicKey;
		mDebugLog = debug;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	void logDebug(String message)
	{
		if (mDebugLog)
		{
			Log.d(FTTtypeUtils.LOG_TAG, message);
		}
	}

	public String GetPublicKey()
	{
		return mSignatureBase64;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		logDebug("Starting in-app billing setup.");
		// Naming the package keeps the bind intent on the Play Store's billing service.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// With no service to resolve, the listener is told at once on the caller's thread and
		// nothing is bound.
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty())
		{
			listener.onIabSetupFinished(new FTTIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// onServiceConnected runs on the main thread, so the support check and the
				// listener callback run there.
				mService = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try
				{
					// 3 is the billing API version asked about; any answer other than 0 fails
					// setup, e.g. 3 when billing is unavailable for the account.
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				FTTIabResult result = new FTTIabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support.");
				logDebug("Setup finished: " + result);
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Only the interface is dropped; the binding stays, so a reconnect calls
				// onServiceConnected and the setup listener again.
				mService = null;
			}
		};
		// BIND_AUTO_CREATE starts the service if it is not running.
		mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void dispose()
	{
		// A second call, or a call before setup, finds mServiceConn null and does not unbind.
		if (mServiceConn != null)
		{
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	static int responseCode(Bundle bundle)
	{
		// A null bundle or a missing key both count as the generic error 6.
		return bundle == null ? BILLING_RESPONSE_RESULT_ERROR : bundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
	}

	// True only when the signature is the billing service's SHA1withRSA signature of the data under the
	// app's public key.
	boolean verifyPurchase(String data, String signature)
	{
		try
		{
			// Any failure, such as a bad key, bad base64 or null data, lands in the catch and
			// gives false.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(data.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// Owned purchases with a verified signature go into the inventory; unverified ones are left out.
	int queryPurchases(IInAppBillingService service, String packageName, FTTInventory inventory) throws RemoteException, JSONException
	{
		// A null token asks for the first page; each answer may carry a continuation token for the
		// next.
		String token = null;
		do
		{
			Bundle owned = service.getPurchases(3, packageName, ITEM_TYPE_INAPP, token);
			int response = responseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				return response;
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Both lists must be present; their entries are paired by index.
			if (data == null || signatures == null)
			{
				return IABHELPER_BAD_RESPONSE;
			}
			for (int i = 0; i < data.size(); i++)
			{
				if (verifyPurchase(data.get(i), signatures.get(i)))
				{
					inventory.addPurchase(new FTTPurchase(data.get(i), signatures.get(i)));
				}
				else
				{
					Log.w(FTTtypeUtils.LOG_TAG, "Purchase signature verification failed, purchase left out.");
				}
			}
			// An absent or empty token ends the loop; with two pages, the loop ends after the
			// second answer carries none.
			token = owned.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (!TextUtils.isEmpty(token));
		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(IInAppBillingService service, String packageName, FTTInventory inventory, List<String> skus) throws RemoteException, JSONException
	{
		// The service answers at most 20 skus per request.
		for (int i = 0; skus != null && i < skus.size(); i += 20)
		{
			Bundle query = new Bundle();
			// subList is only a view of skus, so it is copied into the ArrayList that the bundle
			// takes.
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus.subList(i, Math.min(i + 20, skus.size()))));
			Bundle details = service.getSkuDetails(3, packageName, ITEM_TYPE_INAPP, query);
			int response = responseCode(details);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				return response;
			}
			ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
			// Details from earlier batches stay in the inventory when a later batch fails.
			if (list == null)
			{
				return IABHELPER_BAD_RESPONSE;
			}
			for (String json : list)
			{
				inventory.addSkuDetails(new FTTSkuDetails(json));
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener)
	{
		// Captured on the caller's thread, so a later dispose does not change the service this
		// query uses.
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		new Thread(() ->
		{
			FTTInventory inventory = new FTTInventory();
			// Stays 3, billing unavailable, when setup has not connected.
			int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
			try
			{
				if (service != null)
				{
					response = queryPurchases(service, packageName, inventory);
				}
				// Sku details are fetched only after the purchases succeed; with no service,
				// response is still 3 and this is skipped.
				if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
				{
					response = querySkuDetails(service, packageName, inventory, skus);
				}
			}
			catch (RemoteException e)
			{
				response = IABHELPER_REMOTE_EXCEPTION;
			}
			catch (JSONException e)
			{
				response = IABHELPER_BAD_RESPONSE;
			}
			final boolean ok = response == BILLING_RESPONSE_RESULT_OK;
			final FTTIabResult result = new FTTIabResult(response, ok ? "Inventory refresh successful." : "Error refreshing inventory.");
			logDebug("Query inventory finished: " + result);
			// The inventory goes out only on success; on failure the listener gets null, even if
			// some entries were filled.
			handler.post(() -> listener.onQueryInventoryFinished(result, ok ? inventory : null));
		}).start();
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String payload)
	{
		// Stays billing unavailable when no service is bound.
		int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		try
		{
			if (mService != null)
			{
				Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
				response = responseCode(buy);
				if (response == BILLING_RESPONSE_RESULT_OK)
				{
					// Stored before the activity starts, so handleActivityResult can match the
					// result.
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					PendingIntent intent = buy.getParcelable("BUY_INTENT");
					// The result comes back through the activity's onActivityResult, which must
					// pass it on; the empty Intent adds no extras.
					activity.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
			}
		}
		catch (RemoteException e)
		{
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		catch (IntentSender.SendIntentException e)
		{
			response = IABHELPER_SEND_INTENT_FAILED;
		}
		// Failure clears any listener already stored and posts the result to the main thread
		// rather than calling the listener directly.
		mPurchaseListener = null;
		final FTTIabResult result = new FTTIabResult(response, "Unable to buy item " + sku + ".");
		logDebug("Purchase flow failed: " + result);
		handler.post(() -> listener.onIabPurchaseFinished(result, null));
	}

	// True when the result is that of the purchase flow in progress; its listener gets the answer.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mPurchaseListener == null || requestCode != mRequestCode)
		{
			return false;
		}
		// A result other than RESULT_OK maps to user canceled (1), missing data to bad response,
		// and otherwise the service code in the extras, e.g. 7 for an item already owned.
		int response = resultCode != Activity.RESULT_OK ? BILLING_RESPONSE_RESULT_USER_CANCELED : data == null ? IABHELPER_BAD_RESPONSE : responseCode(data.getExtras());
		FTTPurchase purchase = null;
		if (response == BILLING_RESPONSE_RESULT_OK)
		{
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// Verification failure is assumed until the signature checks out.
			response = IABHELPER_VERIFICATION_FAILED;
			try
			{
				// Null purchase data or a null signature fails verification.
				if (verifyPurchase(purchaseData, signature))
				{
					purchase = new FTTPurchase(purchaseData, signature);
					response = BILLING_RESPONSE_RESULT_OK;
				}
			}
			catch (JSONException e)
			{
				response = IABHELPER_BAD_RESPONSE;
			}
		}
		FTTIabResult result = new FTTIabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Purchase successful." : "Purchase failed.");
		logDebug("Purchase finished: " + result);
		// Cleared before the callback, so a purchase launched from inside it keeps its own
		// listener.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final FTTPurchase purchase, final OnConsumeFinishedListener listener)
	{
		// Captured on the caller's thread, as in queryInventoryAsync.
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		new Thread(() ->
		{
			int response;
			try
			{
				// Consumption goes by the purchase token; with no service, unavailable is reported
				// without a call.
				response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE : service.consumePurchase(3, packageName, purchase.getToken());
			}
			catch (RemoteException e)
			{
				response = IABHELPER_REMOTE_EXCEPTION;
			}
			final FTTIabResult result = new FTTIabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku() + ".");
			logDebug("Consume finished: " + result);
			// The same purchase object is handed back with the result.
			handler.post(() -> listener.onConsumeFinished(purchase, result));
		}).start();
	}
}
