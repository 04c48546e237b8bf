/*
 * Declares the Java side of the bridge to the native engine: lifecycle, rendering, input, social
 * sign-in, analytics, rewards, expansion files and safe-mode calls. Every method is static and
 * native, so its body lives in native code bound at runtime, and calling one before that library
 * is loaded throws UnsatisfiedLinkError.
 */
package com.lannotro.ftt;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.Surface;

public class FTTJNI
{

    /**
     * Hands the native side a context so it can call back into Java; it belongs early in startup,
     * before the other bridge calls.
     */
    public static native void getJNIEnv(Context context);
	public static native void getAssetManager(AssetManager assetManager);
	public static native void onCreate();
    public static native void onStart();
    public static native String GetSessionID();
    public static native int SetSessionID();
    public static native boolean getAreConnectedToGoogle();
    public static native boolean getAreConnectedToFacebook();
	public static native void step();

	/**
	 * Passes the surface size in pixels; SetScreenSize takes a separate float value.
	 */
	public static native void SetScreen(int width,int height);
	public static native void SetScreenSize(float size);

    /**
     * Forwards one pointer event with its coordinates, an action code and a pointer ID, so
     * multi-touch arrives as separate calls, one per pointer.
     */
    public static native void AddTouch(float lX,float lY,int lAction,int lPointerID);
	public static native void AddRepeatAndTimeNotifications();

    /**
     * Sends an orientation as nine floats in three groups, a, b and c, each holding x, y and z.
     */
    public static native void worldOriUpdated(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz);

	/**
	 * Lifecycle notifications the activity forwards so the native side can track focus, pause,
	 * resume and teardown.
	 */
	public static native void appBecomeActive();
	public static native void appResignActive();
	public static native void appPaused();
	public static native void appResumed();
	public static native void appDestroyed();        

    /**
     * Installs the native default callbacks; the Analytics*CB methods below return values from the
     * native side for analytics fields.
     */
    public static native void setupCallbacks(); // sets default callbacks
    public static native double AnalyticsUserIDCB();
    public static native double AnalyticsUserTypeCB();
    public static native double AnalyticsUserProgressCB();
    public static native double AnalyticsUserGroupCB();
    public static native boolean AnalyticsKinesisEnabled();
    public static native void googleNeedsStoragePermission(int requestCode);

    public static native void areConnectedToFacebook(String userId);
    public static native void failedToConnectToFacebook(String err, int errCode);
    public static native void getFriendsComplete(int FBFriends);
    public static native void facebookPostSucceeded();
    public static native void haveReceivedFacebookFriendScores(int score);

    public static native void NotificationCB(String alertBody);
    public static native void cacheRewardedVideoFailed(int errorCode);

    public static native void setExternalFilesDir(String p);
    public static native boolean LoadProfile();
    public static native long GetServerTimeMillseconds();
    public static native boolean HaveServerTimeForMatch();
    public static native void DeleteCloud();
    public static native void AdjustVerificationFailed();
    public static native void AdjustVerificationSucceeded();
    /**
     * Expansion download state: whether a download is needed, its progress and the resulting path.
     */
    public static native void setExpansionRequired(boolean bIsAmazon);
    public static native void setExpansionProgress(int progress);
    public static native void setExpansionPath(String p);
    public static native void NativeDialogButton(int _button);
    public static native void backButtonPressed();
    public static native void ShowDownloadMessageBox();
    public static native void setIsAmazon();
    public static native String GetPackageName();
    public static native int GetUserID();
    public static native void rewardUser(int coins,int zone,boolean vidOK, String vidName);
    public static native int getEnergySeconds();
    public static native String 	GetInstallSourceCampaign();
    public static native String 	GetInstallSourceTracker();
    public static native long 	GetInstallTimestamp();
    public static native void 	InstallSourceCB(String campaign, String tracker);

    public static native void 	NotificationAppLaunchedCB(String key,String alert,String payload);

    public static native void 	areConnectedToGoogle(boolean bAreConnected);
    public static native void 	haveLoadedGoogleSavedGame(boolean loaded, String date);
    public static native boolean	initializeVulkanEarly();

    /**
     * Safe-mode controls that reset saved data and set or clear the safe-mode state in native
     * code.
     */
    public static native void SafeModeResetProfile();
	public static native void SafeModeResetCustomData();
	public static native void SafeModeSetInSafeMode();
	public static native void SafeModeSetNotInSafeMode();
	public static native void SafeModeExitSafeMode();

	/**
	 * Hands a rendering surface to the native renderer; onVulkanSurfaceLost has to follow when
	 * that surface goes away, before a new one is acquired.
	 */
	public static native void onVulkanSurfaceAcquired( Surface surface );
	public static native void onVulkanSurfaceLost();

	public static native void setDeviceModel(String DeviceModel);
}
