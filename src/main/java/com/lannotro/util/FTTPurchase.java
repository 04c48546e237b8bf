/*
 * Puts a purchase from either of two stores into one shape. One constructor parses Google Play
 * purchase JSON and keeps that text with its signature. The other copies an Amazon receipt
 * together with the request and user ids it came with. Both set an order id, sku, token, payload,
 * raw JSON and a PURCHASED or CANCELED status, which the getters hand out unchanged.
 */
package com.lannotro.util;

import com.amazon.device.iap.model.Receipt;

import org.json.JSONException;
import org.json.JSONObject;

public class FTTPurchase
{
	public enum PurchaseStatus
	{
		PURCHASED,
		CANCELED
	}

	String mOrderId;
	String mSku;
	String mToken;
	String mDeveloperPayload;
	String mOriginalJson;
	String mSignature;
	String mRequestId;
	String mUserId;
	PurchaseStatus mStatus;

	// A purchase as the Google Play billing service describes it.
	public FTTPurchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
		// optInt gives 0 for a missing or non-numeric purchaseState, so such data counts as
		// PURCHASED; every other value counts as CANCELED.
		mStatus = o.optInt("purchaseState") == 0 ? PurchaseStatus.PURCHASED : PurchaseStatus.CANCELED;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	// A purchase from an Amazon receipt; the receipt id serves as order id and token.
	public FTTPurchase(Receipt receipt, String requestId, String userId)
	{
		mOrderId = mToken = receipt.getReceiptId();
		mSku = receipt.getSku();
		mDeveloperPayload = "";
		mOriginalJson = receipt.toJSON().toString();
		mRequestId = requestId;
		mUserId = userId;
		mStatus = receipt.isCanceled() ? PurchaseStatus.CANCELED : PurchaseStatus.PURCHASED;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getOrderId()
	{
		return mOrderId;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}

	public PurchaseStatus getStatus()
	{
		return mStatus;
	}
}
