package com.lannotro.dls3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.lannotro.ftt.FTTIAP;
import com.lannotro.ftt.FTTIAP.EAndroidIAPState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/** Google Play purchases: FTTIAP and FTTIabHelper against the billing service stand-in, driven as the engine drives them. */
@RunWith(RobolectricTestRunner.class)
public class IapTest
{
    /**
     * The package that both the bind intent and the resolved service must name.
     */
    private static final String VENDING = "com.android.vending";
    /**
     * Kept between calls so that purchases signed before start verify against the public key that
     * start hands to FTTIAP.
     */
    private KeyPair keys;
    private MainActivity activity;

    private static KeyPair keyPair() throws Exception
    {
        return KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /**
     * Gives a Base64 SHA1withRSA signature over the UTF-8 JSON, which FTTIAP is expected to verify
     * with the Base64 X.509 public key passed in start.
     */
    private static String sign(PrivateKey key, String data) throws Exception
    {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static String purchaseJson(String sku)
    {
        // For "gems.pack" this gives orderId "GPA.gems.pack", which is what GetOrderID is checked
        // against later.
        return "{\"orderId\":\"GPA." + sku + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token." + sku + "\"}";
    }

    private static void addProduct(String sku) throws Exception
    {
        // 1990000 micros is 1.99 in USD; the first test reads both values back through
        // GetPriceAmountMicros and GetCurrencyCode.
        InAppBillingService.addProduct("{\"productId\":\"" + sku + "\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}");
    }

    private static void waitForStatus(EAndroidIAPState state) throws InterruptedException
    {
        // Runs to a 10 s deadline and idles the main looper every 10 ms, since billing results
        // arrive as posted tasks. On timeout it fails and reports the last status seen.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (FTTIAP.GetStatus() == state)
                return;
        }
        fail("status " + FTTIAP.GetStatus() + ", expected " + state);
    }

    /** Starts the game, with or without the billing service, and sets billing up with the skus as the engine does. */
    private void start(boolean withService, String... skus) throws Exception
    {
        // A key pair set earlier by the test is kept, so purchases added before start stay
        // verifiable.
        keys = keys == null ? keyPair() : keys;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (withService)
        {
            // Without this resolve entry and bind mapping the service cannot be bound, which is
            // the case the no-service test checks.
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(VENDING);
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = VENDING;
            info.serviceInfo.name = InAppBillingService.class.getName();
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(bind, info);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(VENDING, info.serviceInfo.name), Robolectric.buildService(InAppBillingService.class).create().get().onBind(bind));
        }
        // FTTIAP is static, so Exit clears the previous test's setup before the key, the skus and
        // Init are applied in that order.
        FTTIAP.Exit();
        FTTIAP.SetPublicKeyAndSkuCount(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), skus.length);
        for (String sku : skus)
            FTTIAP.AddSku(sku);
        FTTIAP.Init();
    }

    /** Buys the sku; the store's payment screen answers with the purchase data and signature. */
    private void buy(String sku, String data, String signature)
    {
        // Buy is preceded by the purchase status, as the engine sets it, so the tests can watch it
        // change to success or failure.
        FTTIAP.SetStatusString("EAIAP_PURCHASE");
        FTTIAP.Buy(sku);
        // A null request means Buy never opened the payment flow, for example for an unknown sku.
        IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull("no payment screen was opened", request);
        // A result code of 0 with the data and signature extras is the store's successful reply;
        // FTTIAP then checks the signature before it accepts the purchase.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    @Test
    public void purchaseSucceedsAndIsConsumed() throws Exception
    {
        String sku = "gems.pack";
        addProduct(sku);
        start(true, sku);
        waitForStatus(EAndroidIAPState.EAIAP_PRODUCTREQUEST_SUCCESS);
        assertEquals(1990000, FTTIAP.GetPriceAmountMicros(sku));
        assertEquals("USD", FTTIAP.GetCurrencyCode(sku));

        String data = purchaseJson(sku);
        String signature = sign(keys.getPrivate(), data);
        buy(sku, data, signature);
        // The store only holds the purchase once it is added here, so there is something for the
        // later consume to remove.
        InAppBillingService.addPurchase(data, signature);
        // No waiting is needed here, because the activity result is handled synchronously inside
        // buy.
        assertEquals(EAndroidIAPState.EAIAP_PURCHASE_SUCCESS, FTTIAP.GetStatus());
        assertEquals("GPA." + sku, FTTIAP.GetOrderID(sku));
        assertEquals(signature, FTTIAP.GetDataSignature(sku));

        // Consuming removes the purchase from the store, so the later inventory query no longer
        // lists it.
        assertTrue(FTTIAP.CheckPurchaseAndConsume(sku));
        waitForStatus(EAndroidIAPState.EAIAP_CONSUME_SUCCESS);
        assertEquals(sku, FTTIAP.GetConsumed());
        FTTIAP.QueryInventoryAsync();
        waitForStatus(EAndroidIAPState.EAIAP_PRODUCTREQUEST_SUCCESS);
        assertFalse("the store still holds the purchase", FTTIAP.HasPurchased(sku));
    }

    @Test
    public void purchaseOfUnknownProductFails() throws Exception
    {
        // The sku was never added with addProduct, so the store does not know it and Buy ends in
        // failure without a payment screen.
        start(true, "gold.none");
        waitForStatus(EAndroidIAPState.EAIAP_PRODUCTREQUEST_SUCCESS);
        FTTIAP.SetStatusString("EAIAP_PURCHASE");
        FTTIAP.Buy("gold.none");
        waitForStatus(EAndroidIAPState.EAIAP_PURCHASE_FAILED);
        assertFalse(FTTIAP.HasPurchased("gold.none"));
    }

    @Test
    public void purchasesWhoseSignatureDoesNotVerifyAreRefused() throws Exception
    {
        keys = keyPair();
        PrivateKey other = keyPair().getPrivate();
        String good = purchaseJson("owned.good"), forged = purchaseJson("owned.forged");
        // Both purchases are in the store before start, so the inventory query at setup sees them.
        // Only the one signed with keys, whose public half FTTIAP holds, is accepted.
        InAppBillingService.addPurchase(good, sign(keys.getPrivate(), good));
        InAppBillingService.addPurchase(forged, sign(other, forged));
        addProduct("bought.forged");
        start(true, "bought.forged");
        waitForStatus(EAndroidIAPState.EAIAP_PRODUCTREQUEST_SUCCESS);
        assertTrue(FTTIAP.HasPurchased("owned.good"));
        assertFalse(FTTIAP.HasPurchased("owned.forged"));

        String data = purchaseJson("bought.forged");
        // The payment screen reports success, but the signature comes from the other key, so the
        // purchase is refused at once.
        buy("bought.forged", data, sign(other, data));
        assertEquals(EAndroidIAPState.EAIAP_PURCHASE_FAILED, FTTIAP.GetStatus());
        assertFalse(FTTIAP.HasPurchased("bought.forged"));
    }

    @Test
    public void withoutBillingServiceSetupReportsBillingUnavailable() throws Exception
    {
        start(false, "gems.pack");
        // Response 3 is the code billing setup logs when the service cannot be bound.
        assertTrue(ShadowLog.getLogsForTag("FTTIAP").stream().anyMatch(l -> l.msg.contains("Problem setting up") && l.msg.contains("(response: 3)")));
        FTTIAP.QueryInventoryAsync();
        waitForStatus(EAndroidIAPState.EAIAP_PRODUCTREQUEST_FAILED);
        FTTIAP.Buy("gems.pack");
        waitForStatus(EAndroidIAPState.EAIAP_PURCHASE_FAILED);
    }

    @Test
    public void statusStringsMapToStates()
    {
        // EAIAP_COUNT is skipped because it counts the states and is not a state itself; each real
        // state must round-trip by name and by ordinal.
        for (EAndroidIAPState state : EAndroidIAPState.values())
        {
            if (state == EAndroidIAPState.EAIAP_COUNT)
                continue;
            FTTIAP.SetStatusString(state.toString());
            assertEquals(state.ordinal(), FTTIAP.GetStatusValue());
            assertEquals(state.toString(), FTTIAP.GetStatusString());
        }
        FTTIAP.SetStatusValue(EAndroidIAPState.EAIAP_PURCHASE.ordinal());
        // An unknown name leaves the status as it was, here EAIAP_PURCHASE.
        FTTIAP.SetStatusString("EAIAP_UNKNOWN");
        assertEquals(EAndroidIAPState.EAIAP_PURCHASE, FTTIAP.GetStatus());
    }
}
