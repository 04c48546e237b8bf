/*
 * Checks FTTDeviceManager's static getters against what Robolectric's shadows report: locale
 * qualifiers, sticky battery broadcasts, secure settings, telephony and connectivity state, a
 * local HTTP server, build fields and the default time zone. Each input is set on the shadow first
 * and the getter is read after.
 */
package com.lannotro.dls3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.net.*;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lannotro.ftt.FTTDeviceManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.util.*;

/** FTTDeviceManager's answers from the device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
    private static void network(Activity activity, int type, int subtype, NetworkInfo.State state)
    {
        // A null state leaves no active network at all; otherwise the network is connected in
        // detail, available, and in the given state.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                state == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, state));
    }

    @Test
    public void answersFromTheDevice()
    {
        // Built only for its side effect of pointing the engine log at a fresh file; the object
        // itself is not kept.
        new EngineLog();
        RuntimeEnvironment.setQualifiers("fr-rFR");
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 200));
        // The known bad ANDROID_ID gives way to the telephony device id. A device's settings never
        // hand back the literal's own instance.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, new String("9774d56d682e549c"));
        // Granted so that the telephony device id set below can be read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("356938035643809", FTTDeviceManager.GetDeviceID());

        assertEquals("fr FR fr_FR EUR", FTTDeviceManager.GetLanguage() + " " + FTTDeviceManager.GetCountryCode() + " "
                + FTTDeviceManager.GetDefaultLanguageISO3() + " " + FTTDeviceManager.GetCurrencyCode());
        // Level 45 over scale 200 gives 0.225; the later broadcast's 6 over 50 gives 0.12, showing
        // that the newest sticky broadcast is read on each call.
        assertEquals(0.225f, FTTDeviceManager.GetDeviceBatteryLevel(), 1e-6);
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 6).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals(0.12f, FTTDeviceManager.GetDeviceBatteryLevel(), 1e-6);
        network(activity, ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED);
        assertEquals(1, FTTDeviceManager.GetInternetConnectivity());
        assertTrue(FTTDeviceManager.IsAppInstalled(activity.getPackageName()));
        assertFalse(FTTDeviceManager.IsAppInstalled("com.example.absent"));
    }

    @Test
    public void connectivityTypeCodes()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity is enough to give the manager its context here.
        FTTDeviceManager.SetActivity(activity);
        int mobile = ConnectivityManager.TYPE_MOBILE;
        // type, subtype, state (0 none, 1 connected, 2 connecting, 3 disconnected), type code, connectivity
        int[][] cases = { { ConnectivityManager.TYPE_WIFI, 0, 1, 1, 1 }, { ConnectivityManager.TYPE_ETHERNET, 0, 1, 2, 1 },
            { mobile, TelephonyManager.NETWORK_TYPE_LTE, 1, 14, 2 }, { mobile, TelephonyManager.NETWORK_TYPE_GSM, 1, 19, 2 },
            { mobile, TelephonyManager.NETWORK_TYPE_LTE, 2, 14, 2 },
            { mobile, TelephonyManager.NETWORK_TYPE_LTE, 3, 0, 0 }, { mobile, 0, 0, 0, 0 } };
        // Indexed by a row's third column, where index 0 is null and means no network. A
        // disconnected LTE network gives 0 and 0 like no network, while a connecting one already
        // counts as 14 and 2.
        NetworkInfo.State[] states = { null, NetworkInfo.State.CONNECTED, NetworkInfo.State.CONNECTING, NetworkInfo.State.DISCONNECTED };
        for (int[] c : cases)
        {
            network(activity, c[0], c[1], states[c[2]]);
            // The message names the failing row by type, subtype and state.
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3] + " " + c[4],
                    FTTDeviceManager.GetInternetConnectivityType() + " " + FTTDeviceManager.GetInternetConnectivity());
        }
    }

    @Test
    public void internetTestNeedsAnAnswerOf200() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back below; /ok answers 200 and
        // any other path 404, with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> { x.sendResponseHeaders(x.getRequestURI().getPath().equals("/ok") ? 200 : 404, -1); x.close(); });
        server.start();
        try
        {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertTrue(FTTDeviceManager.TestInternetConnectivity(base + "/ok"));
            assertFalse(FTTDeviceManager.TestInternetConnectivity(base + "/missing"));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void deviceNameForDisplayRule()
    {
        // 16 characters together still fit; longer shows the model; so does a model naming its maker.
        String[] cases = { "samsung", "SM-G990B1", "Samsung SM-G990B1", "motorola", "moto g(9) play", "Moto g(9) play", "HTC", "htc One", "Htc One" };
        for (int i = 0; i < cases.length; i += 3)
        {
            ShadowBuild.setManufacturer(cases[i]);
            ShadowBuild.setModel(cases[i + 1]);
            assertEquals(cases[i + 2], FTTDeviceManager.GetDeviceNameForDisplay());
        }
    }

    private static String calendars()
    {
        // Builds the expected values: the zero-based GMT month, the local hour, and an offset of 5
        // because the half hour of the +5:30 zone is dropped.
        return Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.MONTH) + " " + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + " 5";
    }

    @Test
    public void clockGettersTellGmtAndLocalTime()
    {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // +5:30
        try
        {
            String before = calendars();
            String got = FTTDeviceManager.GetGMTMonth() + " " + FTTDeviceManager.GetLocalHours() + " " + FTTDeviceManager.GetTimezoneHourOffset();
            // If an hour turned between the two reads, the values are compared again against a
            // fresh expectation.
            if (!got.equals(before)) // the hour may have just turned
                assertEquals(calendars(), got);
        }
        finally
        {
            TimeZone.setDefault(saved);
        }
    }
}
