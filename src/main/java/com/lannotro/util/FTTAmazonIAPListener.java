/*
 * Translates Amazon Appstore purchasing callbacks into the shared FTTIAP status. User data fills
 * the manager's user record, which product data later reads for its marketplace. Product and
 * purchase responses each end by setting a success or failure status, and purchase updates merge
 * receipts into known purchases, asking for more until the service reports none remain.
 * Constructing the listener registers it with PurchasingService.
 */
package com.lannotro.util;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.lannotro.ftt.FTTIAP;
import com.lannotro.ftt.FTTIAP.EAndroidIAPState;

// Receives the Amazon PurchasingService responses and hands them to the manager and FTTIAP.
public class FTTAmazonIAPListener implements PurchasingListener
{
	/**
	 * Receives the user learned here and is read back for the marketplace.
	 */
	final FTTAmazonIAPManager mManager;

	public FTTAmazonIAPListener(Activity activity, FTTAmazonIAPManager manager)
	{
		mManager = manager;
		PurchasingService.registerListener(activity.getApplicationContext(), this);
	}

	@Override
	public void onUserDataResponse(UserDataResponse response)
	{
		Log.d(FTTtypeUtils.LOG_TAG, "onUserDataResponse: " + response.getRequestStatus());
		UserData user = response.getUserData();
		// Any other status clears the user, so getUserIapData then returns null.
		if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL)
		{
			// A successful response whose user id is null also leaves no user, since
			// setAmazonUserId treats a null id as none.
			mManager.setAmazonUserId(user.getUserId(), user.getMarketplace());
		}
		else
		{
			mManager.setAmazonUserId(null, null);
		}
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response)
	{
		Log.d(FTTtypeUtils.LOG_TAG, "onProductDataResponse: " + response.getRequestStatus());
		if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL)
		{
			FTTIAP.SetStatus(EAndroidIAPState.EAIAP_PRODUCTREQUEST_FAILED);
			return;
		}
		// If user data has not arrived yet, or failed, every sku's details get a null marketplace.
		FTTAmazonIAPManager.UserIapData user = mManager.getUserIapData();
		for (Product product : response.getProductData().values())
		{
			FTTIAP.AddSkuDetails(new FTTSkuDetails(product, user == null ? null : user.mMarketplace));
		}
		// Skus the store reports as unavailable are disabled after the available ones are added.
		FTTIAP.DisablePurchaseForSkus(response.getUnavailableSkus());
		// Success is set only once all details and disabled skus are in place.
		FTTIAP.SetStatus(EAndroidIAPState.EAIAP_PRODUCTREQUEST_SUCCESS);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response)
	{
		Log.d(FTTtypeUtils.LOG_TAG, "onPurchaseResponse: " + response.getRequestStatus());
		// Every non-successful status, such as an invalid or already-purchased sku, becomes the
		// same failure.
		if (response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL)
		{
			FTTIAP.SetStatus(EAndroidIAPState.EAIAP_PURCHASE_FAILED);
			return;
		}
		// The receipt is recorded with this response's request id and user id, the same ids that
		// FTTInventory.getPurchase compares.
		FTTIAP.AddPurchase(new FTTPurchase(response.getReceipt(), response.getRequestId().toString(), response.getUserData().getUserId()));
		FTTIAP.SetStatus(EAndroidIAPState.EAIAP_PURCHASE_SUCCESS);
	}

	// Purchases made earlier (or canceled since): known ones take the new status, others are added.
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		Log.d(FTTtypeUtils.LOG_TAG, "onPurchaseUpdatesResponse: " + response.getRequestStatus());
		if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
		{
			// A failed update changes no purchase and asks for no further receipts.
			return;
		}
		String requestId = response.getRequestId().toString();
		String userId = response.getUserData().getUserId();
		for (Receipt receipt : response.getReceipts())
		{
			// Built first so its status can be passed to the update, and reused if the sku turns
			// out to be new.
			FTTPurchase purchase = new FTTPurchase(receipt, requestId, userId);
			// A sku the user already has keeps its record and takes the new status; only when the
			// update returns false is the receipt added.
			if (!FTTIAP.UpdatePurchaseStatus(receipt.getSku(), requestId, userId, purchase.getStatus()))
			{
				FTTIAP.AddPurchase(purchase);
			}
		}
		// hasMore means receipts remain; passing false asks for the changes since the last call,
		// which arrive at this same method.
		if (response.hasMore())
		{
			PurchasingService.getPurchaseUpdates(false);
		}
	}
}
