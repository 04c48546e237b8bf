/*
 * Hosts the game in one Android activity: it forwards lifecycle events, touches, back presses and
 * activity results to the native engine through FTTJNI, and to optional SDK managers, many of them
 * behind null checks. A static mThis holds the live instance so static helpers can start intents,
 * read package data or hand out manager objects. onCreate measures the window and screen during
 * native setup, InitVulkan picks Vulkan or builds a GLES surface, and onStart hands the asset
 * manager and files directory to native code. When safe mode is flagged at creation, pause and
 * resume skip the renderer, native and SDK calls.
 */
package com.lannotro.ftt;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.lannotro.util.FTTtypeUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FTTMainActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	protected static final String LOG_TAG = "FTTMainActivity";

	/**
	 * Cleared in onDestroy; nothing in this class sets it to true.
	 */
	protected static boolean ms_bStarted = false;
	/**
	 * Set true in onResume and false in onPause, and read back through IsActivityVisible.
	 */
	protected static boolean ms_bInForeground = false;

	/**
	 * Refreshed on every onStart and handed to native code through FTTJNI.getAssetManager.
	 */
	static AssetManager ms_AssetManager = null;

	/**
	 * Current activity instance, used by the static helpers below; assigned in onCreate and again
	 * in onResume, and never cleared here.
	 */
	static FTTMainActivity mThis = null;

	/**
	 * Chooses how onCreate and SetImmersiveMode pick width and height from the visible frame, so
	 * it only has an effect if set before those run.
	 */
	private boolean mLandscape = false;

	protected FTTFBAudienceManager mFBAudienceManager = null;
	private static boolean ms_bAmazon = false;
	protected FTTPushNotifications mPushNotification = null;
	protected FTTGooglePlusManager mGooglePlus = null;

	protected FTTFacebookManager mFacebookManager = null;
	protected FTTHttpDownloadManager mHttpDownloadManager = null;
	protected FTTBannerAdsManager mBannerAdsManager = null;
	protected FTTAnalyticsManager mAnalyticsManager = null;
	protected FTTNativeDialog mNativeDialog = null;
	protected FTTGLRender mGLRender = null;

	public FTTAdSupport mAdSupport = null;

	private FTTSurfaceView mGlSurfaceView = null;
	protected FTTVkSurfaceView mVkSurfaceView = null;

	protected int mWidth;
	protected int mHeight;
	/**
	 * Viewport size stored through SetViewport and read through the matching getters; this class
	 * never derives it itself.
	 */
	private static int mViewportWidth;
	private static int mViewportHeight;

	/**
	 * Decided once in onCreate from FTTBootManager; when true, the lifecycle methods skip
	 * renderer, native and SDK work.
	 */
	public static boolean ms_bEnterSafeMode = false;

	/**
	 * Last reason passed to RequestStoragePermission; it is not reset anywhere in this class, so a
	 * repeated reason asks nothing.
	 */
	public static int ms_iStoragePermissionReason = 0;

	public static void SetIsAmazon()
	{
		Log.d(LOG_TAG, "SetIsAmazon()");
		ms_bAmazon = true;
	}

	public static boolean GetIsAmazon()
	{
		Log.d(LOG_TAG, "GetIsAmazon() = " + ms_bAmazon);
		return ms_bAmazon;
	}

	public void SetLandscape(boolean landscape)
	{
		mLandscape = landscape;
	}

	// Pass on the activity result to the helper for handling
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// An IAP-handled result stops here only when it carries data; one with null data still
		// goes on to super and to the social managers.
		if(FTTIAP.HandleActivityResult(requestCode, resultCode, data))
		{
			if(data != null)
				return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		if(mFacebookManager!=null) 
			mFacebookManager.OnActivityResult(requestCode, resultCode, data);
		if(mGooglePlus!=null) 
			mGooglePlus.OnActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		if(mFacebookManager!=null) 
			mFacebookManager.onSaveInstanceState(savedInstanceState);
	}

	public boolean onTouchEvent(MotionEvent e)
	{
		// Masking strips the pointer index bits so multi-touch actions compare against the plain
		// action codes.
		switch(e.getAction()&MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
			{
				// For down, up, move and cancel, every active pointer is reported, each with its
				// id so native code can track fingers across events.
				for(int iTouch=0; iTouch<e.getPointerCount(); iTouch++)
				{
					FTTJNI.AddTouch( e.getX(iTouch), e.getY(iTouch), e.getAction()&MotionEvent.ACTION_MASK, e.getPointerId( iTouch ) );
				}
				return true;
			}

			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			{
				// For pointer down and up only the changed pointer is sent; its index sits in the
				// high byte, so an action of 0x0105 gives ACTION_POINTER_DOWN for index 1.
				final int pointerIndex = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				FTTJNI.AddTouch( e.getX(pointerIndex), e.getY(pointerIndex), e.getAction()&MotionEvent.ACTION_MASK, e.getPointerId( pointerIndex ) );
				return true;
			}
		}

		// Other actions such as hover are not consumed and fall through to default handling.
		return false;
	}

	public static boolean IsTesthook()
	{
		return false;
	}

	public void onBackPressed()
	{
		// The ad support is told first, then FTTChartboostManager gets a chance to consume the
		// press; only if it returns false does the native back handler run.
		if(mAdSupport != null) mAdSupport.OnBackPressed();

		if(!FTTChartboostManager.onBackPressed())
			FTTJNI.backButtonPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			// Returning true marks the menu key as handled, so it never reaches the default
			// handling.
			case KeyEvent.KEYCODE_MENU:
				// swallow it
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		mThis = this;

		// The JNI environment is obtained before super.onCreate and before any other FTTJNI call
		// in this method.
		FTTJNI.getJNIEnv(getApplicationContext());

		FTTDeviceManager.GetCPUCores();

		super.onCreate(savedInstanceState);

		mHttpDownloadManager = new FTTHttpDownloadManager();

		FTTJNI.setupCallbacks();

		FTTDeviceManager.SetActivity(this);
		FTTJNI.setIsAmazon();
		FTTJNI.onCreate();
		FTTIAP.SetActivity(this);
		FTTIAP.OnCreate();

		Window window = getWindow();
		// On Android P and later the window is allowed to extend into the short-edge display
		// cutout, so the measured frame includes it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) 
		{
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			window.setAttributes(lp);
		}
		SetImmersiveMode();

		Rect rect = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		// Only right-left and bottom are used, so a frame 1080 wide with bottom 2200 gives height
		// 2200 and width 1080 in portrait, and height 1080 and width 2200 in landscape.
		if(mLandscape)
		{
			mHeight = Math.min(rect.right-rect.left, rect.bottom);
			mWidth = Math.max(rect.right-rect.left, rect.bottom);
		}
		else
		{
			mHeight = Math.max(rect.right-rect.left, rect.bottom);
			mWidth = Math.min(rect.right-rect.left, rect.bottom);
		}

		// SEND SCREEN SIZE TO LIB CORE
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Physical diagonal from pixels and dpi: 1080 px at 420 dpi is about 2.57 in and 2340 px
		// at 420 dpi about 5.57 in, giving a diagonal near 6.14 in.
		double xInches = (double) metrics.widthPixels/metrics.xdpi;
		double yInches = (double) metrics.heightPixels/metrics.ydpi;
		float fInchesSize = (float)Math.sqrt(xInches*xInches + yInches*yInches);
		FTTJNI.SetScreenSize(fInchesSize);

		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

		FTTBootManager.SetContext(getApplicationContext());
		FTTGraphicsOptions.Initialize(getApplicationContext());

		// Safe mode is fixed here for the life of the activity; the lifecycle methods read it but
		// never change it.
		if(FTTBootManager.ShouldEnterSafeMode())
		{
			ms_bEnterSafeMode = true;
		}

		Log.d(LOG_TAG, "onCreate()");

		FTTtypeUtils.LOG_TAG = "Util";
		FTTKCStorage.SetActivity(this);

		FTTRootUtil.Initialise(this);

		FTTSensorManager.OnCreate(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Links that reopen the running activity are passed to the Adjust SDK for attribution.
		Adjust.appWillOpenUrl(intent.getData());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		ms_bInForeground = false;
		// mAnalyticsManager is called without a null check here, in onResume, onStop and onStart.
		mAnalyticsManager.onPause();

		if(!ms_bEnterSafeMode)
		{
			// Only one surface view exists, either GL or Vulkan, so at most one of them is paused.
			if(mGlSurfaceView != null)
				mGlSurfaceView.onPause();
			else if(mVkSurfaceView != null)
				mVkSurfaceView.onPause();

			FTTJNI.appPaused();

			if(mAdSupport != null) 
				mAdSupport.OnPause();

			FTTChartboostManager.onPause();

			if(mFacebookManager!=null) 
				mFacebookManager.onPause(this);

			FTTSensorManager.onPause();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus reapplies immersive mode, since system dialogs or the keyboard can bring
		// the bars back.
		if(hasFocus)
		{
			FTTJNI.appBecomeActive();
			SetImmersiveMode();
		}
		else
		{
			FTTJNI.appResignActive();
		}
	}
	public static void CheckImmersive()
	{
		// Re-apply immersive mode once the fullscreen flag has been cleared
		boolean isKeyboardUp = (mThis.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;

		if(isKeyboardUp)
		{
			final Thread thread = new Thread(new Runnable() 
			{
				public final void run()
				{
					mThis.SetImmersiveMode();
				}
			});

			// The runnable is executed on the UI thread, because system UI flags must be set from
			// there.
			mThis.runOnUiThread(thread);
		}
	}
	public void SetImmersiveMode()
	{
		// Sticky immersive flags exist from KitKat on; earlier versions leave the bars as they
		// are.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
		{
			Window window = getWindow();
			// peekDecorView returns null before the window has a decor, and then nothing is
			// changed.
			View decorView = window.peekDecorView();
			if(decorView != null)
			{
				decorView.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_FULLSCREEN);

				Rect rect = new Rect();
				window.getDecorView().getWindowVisibleDisplayFrame(rect);

				int iSize = 0;
				if(mLandscape)
					iSize = Math.min(rect.right-rect.left, rect.bottom);
				else
					iSize = Math.max(rect.right-rect.left, rect.bottom);
				// mHeight only grows: if it was 2100 with bars shown and hiding them yields 2200,
				// it becomes 2200, but a smaller later value is ignored.
				if(iSize > mHeight)
					mHeight = iSize; 
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Orientation changes are only logged; no size or renderer update happens here.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
		{
			Log.d(LOG_TAG, "onConfigurationChanged (Configuration.ORIENTATION_LANDSCAPE)");
		} 
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) 
		{
			Log.d(LOG_TAG, "onConfigurationChanged (Configuration.ORIENTATION_PORTRAIT)");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ms_bInForeground = true;
		mAnalyticsManager.onResume();

		if(!ms_bEnterSafeMode)
		{
			if(mGlSurfaceView != null)
				mGlSurfaceView.onResume();
			else if(mVkSurfaceView != null)
				mVkSurfaceView.onResume();

			if(mAdSupport != null) 
				mAdSupport.OnResume(this);

			// mThis is reassigned on resume so static helpers target the activity now in front.
			mThis = this;
			FTTChartboostManager.onResume();

			// Pending timed local notifications are cancelled while the game is open; onStop
			// schedules them again.
			if(mPushNotification != null) 
				mPushNotification.CancelAllTimedNotifications(0);

			if(mFacebookManager!=null) 
				mFacebookManager.onResume(this);

			FTTSensorManager.onResume();

			// On Amazon builds, user and product data are fetched again on each resume.
			if(GetIsAmazon())
			{
				FTTIAP.GetUserData();
				FTTIAP.GetProductData();
			}

			FTTJNI.appResumed();
		}

		Log.d(LOG_TAG, "onResume()");
	}


	@Override
	public void onStop()
	{
		// Repeat and timed notifications are built and sent before super.onStop, while the
		// activity is still valid.
		FTTJNI.AddRepeatAndTimeNotifications();

		if(mPushNotification != null) 
			mPushNotification.SendAllTimedNotifications();

		super.onStop();

		mAnalyticsManager.onStop();

		if(!ms_bEnterSafeMode)
		{
			if(mAdSupport != null) 
				mAdSupport.OnStop();

			if(mGooglePlus != null) 
				mGooglePlus.onStop();

			FTTChartboostManager.onStop();
		}
		else
		{
			// In safe mode onPause skipped appPaused, so native code is told about the pause here
			// instead.
			FTTJNI.appPaused();
		}

		Log.d(LOG_TAG, "onStop()");
	}

	@Override
	public void onRestart()
	{
		super.onRestart();

		Log.d(LOG_TAG, "onRestart()");
		if(mAdSupport != null) 
			mAdSupport.OnRestart();
	}

	@Override
	public void onDestroy()
	{
		Log.d(LOG_TAG, "onDestroy top");

		FTTJNI.appDestroyed();		

		if(mFBAudienceManager!=null) 
			mFBAudienceManager.Shutdown();

		FTTChartboostManager.onDestroy();
		if(mAdSupport != null) 
			mAdSupport.OnDestroy();
		if(mBannerAdsManager != null) 
			mBannerAdsManager.Destroy();

		ms_bStarted = false;
		Log.d(LOG_TAG, "onDestroy calling super.onDestroy");
		super.onDestroy();
		Log.d(LOG_TAG, "onDestroy calling killProcess");
		// The whole process is killed after destruction, so static fields such as mThis never
		// outlive this activity.
		android.os.Process.killProcess(android.os.Process.myPid()); 
	}

	public void onStart()
	{
		// The JNI environment is fetched again here, ahead of super.onStart.
		FTTJNI.getJNIEnv(getApplicationContext());

		super.onStart();

		mAnalyticsManager.onStart();

		ms_AssetManager = getAssets();
		FTTJNI.getAssetManager(ms_AssetManager);

		Application app = getApplication();

		// getExternalFilesDir returns null when shared storage is unavailable, so the internal
		// files directory is used as the fallback path for native code.
		File file = app.getExternalFilesDir(null);
		
		if(file == null)
		{
			file = app.getFilesDir();
		}
		String sDir = file.getAbsolutePath(); 
		FTTJNI.setExternalFilesDir(sDir);

		Log.d(LOG_TAG, "onStart()");

		if(mAdSupport != null) 
			mAdSupport.OnStart();

		FTTChartboostManager.onStart();

		if(mGooglePlus != null) 
			mGooglePlus.onStart();

		FTTJNI.onStart();

		// Run the asynctask to get GAID
		GetGAIDTask task = new GetGAIDTask();
		// The advertising id lookup blocks, so it runs on the thread pool rather than the UI
		// thread.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		FTTNativeDialog.SetMainActivity(this);
	}

	/**
	 * Fetches the advertising id in the background and passes the result to FTTDeviceManager on
	 * the UI thread.
	 */
	private class GetGAIDTask extends AsyncTask<String, Integer, String> 
	{
		@Override
		protected String doInBackground(String... params) 
		{
			AdvertisingIdClient.Info idInfo = null;
			try {
				// With limited ad tracking a fixed message string is returned instead of the id,
				// and that string is what SetGAID receives.
				idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mThis);
				if(idInfo==null || idInfo.isLimitAdTrackingEnabled())
					return "did not find GAID... sorry";
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				try {
					// An IOException triggers exactly one retry; any failure of the retry is
					// swallowed and idInfo stays null.
					idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mThis);
					if(idInfo==null || idInfo.isLimitAdTrackingEnabled())
						return "did not find GAID... sorry";
				} 
				catch(Exception f)
				{
				}
			} 
			catch (GooglePlayServicesNotAvailableException e) 
			{
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) 
			{
				e.printStackTrace();
			}

			// Reached when Play services is missing or needs repair, or after the retry, so null
			// is passed on when no info was obtained.
			if(idInfo!=null)
				return idInfo.getId();
			else
				return null;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			FTTDeviceManager.SetGAID(result);
		}
	}

	public static String GetPackageName()
	{
		return mThis.getPackageName();
	}

	public static String GetApplicationName()
	{
		ApplicationInfo applicationInfo = mThis.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		// A labelRes of 0 means the label is a literal string, so nonLocalizedLabel is used;
		// otherwise the localized resource string is returned.
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : mThis.getString(stringId);
	}

	public static String GetVersionNumber()
	{
		// Returned unchanged if the package cannot be found.
		String version = "VersionNumberNotFound";
		try 
		{
			version = mThis.getPackageManager().getPackageInfo(mThis.getPackageName(), 0).versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
		}
		return version;
	}
	
	public static int GetVersionCode()
	{
		// Stays -1 if the package lookup fails.
		int version = -1;
		try 
		{
			version = mThis.getPackageManager().getPackageInfo(mThis.getPackageName(), 0).versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
		}
		return version;
	}
	
	/**
	 * Registers this activity with the helper singletons and starts their setup; the URL parameter
	 * is not used.
	 */
	public void Init(final String sUrlForErrorCheck)
	{
		FTTURLManager.SetActivity(this);
		FTTEmailManager.SetActivity(this);
		FTTChartboostManager.CacheInterstitial();

		FTTFileManager.Initialise(this);
		FTTClipboardMngr.onStart(getApplicationContext());
		FTTKeyboard.Initialise(this);
	}

	public boolean InitVulkan(FrameLayout fl, FrameLayout.LayoutParams flp)
	{
		// By default Vulkan is available, we need to check everything works okay.
		FTTGraphicsOptions.SetOptionAvailability(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.API_SETTING_AUTO, true);
		FTTGraphicsOptions.SetOptionAvailability(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.API_SETTING_GLES2, true);
		// Vulkan is tried only above API 23 and when the device reports both Vulkan feature flags.
		if(Build.VERSION.SDK_INT > 23 && getPackageManager().hasSystemFeature("android.hardware.vulkan.level") && getPackageManager().hasSystemFeature("android.hardware.vulkan.version"))
		{
			FTTGraphicsOptions.SetGraphicsOption(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.VARIANT_AUTO, FTTGraphicsOptions.API_SETTING_VULKAN);
			FTTGraphicsOptions.SetOptionAvailability(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.API_SETTING_VULKAN, true);
			FTTGraphicsOptions.SetOptionAvailability(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.API_SETTING_GLES3, true);

			// Go on if the user picked Vulkan explicitly, or if FTTBootManager does not block
			// Vulkan.
			if(FTTGraphicsOptions.GetGraphicsOption(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.VARIANT_USER) == FTTGraphicsOptions.API_SETTING_VULKAN || !FTTBootManager.PreventVulkan())
			{
              // Vulkan is attempted only when the user setting is auto or Vulkan; any other
              // explicit choice drops to GLES.
              if (FTTGraphicsOptions.GetGraphicsOption(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.VARIANT_USER) == FTTGraphicsOptions.API_SETTING_AUTO || FTTGraphicsOptions.GetGraphicsOption(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.VARIANT_USER) == FTTGraphicsOptions.API_SETTING_VULKAN) 
			  {
				  if(!FTTJNI.initializeVulkanEarly())
				  {
					  Log.d(LOG_TAG, "Falling back to GLES because FTTJNI.initializeVulkanEarly failed");
				  }
				  else
				  {
					  Log.d(LOG_TAG, "FTTJNI.initializeVulkanEarly succeeded, committed to using Vulkan");
					  // Returning true tells the caller Vulkan is live, so no GL surface view is
					  // created.
					  return true;
				  }
			  }
			  else
			  {
				  Log.d(LOG_TAG, "Skipping Vulkan initialization because of graphics option override");
			  }
			}
			else
			{
				Log.d(LOG_TAG, "Skipping Vulkan initialization because of FTTBootManager fails");
			}
		}
		else
		{
			FTTGraphicsOptions.SetOptionAvailability(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.API_SETTING_VULKAN, false);
			Log.d(LOG_TAG, "Skipping Vulkan initialization because of Build.VERSION or hasSystemFeature");
		}

		mGlSurfaceView = new FTTSurfaceView(this.getApplicationContext());
		mGlSurfaceView.setLayoutParams(flp);
		// The EGL context is kept across pauses so GL resources need not be rebuilt on resume.
		mGlSurfaceView.setPreserveEGLContextOnPause(true);
		mGlSurfaceView.setEGLContextFactory(new FTTContextFactory());
		mGlSurfaceView.setEGLConfigChooser(new FTTConfigChooser());
		mGlSurfaceView.setRenderer(mGLRender);

		// Pad keys and joystick motion go to the focused view.
		mGlSurfaceView.setFocusable(true);
		mGlSurfaceView.setFocusableInTouchMode(true);
		// Added at index 0 so the GL view sits beneath any other views in the layout.
		fl.addView(mGlSurfaceView, 0);
		mGlSurfaceView.requestFocus();
		// False signals that GLES is in use, whether Vulkan was unavailable, skipped or failed.
		return false;
	} 

	public static void EnterPlayGamesApp()
	{
		Intent intent = mThis.getPackageManager().getLaunchIntentForPackage("com.google.android.play.games");
		// getLaunchIntentForPackage returns null when that app is not installed, and then nothing
		// happens.
		if (intent != null) 
		{
			mThis.startActivity(intent);
		}
	}

	public void EmailAttachment(String sSubject, String sEmailBody, String sFileName)
	{
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("image/png");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sEmailBody);

		Application app = getApplication();
		// Uses the same directory choice as onStart, so the attachment name is resolved against
		// the path native code was given.
		File file = app.getExternalFilesDir(null);
		if(file == null)
		{
			file = app.getFilesDir();
		}
		String sBasePath = file.toString();

		File attachmentFile = new File(sBasePath + "/" + sFileName);
		// A missing file sends no email at all, and failures to start the chooser are only logged.
		if(attachmentFile.exists()) 
		{
			// The authority is the package name plus .licensefileprovider and must match a
			// FileProvider declared for the app; the read grant lets the mail app open the content
			// URI.
			Uri uri = FileProvider.getUriForFile(app, getPackageName() + ".licensefileprovider", attachmentFile);
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try
			{
				startActivity(emailIntent);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
        
	public static void TwitterFollow(String sUserId)
	{
		// The user id is appended as given, without encoding.
		final String sUrl = "https://twitter.com/intent/follow?user_id=" + sUserId;
		final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setData(Uri.parse(sUrl));
		mThis.startActivity(intent);
	}
    
	public void OpenWebpage(String sUrl, boolean bShowChooser)
	{
		final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(sUrl));
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		// The intent is started only when at least one activity can handle the URL, which avoids
		// ActivityNotFoundException.
		if (list.size() > 0)
		{
			if(bShowChooser)
			{
				final Intent chooserIntent = Intent.createChooser(intent, null);
				startActivity(chooserIntent);
			}
			else
				startActivity(intent);
		}
	}
        
	public static void OpenDocsFile(String sFileName, String sBasePackageName)
	{
		Uri uri;
		Application app = mThis.getApplication();
		File file = app.getExternalFilesDir(null);
		// Here the FileProvider authority is the caller-supplied name, and the file is resolved
		// under the external files directory with no fallback.
		uri =  FileProvider.getUriForFile(app, sBasePackageName, new File(file, sFileName));
		final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setData(uri);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mThis.startActivity(intent);
	}

	public static void RequestStoragePermission(final int iReason)
	{
		mThis.runOnUiThread(new Thread(new Runnable() 
		{
			public final void run()
			{
				// Duplicate requests for the same reason are dropped; the dialog is requested with
				// code 2.
				if(ms_iStoragePermissionReason != iReason)
				{
					ms_iStoragePermissionReason = iReason;
					ActivityCompat.requestPermissions(mThis, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
				}
			}
		}));
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	}

	public static int GetViewportWidth()
	{
		return mViewportWidth;
	}

	public static int GetViewportHeight()
	{
		return mViewportHeight;
	}

	public static void TerminateApp()
	{
		// Sends the user to the home screen instead of finishing the activity.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mThis.startActivity(startMain);
	}

	public static void SetViewport(int iWidth, int iHeight)
	{
		mViewportWidth = iWidth;
		mViewportHeight = iHeight;
	}

	public int GetDefaultHeight()
	{
		return mHeight;
	}

	public static Object GetPushNotifications()
	{
		if(mThis==null) return null;

		return mThis.mPushNotification;
	}

	public static Object GetFBAudienceManager()
	{
		if(mThis==null) return null;

		return mThis.mFBAudienceManager;
	}

	public static Object GetGooglePlusManager()
	{
		if(mThis==null) return null;

		return mThis.mGooglePlus;
	}

	public static Object GetAdSupport()
	{
		if(mThis==null) return null;

		return mThis.mAdSupport;
	}

	public static Object GetHttpDownloadManager()
	{
		if(mThis==null) return null;

		return mThis.mHttpDownloadManager;
	}

	public static Object GetFacebookManager()
	{
		if(mThis==null) return null;

		return mThis.mFacebookManager;
	}

	public static Object GetNativeDialog()
	{
		if(mThis==null) return null;

		return mThis.mNativeDialog;
	}

	public static Object GetBannerAdsManager()
	{
		if(mThis == null) return null;

		return mThis.mBannerAdsManager;
	}

	public static Object GetAnalyticsManager()
	{
		if(mThis == null) return null;

		return mThis.mAnalyticsManager;
	}

	public static boolean IsActivityVisible()
	{
		return ms_bInForeground;
	}
}
