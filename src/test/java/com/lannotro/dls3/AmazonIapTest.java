/*
 * Runs FTTIAP through the Appstore SDK in sandbox mode. The SDK's requests arrive as
 * started-service intents on the shadow application. The test answers each one with a response
 * intent handed straight to the SDK's ResponseReceiver, then idles so the results reach FTTIAP.
 * Setup turns on the Amazon build, answers the user request its resume makes, registers two skus
 * and returns product data with gems available and gold not. Teardown undoes the build switch,
 * which outlives the system property.
 */
package com.lannotro.dls3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.amazon.device.iap.ResponseReceiver;
import com.lannotro.ftt.FTTIAP;
import com.lannotro.ftt.FTTIAP.EAndroidIAPState;
import com.lannotro.ftt.FTTMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;

/**
 * Amazon purchases: FTTIAP through the real Appstore SDK in its sandbox mode, the test answering the SDK's
 * requests the way Amazon's App Tester does.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonIapTest
{
    /**
     * Prefix of every App Tester action, and of the responseType that tells the receiver which
     * kind of answer it carries.
     */
    private static final String TESTER = "com.amazon.testclient.iap.";

    /** The SDK's next request of that kind to the App Tester. */
    private static Intent request(String kind)
    {
        Intent request;
        // Each call takes one intent off the queue, so requests of other kinds met on the way are
        // dropped.
        do
            request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (request != null && !request.getAction().equals(TESTER + kind));
        assertNotNull("no " + kind + " request", request);
        return request;
    }

    /** Answers the SDK's next request of that kind as the App Tester would. */
    private static void answer(String kind, String in, String out, JSONObject output) throws Exception
    {
        String input = request(kind).getStringExtra(in);
        // Echoing the request's requestId lets the SDK match the answer to its pending request;
        // every answer names the same user and the DE marketplace.
        output.put("requestId", new JSONObject(input).getString("requestId")).put("userId", "amzn1.user").put("marketplace", "DE");
        new ResponseReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent().putExtra("responseType", TESTER + kind).putExtra(in, input).putExtra(out, output.toString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject status(String key, String value) throws Exception
    {
        return new JSONObject().put(key, value);
    }

    private static JSONObject receipt(String cancelDate) throws Exception
    {
        // An empty cancelDate makes an active receipt; a non-empty one marks the purchase
        // canceled.
        return new JSONObject().put("receiptId", "R.gems").put("sku", "gems").put("itemType", "CONSUMABLE")
                .put("purchaseDate", "01/02/2026 10:00:00").put("cancelDate", cancelDate);
    }

    /** Starts the Amazon build; its resume asks for the user, whom the store knows; the engine then asks for gems and gold. */
    @Before
    public void startAmazonBuild() throws Exception
    {
        System.setProperty("dls.amazon", "true");
        // These two settings, with the debuggable flag, put the SDK into its sandbox mode.
        ShadowSystemProperties.override("debug.amazon.sandboxmode", "debug");
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.buildActivity(MainActivity.class).setup();
        answer("appUserId", "userInput", "userOutput", status("status", "SUCCESSFUL"));
        // The count comes before the two AddSku calls, and Init then sends the itemData request
        // answered below.
        FTTIAP.SetPublicKeyAndSkuCount("", 2);
        FTTIAP.AddSku("gems");
        FTTIAP.AddSku("gold");
        FTTIAP.Init();
        JSONObject gems = new JSONObject().put("itemType", "CONSUMABLE").put("title", "Gems").put("description", "")
                .put("smallIconUrl", "").put("priceJson", new JSONObject().put("currency", "EUR").put("value", "1.99"));
        answer("itemData", "itemDataInput", "itemDataOutput", status("status", "SUCCESSFUL")
                .put("items", new JSONObject().put("gems", gems)).put("unavailableSkus", new JSONArray().put("gold")));
    }

    @After
    public void leaveAmazonBuild() throws Exception
    {
        System.clearProperty("dls.amazon");
        // The private static flag stays set after the property is cleared, so it is reset by
        // reflection to keep later tests off the Amazon path.
        Field amazon = FTTMainActivity.class.getDeclaredField("ms_bAmazon");
        amazon.setAccessible(true);
        amazon.setBoolean(null, false);
    }

    @Test
    public void userAndProductDataReachIap()
    {
        assertEquals(EAndroidIAPState.EAIAP_PRODUCTREQUEST_SUCCESS, FTTIAP.GetStatus());
        assertTrue(FTTIAP.SkuEnabled("gems"));
        assertFalse(FTTIAP.SkuEnabled("gold"));
        assertEquals("EUR", FTTIAP.GetCurrencyCode("gems"));
        // 1.99 read with two decimals is 1,990,000 micros.
        assertEquals(1990000, FTTIAP.GetPriceAmountMicros("gems"));
    }

    @Test
    public void purchasesFailCancelAndNeedAUser() throws Exception
    {
        FTTIAP.Buy("gems");
        answer("purchase", "purchaseInput", "purchaseOutput", status("purchaseStatus", "FAILED"));
        assertEquals(EAndroidIAPState.EAIAP_PURCHASE_FAILED, FTTIAP.GetStatus());
        assertFalse(FTTIAP.HasPurchased("gems"));

        FTTIAP.Buy("gems");
        // The receipt id R.gems becomes the stored order id, and the purchase waits as incomplete
        // until it is consumed.
        answer("purchase", "purchaseInput", "purchaseOutput", status("purchaseStatus", "SUCCESSFUL").put("receipt", receipt("")));
        assertEquals(EAndroidIAPState.EAIAP_PURCHASE_SUCCESS, FTTIAP.GetStatus());
        assertEquals("gems", FTTIAP.GetIncompletePurchase());
        assertEquals("R.gems", FTTIAP.GetStoredOrderID("gems"));

        // On resume the user is asked for again: unknown now, and the purchase updates say the purchase was canceled.
        FTTIAP.GetUserData();
        answer("appUserId", "userInput", "userOutput", status("status", "FAILED"));
        // With no user, the skus are disabled and a consume fails, yet the purchase is still held.
        assertFalse(FTTIAP.SkuEnabled("gems"));
        FTTIAP.Consume("gems");
        assertEquals(EAndroidIAPState.EAIAP_CONSUME_FAILED, FTTIAP.GetStatus());
        assertTrue(FTTIAP.HasPurchased("gems"));
        answer("appUserId", "userInput", "userOutput", status("status", "SUCCESSFUL"));
        // Once the user is known again, purchase updates carry the same receipt with a cancel
        // date, which removes both the purchase and the incomplete entry.
        answer("purchaseUpdates", "purchaseUpdatesInput", "purchaseUpdatesOutput", status("status", "SUCCESSFUL")
                .put("receipts", new JSONArray().put(receipt("01/03/2026 10:00:00"))));
        assertFalse(FTTIAP.HasPurchased("gems"));
        assertEquals(null, FTTIAP.GetIncompletePurchase());
    }

    @Test
    public void aConsumedPurchaseIsFulfilled() throws Exception
    {
        FTTIAP.Buy("gems");
        answer("purchase", "purchaseInput", "purchaseOutput", status("purchaseStatus", "SUCCESSFUL").put("receipt", receipt("")));
        assertTrue(FTTIAP.CheckPurchaseAndConsume("gems"));
        assertEquals(EAndroidIAPState.EAIAP_CONSUME_SUCCESS, FTTIAP.GetStatus());
        // A successful consume sends a fulfilment request naming the receipt id with result
        // FULFILLED.
        JSONObject fulfilment = new JSONObject(request("purchaseFulfilled").getStringExtra("purchaseFulfilledInput"));
        assertEquals("R.gems", fulfilment.getString("receiptId"));
        assertEquals("FULFILLED", fulfilment.getString("fulfillmentResult"));
    }
}
