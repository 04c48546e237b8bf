/*
 * Verifies what the analytics manager sends. Firehose events are written in delivery order to
 * events.delivered in the cache directory. Adjust reports attribution and purchase checks to the
 * engine and the log, and Facebook writes app events to the log. start builds MainActivity with
 * Adjust off and the root check not yet done. launch then calls Init as the engine does, and the
 * stream name given there picks the delivery file. Tests wait for delivery by logging a marker
 * event and polling that file.
 */
package com.lannotro.ftt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lannotro.dls3.EngineLog;
import com.lannotro.dls3.MainActivity;
import com.lannotro.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Analytics: Firehose events to the recorder's delivery file, Adjust and Facebook; root detection's
 * package suffix.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    /**
     * Created with the test instance, so it records from before the activity is built.
     */
    private final EngineLog log = new EngineLog();
    private FTTAnalyticsManager analytics;

    @After
    public void forget()
    {
        // Root detection caches its result in ms_bChecked and FTTIAP keeps a static inventory;
        // both are reset so no earlier test's state carries over.
        ReflectionHelpers.setStaticField(FTTRootUtil.class, "ms_bChecked", false);
        FTTIAP.mInventory = null;
    }

    /** Starts the game; analytics has no stream yet. */
    private void start()
    {
        FTTMainActivity.ms_bEnterSafeMode = false;
        FTTAdjustTracker.mbUseAdjust = false;
        ReflectionHelpers.setStaticField(FTTRootUtil.class, "ms_bChecked", false);
        Robolectric.buildActivity(MainActivity.class).setup();
        analytics = (FTTAnalyticsManager) FTTMainActivity.GetAnalyticsManager();
    }

    /** Starts the game, initialises analytics as the engine does (stream "events") and runs the attribution. */
    private void launch()
    {
        start();
        analytics.Init("UA-1", "events", "app", "passed", "failed", "unknown", "", "video", false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs a marker event and waits until it is delivered, so every earlier record is too. */
    private String delivered(String marker) throws Exception
    {
        analytics.LogKinesisEvent(marker);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "events.delivered");
        String text = "";
        // Polls every 10 ms for up to 1000 rounds, about 10 s, rereading the whole file each time.
        // On timeout it returns what was read, and the caller's check fails.
        for (int i = 0; i < 1000 && !text.contains("\"event_type\": \"" + marker + "\""); i++, Thread.sleep(10))
            text = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    /** The delivered events of that type. */
    private static List<JSONObject> events(String text, String type) throws Exception
    {
        List<JSONObject> out = new ArrayList<>();
        // Delivered records are JSON objects written back to back, so the tokenizer reads them one
        // value at a time rather than as an array.
        JSONTokener records = new JSONTokener(text.trim());
        while (records.more())
        {
            JSONObject event = (JSONObject) records.nextValue();
            if (event.getString("event_type").equals(type))
                out.add(event);
        }
        return out;
    }

    private static boolean logged(String tag, String message)
    {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void firehoseEventsReachDeliveryWithThePackageSuffix() throws Exception
    {
        launch();
        String text = delivered("level_start");
        assertTrue(text, text.contains("\"event_type\": \"INSTALL_SOURCE\""));
        assertTrue(text, text.contains("\"com.lannotro.dls3_ns\""));
    }

    @Test
    public void rootedDeviceMarksItsEvents() throws Exception
    {
        // test-keys among the build tags makes root detection mark events with the _jb suffix
        // instead of _ns.
        ShadowBuild.setTags("release-keys,test-keys");
        launch();
        assertTrue(delivered("end").contains("\"com.lannotro.dls3_jb\""));
    }

    @Test
    public void customEventsAreJsonAndWaitForTheStream() throws Exception
    {
        // Only start runs, not launch, so CUP_WON is logged before any stream exists.
        start();
        long before = System.currentTimeMillis();
        analytics.LogKinesisEvent("CUP_WON");
        long after = System.currentTimeMillis();
        // The 20 ms pause separates the logging from Init, so the timestamp check below can tell
        // the two apart.
        Thread.sleep(20);
        analytics.Init("UA-1", "events", "app", "passed", "failed", "unknown", "", "video", false);
        // RetryUnsentEvents sends what was held back while no stream existed.
        analytics.RetryUnsentEvents();
        String text = delivered("end");

        List<JSONObject> early = events(text, "CUP_WON");
        assertEquals(1, early.size());
        long at = early.get(0).getLong("event_timestamp");
        // The timestamp is taken when the event is logged, so it lies between before and after
        // even though delivery came later.
        assertTrue(at + " not in " + before + ".." + after, before <= at && at <= after);
        JSONObject end = events(text, "end").get(0);
        assertEquals(FTTJNI.GetSessionID(), end.getJSONObject("attributes").getString("session_id"));
        assertEquals(0, end.getJSONObject("metrics").getDouble("user_id"), 0);
    }

    @Test
    public void anEventWithAnUnavailableMetricIsDropped() throws Exception
    {
        launch();
        // A user_id of -1 makes the metric unavailable, and an event needing it is dropped rather
        // than held. The property is cleared in finally so it cannot affect later events.
        System.setProperty("dls.analytics.user_id", "-1");
        try
        {
            analytics.LogNegativeIAPRevenueEvent("pack1", 990000);
        }
        finally
        {
            System.clearProperty("dls.analytics.user_id");
        }
        assertFalse(delivered("end").contains("NEGATIVE_IAP_FOUND"));
        analytics.LogNegativeIAPRevenueEvent("pack1", 990000);
        // With the property gone, the same event is delivered. The new marker end2 is needed
        // because the earlier end already appears in the file.
        assertTrue(delivered("end2").contains("NEGATIVE_IAP_FOUND"));
    }

    @Test
    public void adjustReportsAttributionAndFailedVerification() throws Exception
    {
        launch();
        // Attribution without Adjust reports an empty first value and Organic.
        assertEquals("[InstallSourceCB(, Organic)]", log.calls("InstallSourceCB").toString());

        FTTIAP.mInventory = new FTTInventory();
        FTTIAP.mInventory.addPurchase(new FTTPurchase("{\"productId\":\"pack1\",\"purchaseToken\":\"t\"}", "sig"));
        analytics.EnableAdjust(true);
        ((FTTAdjustTracker) FTTGlobalApplication.GetAdjustTracker()).ValidatePurchase("pack1");
        assertEquals(0, log.calls("AdjustVerificationFailed").size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, log.calls("AdjustVerificationFailed").size());
        assertTrue(logged("Adjust", "Event failed"));
    }

    @Test
    public void facebookLogsAppEventsAndPurchases() throws Exception
    {
        launch();
        FTTIAP.mInventory = new FTTInventory();
        FTTIAP.mInventory.addSkuDetails(new FTTSkuDetails("{\"productId\":\"pack1\",\"price_amount_micros\":990000,\"price_currency_code\":\"GBP\"}"));
        FTTIAP.mInventory.addPurchase(new FTTPurchase("{\"productId\":\"pack1\"}", "sig"));
        // Spending 250 gems on pack1 is logged as fb_mobile_spent_credits with those values.
        analytics.LogFacebookPredefinedEvent(EFacebookPredefinedEvent.EFACEBOOK_PREDEFINED_EVENT_CREDITSPEND.ordinal(), "", 250, "gems", "pack1");
        // The purchase price comes from the SKU details: 990000 micros divided by 1,000,000 is
        // 0.99 GBP, logged by both Facebook and Adjust.
        analytics.LogPurchase("pack1");

        assertTrue(logged("AppEvents", "fb_mobile_spent_credits _valueToSum=250.0 fb_content_id=pack1 fb_content_type=gems"));
        assertTrue(logged("AppEvents", "fb_mobile_purchase _valueToSum=0.99 fb_currency=GBP"));
        assertTrue(logged("Adjust", "Event passed, revenue 0.99 GBP"));
    }
}
