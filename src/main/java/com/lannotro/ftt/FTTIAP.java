/*
 * Static facade for buying and consuming in-app products through one of two back ends, chosen on
 * every call by FTTMainActivity.GetIsAmazon(): the Amazon Appstore PurchasingService, or
 * FTTIabHelper with its asynchronous listeners. Setup has to run in order: SetActivity,
 * SetPublicKeyAndSkuCount, AddSku for each product, OnCreate, then Init, which starts a product or
 * inventory query. Both back ends write into the shared mInventory, through AddPurchase and
 * AddSkuDetails on Amazon or the helper listeners otherwise, and into the single status field
 * eStatus. Buy and Consume only start the work, and callers poll GetStatus, GetStatusValue or
 * GetStatusString until a *_SUCCESS or *_FAILED state appears.
 */
package com.lannotro.ftt;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.lannotro.util.FTTAmazonIAPListener;
import com.lannotro.util.FTTAmazonIAPManager;
import com.lannotro.util.FTTIabHelper;
import com.lannotro.util.FTTIabResult;
import com.lannotro.util.FTTInventory;
import com.lannotro.util.FTTPurchase;
import com.lannotro.util.FTTSkuDetails;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class FTTIAP {
    /**
     * Fuller state set whose only use here is reporting its size through GetIAPStatusCount; the
     * live state machine is EAndroidIAPState.
     */
    public enum EIAPState
    {
        EIAP_STATE_UNINITIALISED,
            EIAP_STATE_INITIALISED,
            EIAP_STATE_READY,
            EIAP_STATE_READY2,
            EIAP_STATE_PURCHASE_INPROGRESS,
            EIAP_STATE_PURCHASE_REFRESHINVENTORY,
            EIAP_STATE_PURCHASE_COMPLETE,
            EIAP_STATE_PURCHASE_FAILED,
            EIAP_STATE_VALIDATION,
            EIAP_STATE_CONSUME_COMPLETE,
            EIAP_STATE_CONSUME_INPROGRESS,
            EIAP_STATE_CONSUME_FAILED,
            EIAP_STATE_PURCHASE_REFRESHINVENTORYPROGRESS,
            EIAP_STATE_INVENTORYFAIL,
            EIAP_STATE_COUNT
    };

    /**
     * States stored in eStatus; the ordinal and name forms of these values are what GetStatusValue
     * and GetStatusString hand to callers, so reordering or renaming them changes what callers
     * see.
     */
    public enum EAndroidIAPState
    {
        EAIAP_NONE,
        EAIAP_PRODUCTREQUEST,
        EAIAP_PRODUCTREQUEST_FAILED,
        EAIAP_PRODUCTREQUEST_SUCCESS,
        EAIAP_PURCHASE,
        EAIAP_PURCHASE_SUCCESS,
        EAIAP_PURCHASE_FAILED,
        EAIAP_CONSUME,
        EAIAP_CONSUME_FAILED,
        EAIAP_CONSUME_SUCCESS,
        EAIAP_COUNT
    };
    /**
     * Single status shared by every purchase, consume and inventory step, so only one operation
     * can be tracked at a time; each step overwrites it.
     */
    static EAndroidIAPState eStatus = EAndroidIAPState.EAIAP_NONE;
    /**
     * Returns the ordinal of the EIAP_STATE_COUNT sentinel, which equals the number of real states
     * before it, 14.
     */
    public static int GetIAPStatusCount() { return EIAPState.EIAP_STATE_COUNT.ordinal(); }


    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The helper object
    static FTTIabHelper mHelper;
    /**
     * Created only in OnCreate on the Amazon path; SkuEnabled and Consume dereference it, so
     * OnCreate must run before they are called.
     */
    static FTTAmazonIAPManager mAmazonIAPManager;

    static final String TAG = "FTTIAP";
    /**
     * Last SKU passed to a non-Amazon consume, kept so GetConsumed can report which product the
     * pending consume refers to.
     */
    static String sConsuming;
    static FTTMainActivity mActivity;
    static Context mContext;
    static String base64EncodedPublicKey;
    static boolean mbDebug;
    static List<String> mSkuInfo;
    static Set<String> mAmazonSkuInfo = null;
    static boolean mbAllPurchasesDisabled = false;
    /**
     * Replaced wholesale by DisablePurchaseForSkus rather than merged, so each call discards the
     * previous set.
     */
    static Set<String> mUnavailableSkus;
    /**
     * Shared inventory: built up item by item on Amazon, replaced entirely by the inventory query
     * result otherwise.
     */
    static FTTInventory mInventory = null;

    /**
     * Forgets the registered SKU lists so AddSku can register a fresh set; the inventory and
     * status are left as they are.
     */
    public static void DeinitialiseAndLookLikeWeNeverStarted()
    {
        mSkuInfo.clear();
        mAmazonSkuInfo.clear();
    }

    static public void temp(Context _context, String _message)
    {
        Log.d(TAG,_message);
    }


    /**
     * Must run before Init, because the helper is built from the application context captured
     * here.
     */
    public static void SetActivity(FTTMainActivity lActivity)
    {
        mActivity = lActivity;
        mContext = mActivity.getApplicationContext();
        SetStatus(EAndroidIAPState.EAIAP_NONE);
    }
    /**
     * Creates the SKU containers that AddSku fills, so it must run before any AddSku call; the
     * count is only an initial capacity, not a limit.
     */
    public static void SetPublicKeyAndSkuCount(String BigKey,int iSkuCount)
    {
        // we need to know how many skus first
        base64EncodedPublicKey = BigKey;
        mSkuInfo = new ArrayList<String>(iSkuCount);

        if (FTTMainActivity.GetIsAmazon()) {
            mAmazonSkuInfo = new HashSet<String>(iSkuCount);
        }
        else {
            mSkuInfo = new ArrayList<String>(iSkuCount);
        }
    }

    /**
     * Returns the registered string equal to the argument, or null if it is not registered; it
     * always returns null on the non-Amazon path.
     */
    public static String GetSku(String _sku) {
        if (FTTMainActivity.GetIsAmazon()) {
            for (String sku : mAmazonSkuInfo)
                if (sku.equals(_sku))
                    return sku;
        }
        return null;
    }

    /**
     * Amazon only: creates the inventory lazily on first use so purchase reports can arrive before
     * any SKU details.
     */
    public static void AddPurchase(FTTPurchase _purchase) {
        if(FTTMainActivity.GetIsAmazon())
        {
            if(mInventory == null) {
                mInventory = new FTTInventory();
            }
            mInventory.addPurchase(_purchase);
        }
    }

    /**
     * Asks the Appstore for the user data and then for purchase updates; the false argument
     * requests changes rather than the full purchase history.
     */
    public static void GetUserData() {
        if (FTTMainActivity.GetIsAmazon()) {
            Log.d(TAG, "GetUserData()");
            PurchasingService.getUserData();
            PurchasingService.getPurchaseUpdates(false);
        }
    }

    /**
     * Skips the request when no SKUs have been registered, so AddSku has to run before this for
     * any product data to come back.
     */
    public static void GetProductData() {
        if (FTTMainActivity.GetIsAmazon()) {
            Log.d(TAG, "GetProductData()");
            if(mAmazonSkuInfo != null && !mAmazonSkuInfo.isEmpty()) {
                PurchasingService.getProductData(mAmazonSkuInfo);
            }
        }
    }

    /**
     * Returns false whenever the inventory does not exist yet or the non-Amazon path is active, so
     * a false result doesn't always mean the record was missing.
     */
    public static boolean UpdatePurchaseStatus(String _sku, String _requestId, String _userId, FTTPurchase.PurchaseStatus _status)
    {
        if(FTTMainActivity.GetIsAmazon()) {
            if(mInventory != null) {
                return mInventory.updatePurchaseStatus(_sku,_requestId,_userId,_status);
            }
        }
        return false;
    }

    public static FTTPurchase GetPurchaseRecord(String _sku, String _requestId, String _userId)
    {
        if(FTTMainActivity.GetIsAmazon()) {
            if(mInventory != null) {
                return mInventory.getPurchase(_sku,_requestId,_userId);
            }
        }
        return null;
    }

    /**
     * Adds to the Amazon set, where duplicates collapse, or to the list used for inventory
     * queries, where a duplicate is kept.
     */
    public static void AddSku(String _sku) {
        if (FTTMainActivity.GetIsAmazon()) {
            mAmazonSkuInfo.add(_sku);
        } else {
            mSkuInfo.add(_sku);
        }
    }

    public static void AddSkuDetails(FTTSkuDetails _skuDetails) {
        if(FTTMainActivity.GetIsAmazon()) {
            if(mInventory == null) {
                mInventory = new FTTInventory();
            }
            mInventory.addSkuDetails(_skuDetails);
        }
    }
    /**
     * Re-queries the inventory with the registered SKUs; it does nothing until Init has created
     * the helper.
     */
    public static void QueryInventoryAsync()
    {
        if (mHelper != null)
            mHelper.queryInventoryAsync(true, mSkuInfo, mGotInventoryListener);
    }
    public static EAndroidIAPState GetStatus()
    {
        return eStatus;
    }
    public static int GetStatusValue()
    {
        return eStatus.ordinal();
    }
    public static String GetStatusString() {
        return eStatus.toString();
    }

    /**
     * A SKU is enabled only when Amazon user data exists and reports Valid(), and the SKU is not
     * in the set from DisablePurchaseForSkus. The flag set by DisableAllPurchases isn't consulted
     * here.
     */
    public static boolean SkuEnabled(String sku) {

        if (mAmazonIAPManager.getUserIapData() == null)
        {
            return false;
        }
        if (!mAmazonIAPManager.getUserIapData().Valid())
        {
            return false;
        }

        return !mUnavailableSkus.contains(sku);
    }
    /**
     * Only raises a flag read through AllPurchasesDisabled; Buy does not check it.
     */
    public static void DisableAllPurchases() {
        mbAllPurchasesDisabled = true;
    }
    public static boolean AllPurchasesDisabled() {
        return mbAllPurchasesDisabled;
    }
    public static void DisablePurchaseForSkus(Set<String> skus) {
        mUnavailableSkus = skus;
    }

    public static void SetStatus(EAndroidIAPState _state)
    {
        Log.d(TAG,"SetStatus: from " + eStatus + " to " + _state);
        eStatus = _state;
    }

    /**
     * Maps an ordinal back to a state; for example 5 gives EAIAP_PURCHASE_SUCCESS, and a value
     * outside 0 to 10 throws an index exception.
     */
    public static void SetStatusValue(int status)
    {
        SetStatus(EAndroidIAPState.values()[status]);
    }
    /**
     * Matches the name against each state in order. The loop stops before EAIAP_COUNT, so the
     * string "EAIAP_COUNT" and any unknown name leave the status unchanged and only log an error.
     */
    public static void SetStatusString(String status) {
        int iStateCount = EAndroidIAPState.EAIAP_COUNT.ordinal();
        for (int i = 0; i < iStateCount; ++i)
        {
            EAndroidIAPState eAndroidIAPState = EAndroidIAPState.values()[i];
            if (status.equals(eAndroidIAPState.toString()))
            {
                SetStatus(eAndroidIAPState);
                return;
            }
        }
        Log.e(TAG,"Set Status to: " + status + "Unhandled in FTTIAP");
    }

    public static void ResetStatus()
    {
        SetStatus(EAndroidIAPState.EAIAP_NONE);
    }
    /**
     * Returns the status to EAIAP_NONE once a caller has handled a finished purchase or consume;
     * it has the same effect as ResetStatus.
     */
    public static void CompleteIAP()
    {
        SetStatus(EAndroidIAPState.EAIAP_NONE);
    }

    public static boolean HasPurchased(String lSKU)
    {
        boolean bOwned = false;
        if (mInventory != null)
        {
            bOwned = mInventory.hasPurchase(lSKU);
        }

        return bOwned;
    }

    /**
     * Reports the SKU of an owned purchase from the inventory, which a caller can use to finish a
     * purchase that was never consumed.
     */
    public static String GetIncompletePurchase()
    {
        if (mInventory != null)
        {
            FTTPurchase purchase = mInventory.getOwnedSku();
            if (purchase != null)
                return  purchase.getSku();
        }
        return null;
    }

    public static void ErasePurchase(String sku)
    {
        mInventory.erasePurchase(sku);
    }

    public static  boolean ms_bServerValidating = false;

    /**
     * On Amazon the status becomes success at once: the purchase goes to the Adjust tracker for
     * validation, the Appstore is told it is fulfilled so it stops resending the receipt, and the
     * record is removed. On the other path the result comes later through
     * mConsumeFinishedListener.
     */
    public static void Consume(final String lSKU)
    {
        SetStatus(EAndroidIAPState.EAIAP_CONSUME);
        boolean bOK = true;
        if (FTTMainActivity.GetIsAmazon()) {
            // Without Amazon user data there is no signed-in customer, so the consume fails right
            // away.
            if(mAmazonIAPManager.getUserIapData() == null) {
                Log.e(TAG, "User not logged in to amazon marketplace!");
                SetStatus(EAndroidIAPState.EAIAP_CONSUME_FAILED);
                return;
            }
            SetStatus(EAndroidIAPState.EAIAP_CONSUME_SUCCESS);
            ((FTTAdjustTracker)FTTGlobalApplication.GetAdjustTracker()).ValidatePurchase(lSKU);
            // The Appstore returns the receipt from getPurchaseUpdates until it is fulfilled.
            FTTPurchase lPurchase = GetPurchase(lSKU);
            if (lPurchase != null)
                PurchasingService.notifyFulfillment(lPurchase.getOrderId(), FulfillmentResult.FULFILLED);
            mInventory.erasePurchase(lSKU);
        }
        else {
            if (mHelper != null) {
                sConsuming = lSKU;
                FTTPurchase lPurchase = GetPurchase(lSKU);
                if (lPurchase != null) {
                    mHelper.consumeAsync(lPurchase, mConsumeFinishedListener);
                } else {
                    bOK = false;
                }
            } else {
                bOK = false;
            }
        }
        // Covers the non-Amazon cases where the consume could not start: no helper exists, or no
        // purchase record is held for the SKU.
        if (!bOK)
        {
            SetStatus(EAndroidIAPState.EAIAP_CONSUME_FAILED);
        }
    }

    public static void SetServerValidating(boolean value)
    {
        ms_bServerValidating = value;
    }
    /**
     * Consumes only an owned SKU; otherwise it marks the consume failed, so the status always
     * moves on and the return value tells the two cases apart.
     */
    public static  boolean CheckPurchaseAndConsume(String lSKU)
    {
        final boolean bPurchased = HasPurchased(lSKU);
        if (bPurchased)
        {
            Consume(lSKU);

        }
        else
        {
            SetStatus(EAndroidIAPState.EAIAP_CONSUME_FAILED);
        }
        return bPurchased;
    }
    public static String GetConsumed()
    {
        return sConsuming;
    }

    /**
     * Builds a developer payload from a secure random source; nextInt(93) yields 0 to 92, so every
     * character lies in the range 33 to 125. For example, 36 draws give a 36-character string.
     */
    public static String CreateRandomPayloadString(int _stringSize) {
        String lPayload = "";
        final Random lrng = new SecureRandom();
        for (int i = 0; i < _stringSize; ++i)
        {
            // printable ASCII from '!' onwards
            final int liNewChar = 33 + lrng.nextInt(93);
            final char lc = (char) liNewChar;
            lPayload += Character.toString(lc);
        }
        return lPayload;
    }
    /**
     * Starts a purchase without changing the status. HandleActivityResult only forwards results
     * while the status is EAIAP_PURCHASE, so the caller has to set that state before calling Buy
     * on the non-Amazon path.
     */
    public static void Buy(String lSKU)
    {
        Log.d(TAG, "Buy");
        boolean bOK = true;
        if(FTTMainActivity.GetIsAmazon())
        {
            PurchasingService.purchase(lSKU);
        }
        else {
            if (mHelper != null) {
                String payload = CreateRandomPayloadString(36);
                mHelper.launchPurchaseFlow(mActivity, lSKU, RC_REQUEST, mPurchaseFinishedListener, payload);
            } else {
                bOK = false;
            }
        }
        if(!bOK)
            SetStatus(EAndroidIAPState.EAIAP_PURCHASE_FAILED);

    }

    public static FTTSkuDetails GetSkuDetails(String _product)
    {
        if(mInventory == null)
            return null;
        else
            return mInventory.getSkuDetails(_product);
    }

    public static String GetPrice(String _sku) {
        FTTSkuDetails lSkuDetails = GetSkuDetails(_sku);
        if (lSkuDetails != null) {
            Log.d(TAG, "GetPrice: " + lSkuDetails.getPrice());
            return lSkuDetails.getPrice();
        } else {
            return null;
        }
    }
    public static String GetCurrencyCode(String _sku) {
        FTTSkuDetails lSkuDetails = GetSkuDetails(_sku);
        if (lSkuDetails != null) {
            Log.d(TAG, "GetCurrency: " + lSkuDetails.getCurrencyCode());
            return lSkuDetails.getCurrencyCode();
        } else {
            return null;
        }
    }
    /**
     * Returns -1 when no details are known for the SKU, so callers can tell "unknown" from a real
     * price.
     */
    public static long GetPriceAmountMicros(String _sku) {
        FTTSkuDetails lSkuDetails = GetSkuDetails(_sku);
        if (lSkuDetails != null) {
            Log.d(TAG, "GetPriceAmountMicros: " + lSkuDetails.getPriceAmountMicros());
            return lSkuDetails.getPriceAmountMicros();
        } else {
            return -1;
        }
    }

    /**
     * Returns 0 when no details are known for the SKU, so an unknown product reads as no revenue.
     */
    public static double GetRevenueValue(String _sku) {
        FTTSkuDetails lSkuDetails = GetSkuDetails(_sku);
        if (lSkuDetails != null) {
            Log.d(TAG, "GetPriceAmountMicros: " + lSkuDetails.getRevenueValue());
            return lSkuDetails.getRevenueValue();
        } else {
            return 0;
        }
    }

    /**
     * Matches only against the single stored purchase the inventory holds; any other SKU gives
     * null.
     */
    public static FTTPurchase GetStoredPurchase(String lSKU)
    {
        if (mInventory != null)
        {
            FTTPurchase purchase = mInventory.GetStoredPurchase();
            if (purchase.getSku().equals(lSKU))
                return purchase;

        }
        return null;
    }

    public static String GetStoredOrderID(String lSKU)
    {
        if (GetStoredPurchase(lSKU) != null)
        {
            return GetStoredPurchase(lSKU).getOrderId();
        }
        return null;
    }

    ///////////////////////////////////////////////////////
    public static void OnCreate()
    {
        Log.d(TAG, "OnCreate()");
        if (FTTMainActivity.GetIsAmazon())
        {
            mAmazonIAPManager = new FTTAmazonIAPManager(mActivity);
            FTTAmazonIAPListener listener = new FTTAmazonIAPListener(mActivity,mAmazonIAPManager);
        }
    }

    /**
     * Amazon path: only requests product data for the registered SKUs. Other path: creates the
     * helper once and starts its asynchronous setup, which on success queries the inventory; a
     * later Init skips setup and just queries again.
     */
    public static void Init()
    {
        mbDebug = false;

        if (FTTMainActivity.GetIsAmazon())
        {
            GetProductData();
            return;
        }
        else
        {
            if (mHelper == null)
            {
                mHelper = new FTTIabHelper(mContext, mActivity, base64EncodedPublicKey, mbDebug);
                // Start setup. This is asynchronous and the specified listener
                // will be called once setup completes.
                mHelper.startSetup(new FTTIabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(FTTIabResult result) {
                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            complain("Problem setting up in-app billing: " + result);
                            return;
                        }

                        // IAB is fully set up. Now, let's get an inventory of stuff we own.

                        mHelper.handler = new Handler();
                        mHelper.queryInventoryAsync(true, mSkuInfo, mGotInventoryListener);
                    }
                });
                // debug logging stays off
                mHelper.enableDebugLogging(false);
            } else {
                mHelper.queryInventoryAsync(true, mSkuInfo, mGotInventoryListener);
            }
        } // else (Amazon)
    }
    /**
     * Returns true only when the helper consumed the activity result; results are ignored unless a
     * purchase is in progress, so other request codes pass through.
     */
    public static  boolean HandleActivityResult(int lRequestCode,int lResultCode,Intent data)
    {
        boolean lbRet = false;
        if (mHelper != null && eStatus == EAndroidIAPState.EAIAP_PURCHASE)
        {
            lbRet = mHelper.handleActivityResult(lRequestCode, lResultCode, data);
        }
        return lbRet;
    }

    // Callback for when a purchase is finished
    static FTTIabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new FTTIabHelper.OnIabPurchaseFinishedListener() {
                // On success the purchase is added to mInventory, which must already exist from an
                // earlier inventory query.
                public void onIabPurchaseFinished(FTTIabResult result, FTTPurchase purchase)
                {
                    if (result.isFailure()) {
                        SetStatus(EAndroidIAPState.EAIAP_PURCHASE_FAILED);
                        return;
                    }

                    // Add purchase state to inventory
                    mInventory.addPurchase(purchase);
                    SetStatus(EAndroidIAPState.EAIAP_PURCHASE_SUCCESS);
                }
            };

    // Listener that's called when we finish querying the items we own
    static FTTIabHelper.QueryInventoryFinishedListener mGotInventoryListener = new FTTIabHelper.QueryInventoryFinishedListener() {
        // A successful query replaces the whole inventory, dropping any purchase recorded earlier,
        // and marks the product request successful.
        public void onQueryInventoryFinished(FTTIabResult result, FTTInventory inventory) {

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                SetStatus(EAndroidIAPState.EAIAP_PRODUCTREQUEST_FAILED);
                return;
            }

            mInventory = inventory;
            SetStatus(EAndroidIAPState.EAIAP_PRODUCTREQUEST_SUCCESS);

        } // onQueryInventoryFinished
    }; // mGotInventoryListener

    static void complain(String message) {
        Log.e(TAG, "**** IAP Error: " + message);
    }

    /**
     * Releases the helper and clears it, so a later Init builds and sets up a new one.
     */
    public static void Exit()
    {
        if (mHelper != null)
        {
            mHelper.dispose();
            mHelper = null;
        }
    }


    static FTTIabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new FTTIabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(FTTPurchase purchase, FTTIabResult result) {
                    if (result.isSuccess())
                    {
                        SetStatus(EAndroidIAPState.EAIAP_CONSUME_SUCCESS);
                        mInventory.erasePurchase(purchase.getSku());
                    }
                    else
                    {
                        // handle error
                        complain("Error while consuming: " + result);
                        SetStatus(EAndroidIAPState.EAIAP_CONSUME_FAILED);
                        mInventory.erasePurchase(purchase.getSku());
                    }
                }
            };


    public static String GetPublicKey()
    {
        if (mHelper != null)
            return mHelper.GetPublicKey();
        else
            return null;
    }
    /**
     * Requires a purchase record for the SKU whenever the inventory exists, since the record is
     * dereferenced without a check; GetDataSignature and GetOrderID work the same way.
     */
    public static String GetPurchaseData(String lSKU)
    {
        String lsPurchaseData = null;
        if (mInventory != null)
        {
            lsPurchaseData = mInventory.getPurchase(lSKU).getOriginalJson();
        }
        return lsPurchaseData;
    }

    /**
     * Unlike the accessors around it, returns null when either the inventory or the record is
     * missing.
     */
    public static FTTPurchase GetPurchase(String lSKU)
    {
        if(mInventory != null)
        {
            return mInventory.getPurchase(lSKU);
        } else {
            return null;
        }
    }
    public static String GetDataSignature(String lSKU)
    {
        String lsDataSig = null;
        if(mInventory != null)
        {
            lsDataSig = mInventory.getPurchase(lSKU).getSignature();
        }
        return lsDataSig;
    }
    public static String GetOrderID(String lSKU) {
        if (mInventory != null) {
            return mInventory.getPurchase(lSKU).getOrderId();
        }
        return null;
    }

}
