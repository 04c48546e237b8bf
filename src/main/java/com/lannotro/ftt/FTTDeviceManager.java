/*
 * Gives native callers static access to device, network, locale, clock, display, power and
 * controller details, nearly all of it read through the one shared Activity in mActivity.
 * SetActivity must run first: it stores that Activity, takes a first battery snapshot and resolves
 * the device ID that GetDeviceID and GetDeviceInformationString return later. Controller state
 * sits in static fields that the Set, Clear and CheckControllerConnected methods write and the
 * matching getters read back. TestInternetConnectivity passes a URL to a background task and waits
 * a bounded time for its answer.
 */
package com.lannotro.ftt;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public abstract class FTTDeviceManager {
	/**
	 * Shared by almost every method here and null until SetActivity runs.
	 */
	public static Activity mActivity=null;
	/**
	 * Sticky battery intent snapshot, replaced on each GetDeviceBatteryLevel call.
	 */
	public static Intent batteryStatus;
	// Controller state
	static boolean bControllerConnected = false;
	/**
	 * Bitmask of the buttons currently held; the Set call ORs bits in and the Clear call masks
	 * them out.
	 */
	static int iControllerButtons = 0;
	static float fCtrollerAxisX = 0;
	static float fCtrollerAxisY = 0;
	
	/**
	 * Must be called before the other methods. Registering a null receiver returns the current
	 * sticky battery intent once and subscribes to nothing; GetDeviceBatteryLevel fetches it
	 * again when asked.
	 */
	public static void SetActivity(Activity activity) {
		FTTDeviceManager.mActivity = activity;
		// Get the battery status
	    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    batteryStatus = FTTDeviceManager.mActivity.getApplicationContext().registerReceiver(null, ifilter);
	    
	    //get android id.  If the id returned corresponds to the bad id on some devices, replace with IMEI
        String ANDROID_DEVICE_ID = Settings.Secure.getString(FTTDeviceManager.mActivity.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID); 
        // On a match the IMEI replaces the ID, and sDeviceID ends up null when the IMEI is also
        // unavailable.
        if("9774d56d682e549c".equals(ANDROID_DEVICE_ID)) {
            TelephonyManager telephonyManager = (TelephonyManager)FTTDeviceManager.mActivity.getSystemService(Context.TELEPHONY_SERVICE);
    		String imei = telephonyManager.getDeviceId();
    		if(imei != null)
    			sDeviceID = imei;
    		else
    			sDeviceID = null;
        }
        else
        {
        	sDeviceID = ANDROID_DEVICE_ID;
        }
	}

	/**
	 * Stores the advertising ID and also forwards it to the analytics manager when one exists, so
	 * both see the same value.
	 */
	public static void SetGAID(String gaid) {
		FTTDeviceManager.sGAID = gaid;

		FTTAnalyticsManager analytics = (FTTAnalyticsManager)FTTMainActivity.GetAnalyticsManager();
		if(analytics != null)
			analytics.UpdateDeviceAdvertiserID(gaid);
	}
	
	public static String GetGAID() {
		return sGAID;
	}
	
	/**
	 * Returns 0 when nothing is connected or connecting, 1 for Wi-Fi or Ethernet, and 2 for any
	 * other type such as mobile data.
	 */
	public static int GetInternetConnectivity() {
		ConnectivityManager conMgr  = (ConnectivityManager)mActivity.getApplicationContext().
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo			ni		= conMgr.getActiveNetworkInfo();
		boolean				conn	= ni!=null && ni.isConnectedOrConnecting();
		if (!conn)
			return 0;
		
		boolean WiFi = ni.getType()==ConnectivityManager.TYPE_WIFI ||
					   ni.getType()==ConnectivityManager.TYPE_ETHERNET;
		return WiFi ? 1 : 2;
	}
	
	/**
	 * Returns 0 for no connection, 1 for Wi-Fi, 2 for Ethernet and 3 for an unknown or unlisted
	 * subtype; anything else is mapped to 4 and up by its cellular subtype.
	 */
	public static int GetInternetConnectivityType() {
		ConnectivityManager conMgr  = (ConnectivityManager)mActivity.getApplicationContext().
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo			ni		= conMgr.getActiveNetworkInfo();
		boolean				conn	= ni!=null && ni.isConnectedOrConnecting();
		if (!conn)
			return 0;
		
		if(ni.getType()==ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		if(ni.getType()==ConnectivityManager.TYPE_ETHERNET) {
			return 2;
		}
		// Reached only for non-Wi-Fi, non-Ethernet networks, so the subtype is read as a telephony
		// network type.
		int subtype = ni.getSubtype();
		switch(subtype) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return 4;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return 5;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return 6;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return 15;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				return 10;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				return 11;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return 9;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return 7;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return 8;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return 16;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return 18;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				return 12;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return 14;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				return 13;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return 17;
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				return 3;
			// GSM, TD-SCDMA and IWLAN map to 19, 21 and 20, out of sequence.
			case TelephonyManager.NETWORK_TYPE_GSM:
				return 19;
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				return 21;
			case TelephonyManager.NETWORK_TYPE_IWLAN:
				return 20;
			default:
				return 3;
		}
	}
	
	/**
	 * Blocks the calling thread for up to 3000 ms while the task runs on the thread pool; a
	 * timeout, an interruption or a task failure all give false.
	 */
	public static boolean TestInternetConnectivity(final String url) {
		TestInternetConnectivityTask task = new TestInternetConnectivityTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		
		boolean result = false;
		try {
			// The task's own connect and read timeouts are 5 s each, so a slow server can make
			// this wait give up first while the task keeps running.
			result = task.get(3000, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
		}
		
		return result;
	}
	
	public static String GetDeviceID() {
		return sDeviceID;
	}
	
	public static String GetDeviceType() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
	
	/**
	 * Returns "" for null or empty input and otherwise uppercases only the first character; for
	 * example "acme" becomes "Acme".
	 */
	private static String CapitalizeFirstCharacter(String input) {
		if (input == null || input.length() == 0) {
			return "";
		}

		char firstChar = input.charAt(0);
		if (Character.isUpperCase(firstChar)) {
			return input;
		}

		return Character.toUpperCase(firstChar) + input.substring(1);
	    } 
	
	/**
	 * Shows the model alone when it already begins with the manufacturer or when the two lengths
	 * add up to more than 16; for example "acme" with "X100" gives "Acme X100", while "acme" with
	 * "acme x100" gives "Acme x100".
	 */
	public static String GetDeviceNameForDisplay() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		int totalSize = manufacturer.length() + model.length();
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase()) || totalSize > 16) {
			return CapitalizeFirstCharacter(model);
		}
		
		return CapitalizeFirstCharacter(manufacturer) + " " + model;
	}
	
	public static String GetOS() {
		return Build.VERSION.RELEASE;
	}
	
	public static String GetBoard() {
		return Build.BOARD;
	}
	
	public static String GetDisplay() {
		return Build.DISPLAY;
	}
	
	public static String GetHardware() {
		return Build.HARDWARE;
	}
	
	public static String GetDeviceTypeAndOS() {
		return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
	}

    /**
     * Builds comma-separated "label: value" pairs; a null device ID shows up as the text "null".
     */
    public static String GetDeviceInformationString() {
    	return "Device ID: "+FTTDeviceManager.GetDeviceID() + ", "+
    			"Device Type: "+FTTDeviceManager.GetDeviceType() + ", "+
    			"OS: " +FTTDeviceManager.GetOS() + ", "+
    			"Board: " +FTTDeviceManager.GetBoard() + ", "+
    			"Display: " +FTTDeviceManager.GetDisplay() + ", "+
    			"Hardware: " +FTTDeviceManager.GetHardware();
    }

	/**
	 * Returns the name of the first account of type "com.google", or null when the device has
	 * none.
	 */
	public static String GetAccountUsername() {
		AccountManager	mngr	= AccountManager.get(mActivity.getApplicationContext());
		Account[]		acct	= mngr.getAccountsByType("com.google");
		Account			account	= acct.length > 0 ? acct[0] : null;

		if(account!=null)
			return account.name;
		else
			return null;
	}
	
	/**
	 * From API 24 this takes the first entry of the locale list, and before that the single legacy
	 * locale field.
	 */
	private static Locale GetLocale() {
		if (Build.VERSION.SDK_INT >= 24)
		    return mActivity.getApplicationContext().getResources().getConfiguration().getLocales().get(0);
		else
		    return mActivity.getApplicationContext().getResources().getConfiguration().locale;
	}

	/**
	 * Locale.toString gives language and country joined by an underscore, for example "en_US".
	 */
	public static String GetDefaultLanguageISO3() {
		return GetLocale().toString();
	}
	
	public static String GetCountryCode() {
		return GetLocale().getCountry();
	}
	
	public static String GetLanguage() {
		return GetLocale().getLanguage();
	}
	
	public static String GetModel() {
		return Build.MODEL;
	}
	
	public static String GetMake() {
		return Build.MANUFACTURER;
	}
	
	public static String GetPlatformVersion() {
		return Build.VERSION.SDK;
	}
	
	/**
	 * Returns a fraction from 0 to 1 taken from the current sticky battery intent. For example,
	 * level 45 of scale 100 gives 0.45.
	 */
	public static float GetDeviceBatteryLevel() {
		batteryStatus = mActivity.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// The float cast keeps the fraction, since int division of 45 by 100 would give 0.
		float batteryPct = level / (float)scale;
		return batteryPct;
	}
	
	public static boolean GetPowerSaveMode()
	{
		// Below API 21 this reports false because the check does not exist there.
		if (Build.VERSION.SDK_INT >= 21) {
			PowerManager powerManager = (PowerManager)mActivity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			return powerManager.isPowerSaveMode();
		}
		return false;
	}
	
	public static int GetTimezoneHourOffset() {
		TimeZone tz = TimeZone.getDefault();
		// Uses the raw offset, so daylight saving is ignored, and int division truncates partial
		// hours: +5:30 (19800000 ms) gives 5.
		int timeZoneOffset = tz.getRawOffset() / (1000 * 60 * 60); 
		return timeZoneOffset;
	}
	
	public static String GetCurrencyCode()
	{
		// Stays null when Currency.getInstance throws, for example for a locale that has no
		// country part.
		String strCurrCode = null;
		Locale locale = mActivity.getApplicationContext().getResources().getConfiguration().locale;
		try {
			Currency currency = Currency.getInstance( locale );
			strCurrCode = currency.getCurrencyCode();
		}
		catch (Exception e) {
			Log.d("FTT", "FTT CUR no Currency Instance"+locale.toString());
		}
		return strCurrCode;
	}
	
	public static String GetDeviceName() {
		return android.os.Build.BRAND + " " + android.os.Build.MODEL;
	}
	
	public static int GetAvailableMemory() {
		// Measures free space on external storage, not RAM: available blocks times block size,
		// divided by 1048576 to get whole MiB.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		long bytesAvailable = stat.getAvailableBlocksLong() *stat.getBlockSizeLong();
		 long megAvailable = bytesAvailable / 1048576;
		 
		 Log.d("MEM", "Free Memory: "+megAvailable+"MB");
		 
		 return (int)megAvailable;
	}
	
	/**
	 * Each time getter formats the current time with a fresh SimpleDateFormat and parses the
	 * digits back; the GMT versions differ from the local ones only by setting the zone.
	 */
	public static int GetGMTYear()
	{
		SimpleDateFormat formatterYear = new SimpleDateFormat("yyyy");
		formatterYear.setTimeZone(TimeZone.getTimeZone("GMT"));
		return  Integer.parseInt(formatterYear.format(new Date()));
	}

	public static int GetLocalYear()
	{
		SimpleDateFormat formatterYear = new SimpleDateFormat("yyyy");
		return Integer.parseInt(formatterYear.format(new Date()));
	}
	
	public static int GetGMTMonth()
	{
		SimpleDateFormat formatterMonth = new SimpleDateFormat("MM");
		formatterMonth.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Subtracting 1 makes the month zero-based, so March ("03") returns 2; the local month
		// getter does the same.
		return Integer.parseInt(formatterMonth.format(new Date()))-1;
	}

	public static int GetLocalMonth()
	{
		SimpleDateFormat formatterMonth = new SimpleDateFormat("MM");
		return Integer.parseInt(formatterMonth.format(new Date()))-1;
	}
	
	public static int GetGMTDay()
	{
		SimpleDateFormat formatterDay = new SimpleDateFormat("dd");
		formatterDay.setTimeZone(TimeZone.getTimeZone("GMT"));
		return Integer.parseInt(formatterDay.format(new Date()));
	}
	
	public static int GetLocalDay()
	{
		SimpleDateFormat formatterDay = new SimpleDateFormat("dd");
		return Integer.parseInt(formatterDay.format(new Date()));
	}
	
	public static int GetGMTHours()
	{
		SimpleDateFormat formatterHours = new SimpleDateFormat("HH");
		formatterHours.setTimeZone(TimeZone.getTimeZone("GMT"));
		return Integer.parseInt(formatterHours.format(new Date()));
	}
	
	public static int GetLocalHours()
	{
		SimpleDateFormat formatterHours = new SimpleDateFormat("HH");
		return Integer.parseInt(formatterHours.format(new Date()));
	}
	
	public static int GetGMTMinutes()
	{
		SimpleDateFormat formatterMinutes = new SimpleDateFormat("mm");
		formatterMinutes.setTimeZone(TimeZone.getTimeZone("GMT"));
		return Integer.parseInt(formatterMinutes.format(new Date()));
	}
	
	public static int GetLocalMinutes()
	{
		SimpleDateFormat formatterMinutes = new SimpleDateFormat("mm");
		return Integer.parseInt(formatterMinutes.format(new Date()));
	}
	
	public static int GetGMTSeconds()
	{
		SimpleDateFormat formatterSeconds = new SimpleDateFormat("ss");
		formatterSeconds.setTimeZone(TimeZone.getTimeZone("GMT"));
		return Integer.parseInt(formatterSeconds.format(new Date()));
	}
	
	public static int GetLocalSeconds()
	{
		SimpleDateFormat formatterSeconds = new SimpleDateFormat("ss");
		return Integer.parseInt(formatterSeconds.format(new Date()));
	}
	
	public static long GetElapsedRealtime()
	{
		// Whole seconds since boot, counting time spent in deep sleep.
		return SystemClock.elapsedRealtime() / 1000;
	}
	
	public static void Vibrate(int miliseconds)
	{		
		Vibrator vibrator = (Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(miliseconds);
	}

	/**
	 * A missing package raises NameNotFoundException, which is mapped to false.
	 */
	public static boolean IsAppInstalled(String pkgName) {
		PackageInfo packageInfo = null;
		PackageManager pm = mActivity.getPackageManager();
		try {
			packageInfo = pm.getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		return packageInfo!=null;
	}
	
	public static String GetInstallerPackageName() {
		return mActivity.getPackageManager().getInstallerPackageName(mActivity.getPackageName());
	}
	
	/**
	 * True only when some installer package recorded this app; a null or empty installer, or any
	 * Throwable, gives false.
	 */
	public static boolean IsStoreVersion() {
		boolean bIsStoreVersion = false;
		try {
			bIsStoreVersion = !TextUtils.isEmpty(GetInstallerPackageName());
		} catch (Throwable e) {
		}
		
		return bIsStoreVersion;
	}

	public static float ConversionDPtoPX(int dpValue) {
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		// Adds 0.5 before returning a float, so a caller that truncates to int gets the nearest
		// pixel: 10 dp at density 2.0 gives 20.5, which truncates to 20.
		float pxValue = dpValue * metrics.density + 0.5f;
		return pxValue;
	}	
	
	/**
	 * Scans every input device and records whether at least one looks like a game controller.
	 */
	public static void CheckControllerConnected() {
	    boolean bFound = false;
	    int[] deviceIds = InputDevice.getDeviceIds();
	    for (int i = 0; i < deviceIds.length; i++) {
	        InputDevice dev = InputDevice.getDevice(deviceIds[i]);
	        if (dev != null) {
	            int sources = dev.getSources();
	            // Check for gamepad buttons and joystick-class input
	            if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
	    		    bFound = true;
	            }
	            if ((sources & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK) {
	        	    bFound = true;
	            }
	        }
	    }
	    SetControllerConnected(bFound);
	}
	
	public static void SetControllerConnected(boolean bConnected) {
		bControllerConnected = bConnected;
	}
	
	public static void SetControllerButtons(int iButtons) {
		// Accumulates bits across calls: setting 0x1 and then 0x4 leaves 0x5, and clearing 0x1
		// afterwards leaves 0x4.
		iControllerButtons |= iButtons;
	}

	public static void ClearControllerButtons(int iButtons) {
		iControllerButtons &= ~iButtons;
	}

	public static void SetControllerAxisX(float fX) {
		fCtrollerAxisX = fX;
	}

	public static void SetControllerAxisY(float fY) {
		fCtrollerAxisY = fY;
	}
	
	public static boolean GetControllerConnected() {
		return bControllerConnected;
	}

	public static int GetControllerButtons() {
		return iControllerButtons;
	}

	public static float GetControllerAxisX() {
		return fCtrollerAxisX;
	}

	public static float GetControllerAxisY() {
		return fCtrollerAxisY;
	}	
	
	/**
	 * Counts entries under /sys/devices/system/cpu/ whose whole name is "cpu" followed by digits,
	 * so cpu0 to cpu7 give 8 while "cpufreq" and "cpuidle" are rejected.
	 */
	public static int GetCPUCores() {
		int cores = 1;
		
		try {
			class CpuFilter implements FileFilter {
				@Override
				public boolean accept(File pathname) {
					if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
						return true;
					}
					return false;
				}
			}
			cores = new File("/sys/devices/system/cpu/").listFiles(new CpuFilter()).length;
		} catch (Exception e) {
			cores = 1;
		}

		return cores;
	}
	
	public static float GetDeviceDisplayScale()
	{
		Resources resources = mActivity.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Density is the scale against a 160 dpi baseline, for example 2.0 on a 320 dpi bucket.
		float fScale = metrics.density;
		
		return fScale;
	}
	
	public static int GetDeviceDiagonalSizeMM()
	{
		Resources	resources		= FTTDeviceManager.mActivity.getResources();
		DisplayMetrics displayMetrics	= resources.getDisplayMetrics();
		
		int screenWidth  = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;
		int dpi = displayMetrics.densityDpi;

	    float xdpi = displayMetrics.xdpi;
	    float ydpi = displayMetrics.ydpi;

		float allDpi = (xdpi + ydpi) * 0.5f;
	    // If the mean of xdpi and ydpi is more than 1.5 times densityDpi, or less than two thirds
	    // of it, both axes switch to densityDpi; for example xdpi=ydpi=160 with densityDpi=480 is
	    // replaced by 480.
	    if (allDpi > dpi*1.5f || allDpi*1.5f < dpi)
	    {
	    	Log.d("FTT", "Big mismatch in DPI values (xDpi="+xdpi+"yDpi="+ydpi+"densityDpi="+dpi+") Trusting densityDpi");
	        xdpi = dpi;
	        ydpi = dpi;
	    }
	    
		// Pixels divided by dots per inch gives inches, and 25.4 turns that into mm: 1080x1920 at
		// 440 dpi is about 62.3 by 110.8 mm, a diagonal of about 127 mm.
		final float screenWidthMM = screenWidth / xdpi * 25.4f;
		final float screenHeightMM = screenHeight / ydpi * 25.4f;
		final float screenDiagonalMM = (float)Math.sqrt(screenWidthMM * screenWidthMM + screenHeightMM * screenHeightMM);

		return (int)screenDiagonalMM;
	}

	// return values are left, top, right, bottom
	public static int[] GetSafeAreaInsets()
	{
		// Stays all zeros below API 28, when any link in the window and view chain is null, or
		// when there is no display cutout; the inset values are in pixels.
		int[] safeArea = new int[4];
		if(mActivity!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			Window window = mActivity.getWindow();
			if(window != null)
			{
				View decorView = window.getDecorView();
				if(decorView != null)
				{
					View rootView = decorView.getRootView();
					if(rootView != null)
					{
						// Returns null while the view is not attached to a window, which leaves
						// the insets at zero.
						WindowInsets rootWindowInsets = rootView.getRootWindowInsets();
						if (rootWindowInsets != null)
						{
							DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
							if (displayCutout != null)
							{
								safeArea[0] = displayCutout.getSafeInsetLeft();
								safeArea[1] = displayCutout.getSafeInsetTop();
								safeArea[2] = displayCutout.getSafeInsetRight();
								safeArea[3] = displayCutout.getSafeInsetBottom();
							}
						}
					}
				}
			}
		}
		return safeArea;
	}
	
	public static boolean isMusicActive() {
		AudioManager manager = (AudioManager) mActivity.getApplicationContext().getSystemService(
				Context.AUDIO_SERVICE);
		return manager.isMusicActive();
	}
	
	/**
	 * Does nothing below API 24 or on devices that lack support; the window flag is changed on the
	 * UI thread through runOnUiThread.
	 */
	public static void SetSustainedPerformanceMode(boolean enabled)	{
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
		{
        	PowerManager powerManager = (PowerManager)mActivity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        	if(powerManager.isSustainedPerformanceModeSupported()) {
        		if(enabled) {
        			mActivity.runOnUiThread(new Runnable() { public final void run() {
        				FTTDeviceManager.mActivity.getWindow().setSustainedPerformanceMode(true);
        			} });
        		}
        		else {
        			mActivity.runOnUiThread(new Runnable() { public final void run() {
        				FTTDeviceManager.mActivity.getWindow().setSustainedPerformanceMode(false);
        			} });
        		}
        	}
		}
	}

	public static void SendToastMessage(final String sMessage, final int iLength)
	{
		// The foreground check runs when the UI thread executes the post, not when this is called,
		// so a message sent while the activity is losing focus is dropped.
		mActivity.runOnUiThread(new Thread(new Runnable() { public final void run() {
			// Make sure app is still in the foreground before showing
			if (mActivity != null && mActivity.hasWindowFocus() && !mActivity.isFinishing())
			{
				Toast.makeText(mActivity, sMessage, iLength).show();
			}
		}}));
	}
	
	/**
	 * Returns true only for an HTTP 200 response, so even a 204 counts as no connectivity; the
	 * connection is disconnected in finally on every path.
	 */
	private static class TestInternetConnectivityTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... urls) {
			HttpURLConnection urlc = null;
			try {
				URL url = new URL(urls[0]);
				urlc = (HttpURLConnection) url.openConnection();
				urlc.setRequestProperty("User-Agent", "ConnectionTest");
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(5000); // 5 Seconds
				urlc.setReadTimeout(5000); // 5 Seconds
				urlc.connect();
			    return urlc.getResponseCode() == HttpURLConnection.HTTP_OK; //http response ok
			} catch (IOException e) {
				Log.e("FTT", "Exception occured while checking for Internet connection: ", e);
			    return false;
			} finally {
				if (urlc != null) urlc.disconnect();
			}
		}

		
	}
	
	/**
	 * Set by SetActivity from ANDROID_ID or the IMEI fallback, and null before that call or when
	 * neither is available.
	 */
	public static String sDeviceID;
	/**
	 * Null until SetGAID is called.
	 */
	public static String sGAID;
}
