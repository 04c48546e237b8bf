/*
 * Holds the sku details and purchases from a billing query, each keyed by sku, so a later entry
 * for the same sku replaces the earlier one. Purchases keep insertion order, which decides which
 * owned purchase getOwnedSku returns. Amazon updates change a stored purchase's status and request
 * id in place rather than adding a record.
 */
package com.lannotro.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class FTTInventory
{
	final Map<String, FTTSkuDetails> mSkuMap = new HashMap<>();
	/**
	 * A LinkedHashMap keeps first-insertion order; re-adding a sku keeps its original position.
	 */
	final Map<String, FTTPurchase> mPurchaseMap = new LinkedHashMap<>();
	// The purchase added last; it stays after being erased so that its order id can still be read.
	FTTPurchase mStoredPurchase;

	public FTTSkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public void addSkuDetails(FTTSkuDetails details)
	{
		// Details for a sku already present replace the earlier ones.
		mSkuMap.put(details.getSku(), details);
	}

	public FTTPurchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	// The Amazon purchase of the sku delivered by that request for that user.
	public FTTPurchase getPurchase(String sku, String requestId, String userId)
	{
		FTTPurchase purchase = mPurchaseMap.get(sku);
		// Both ids must match, and Objects.equals makes null match only null.
		return purchase != null && Objects.equals(purchase.mRequestId, requestId) && Objects.equals(purchase.mUserId, userId) ? purchase : null;
	}

	// A later Amazon response about the user's purchase of the sku: the record takes its status and
	// request id. False when the user has no purchase of the sku.
	public boolean updatePurchaseStatus(String sku, String requestId, String userId, FTTPurchase.PurchaseStatus status)
	{
		FTTPurchase purchase = mPurchaseMap.get(sku);
		// Unlike getPurchase, the request id is not compared, so any later response for the same
		// user updates the record.
		if (purchase == null || !Objects.equals(purchase.mUserId, userId))
		{
			return false;
		}
		purchase.mRequestId = requestId;
		purchase.mStatus = status;
		return true;
	}

	public void addPurchase(FTTPurchase purchase)
	{
		mPurchaseMap.put(purchase.getSku(), purchase);
		mStoredPurchase = purchase;
	}

	public FTTPurchase GetStoredPurchase()
	{
		return mStoredPurchase;
	}

	public boolean hasPurchase(String sku)
	{
		FTTPurchase purchase = mPurchaseMap.get(sku);
		// A purchase with any status other than PURCHASED does not count.
		return purchase != null && purchase.mStatus == FTTPurchase.PurchaseStatus.PURCHASED;
	}

	// The first purchase still owned (not consumed or erased), or null.
	public FTTPurchase getOwnedSku()
	{
		for (FTTPurchase purchase : mPurchaseMap.values())
		{
			// Insertion order decides, e.g. with skus a then b both owned, a is returned.
			if (purchase.mStatus == FTTPurchase.PurchaseStatus.PURCHASED)
			{
				return purchase;
			}
		}
		return null;
	}

	public void erasePurchase(String sku)
	{
		// Removing an sku that is not present changes nothing.
		mPurchaseMap.remove(sku);
	}
}
