/*
 * Keeps graphics settings (frame rate, quality, rendering API) in static maps: a user variant and
 * an auto variant per option, plus an availability flag per option value. Initialize stores the
 * context and loads the user variants from a private file. Other code must fill the auto variants
 * and availability flags; VerifySetup reports whether that has happened. ApplySettings stores and
 * saves changed user values, then restarts the process when the effective quality or API changes.
 */
package com.lannotro.ftt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

public class FTTGraphicsOptions {

    protected static final String LOG_TAG = "FTTGraphicsOptions";
    /**
     * Needed by the file and reboot methods, so Initialize must be called before SaveFile,
     * LoadFile, DeleteFile or RebootGame.
     */
    static Context mContext;
    static final String mFilename = "GraphicsOptions.bin";

    public static void Initialize(Context context) {
        mContext = context;
        LoadFile();
    }

    /**
     * Option type indices, used as the low bits of both map keys.
     */
    public static final int GRAPHICS_OPTION_FPS = 0;
    public static final int GRAPHICS_OPTION_QUALITY = 1;
    public static final int GRAPHICS_OPTION_API = 2;
    public static final int GRAPHICS_OPTION_COUNT = 3;

    /**
     * The user variant holds the player's choice; the auto variant holds the value that AUTO
     * resolves to.
     */
    public static final int VARIANT_USER = 0;
    public static final int VARIANT_AUTO = 1;
    public static final int VARIANT_COUNT = 2;

    /**
     * In every group, 0 means AUTO, which GetGraphicsOption also returns for a missing entry.
     */
    public static final int FPS_SETTING_AUTO = 0;
    public static final int FPS_SETTING_30FPS = 1;
    public static final int FPS_SETTING_60FPS = 2;
    public static final int NUM_FPS_SETTING = 3;

    public static final int QUALITY_SETTING_AUTO = 0;
    public static final int QUALITY_SETTING_FAST = 1;
    public static final int QUALITY_SETTING_BALANCED = 2;
    public static final int QUALITY_SETTING_HIGH = 3;
    public static final int QUALITY_SETTING_VHIGH = 4;
    public static final int NUM_QUALITY_SETTING = 5;

    public static final int API_SETTING_AUTO = 0;
    public static final int API_SETTING_GLES2 = 1;
    public static final int API_SETTING_GLES3 = 2;
    public static final int API_SETTING_VULKAN = 3;
    public static final int NUM_API_SETTING = 4;

    /**
     * Keys come from MakeSettingKey and MakeAvailabilityKey. The two maps are separate, so equal
     * keys in both never clash.
     */
    static HashMap<Integer, Integer> settingHashmap = new HashMap<Integer, Integer>();
    static HashMap<Integer, Boolean> availabilityHashmap = new HashMap<Integer, Boolean>();

    /**
     * Needs all 3x2 = 6 setting entries and 3+5+4 = 12 availability entries. It returns false at
     * the first one missing.
     */
    public static boolean VerifySetup() {
        for (int settingType = 0; settingType < GRAPHICS_OPTION_COUNT; settingType++) {
            for (int variantType = 0; variantType < VARIANT_COUNT; variantType++) {
                int key = MakeSettingKey(settingType, variantType);
                Integer res = settingHashmap.get(key);
                if (res == null) {
                    return false;
                }
            }
        }

        // Ordered to match the option type indices 0, 1 and 2.
        int[] availOptionArray = new int[] {NUM_FPS_SETTING, NUM_QUALITY_SETTING, NUM_API_SETTING};
        for (int optionType = 0; optionType < GRAPHICS_OPTION_COUNT; optionType++) {
            int numOptions = availOptionArray[optionType];
            for (int optionID = 0; optionID < numOptions; optionID++) {
                int key = MakeAvailabilityKey(optionType, optionID);
                Boolean res = availabilityHashmap.get(key);
                if (res == null) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * AUTO on either side is resolved before comparing. Example: stored quality AUTO with auto
     * variant 3, new quality HIGH (3); both resolve to 3, so no reboot. The FPS argument is not
     * read, so an FPS-only change never reboots.
     */
    public static boolean SettingsNeedReboot(int FPSSettings, int qualitySetting, int APISetting) {
        int prevQualitySetting = GetGraphicsOption(GRAPHICS_OPTION_QUALITY, VARIANT_USER);
        int prevAPISetting = GetGraphicsOption(GRAPHICS_OPTION_API, VARIANT_USER);

        // A value of zero means "auto", so compare against the auto variant instead
        int testQualityValue = qualitySetting;
        int testAPIValue = APISetting;
        if (testQualityValue == QUALITY_SETTING_AUTO)
            testQualityValue = GetGraphicsOption(GRAPHICS_OPTION_QUALITY, VARIANT_AUTO);
        if (testAPIValue == API_SETTING_AUTO)
            testAPIValue = GetGraphicsOption(GRAPHICS_OPTION_API, VARIANT_AUTO);
        if (prevQualitySetting == QUALITY_SETTING_AUTO)
            prevQualitySetting = GetGraphicsOption(GRAPHICS_OPTION_QUALITY, VARIANT_AUTO);
        if (prevAPISetting == API_SETTING_AUTO)
            prevAPISetting = GetGraphicsOption(GRAPHICS_OPTION_API, VARIANT_AUTO);

        return (testQualityValue != prevQualitySetting || testAPIValue != prevAPISetting);
    }

    public static void ApplySettings(int FPSSettings, int qualitySetting, int APISetting) {
        // Must be computed before the user values are overwritten below, since it compares against
        // what is stored.
        boolean needReboot = SettingsNeedReboot(FPSSettings, qualitySetting, APISetting);

        int prevFPSSetting = GetGraphicsOption(GRAPHICS_OPTION_FPS, VARIANT_USER);
        int prevQualitySetting = GetGraphicsOption(GRAPHICS_OPTION_QUALITY, VARIANT_USER);
        int prevAPISetting = GetGraphicsOption(GRAPHICS_OPTION_API, VARIANT_USER);

        // Compares raw values, so changing AUTO to the value it already resolves to is still
        // saved, even though no reboot follows.
        if (FPSSettings != prevFPSSetting || qualitySetting != prevQualitySetting || APISetting != prevAPISetting) {
            SetGraphicsOption(GRAPHICS_OPTION_FPS, VARIANT_USER, FPSSettings);
            SetGraphicsOption(GRAPHICS_OPTION_QUALITY, VARIANT_USER, qualitySetting);
            SetGraphicsOption(GRAPHICS_OPTION_API, VARIANT_USER, APISetting);
            SaveFile();
        }

        if (needReboot) {
            // SaveFile has already run by this point, which matters because RebootGame ends the
            // process.
            RebootGame();
        }
    }

    /**
     * Written as the file's first int; LoadFile ignores the body when it differs.
     */
    static final int FILE_VERSION = 0;

    public static void SaveFile() {
        int fpsSettings = GetGraphicsOption(GRAPHICS_OPTION_FPS, VARIANT_USER);
        int qualitySettings = GetGraphicsOption(GRAPHICS_OPTION_QUALITY, VARIANT_USER);
        int APISettings = GetGraphicsOption(GRAPHICS_OPTION_API, VARIANT_USER);

        // Writes four big-endian ints (16 bytes): version, then the fps, quality and API user
        // values. Failures are only printed, and the in-memory values stay as set.
        try (FileOutputStream outStream = mContext.openFileOutput(mFilename, Context.MODE_PRIVATE)) {
            if (outStream != null) {
                DataOutputStream out = new DataOutputStream(outStream);

                out.writeInt(FILE_VERSION);
                out.writeInt(fpsSettings);
                out.writeInt(qualitySettings);
                out.writeInt(APISettings);

                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void LoadFile() {
        // These AUTO defaults remain when the file is missing, unreadable or of another version.
        int fpsSettings = FPS_SETTING_AUTO;
        int qualitySettings = QUALITY_SETTING_AUTO;
        int APISettings = API_SETTING_AUTO;

        // With no file yet, openFileInput throws FileNotFoundException, which the catch below
        // absorbs.
        try (FileInputStream fileStream = mContext.openFileInput(mFilename)) {
            if (fileStream != null) {
                DataInputStream in = new DataInputStream(fileStream);

                int version = in.readInt();
                if (version == FILE_VERSION) {
                    // Values are clamped into 0..NUM_*_SETTING - 1.
                    fpsSettings = Math.max(0, Math.min(in.readInt(), NUM_FPS_SETTING - 1));
                    // For example, a stored 9 becomes 4 (VHIGH) and a stored -1 becomes 0 (AUTO).
                    qualitySettings = Math.max(0, Math.min(in.readInt(), NUM_QUALITY_SETTING - 1));
                    APISettings = Math.max(0, Math.min(in.readInt(), NUM_API_SETTING - 1));
                }

                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even after a failure, so user variants always exist after loading. If a read fails
        // midway, values already read are kept and the rest stay AUTO.
        SetGraphicsOption(GRAPHICS_OPTION_FPS, VARIANT_USER, fpsSettings);
        SetGraphicsOption(GRAPHICS_OPTION_QUALITY, VARIANT_USER, qualitySettings);
        SetGraphicsOption(GRAPHICS_OPTION_API, VARIANT_USER, APISettings);
    }

    /**
     * Only the user variants are reset; auto variants and availability flags are kept.
     */
    public static void DeleteFile() {
        mContext.deleteFile(mFilename);

        // Reset options to auto
        SetGraphicsOption(GRAPHICS_OPTION_FPS, VARIANT_USER, FPS_SETTING_AUTO);
        SetGraphicsOption(GRAPHICS_OPTION_QUALITY, VARIANT_USER, QUALITY_SETTING_AUTO);
        SetGraphicsOption(GRAPHICS_OPTION_API, VARIANT_USER, API_SETTING_AUTO);

    }

    public static void RebootGame() {
        Log.d(LOG_TAG, "RebootGame()");
        try {
            if (mContext != null) {
                PackageManager packageManager = mContext.getPackageManager();
                if (packageManager != null) {
                    // Relaunch works by scheduling the launcher intent about 300 ms ahead through
                    // an alarm and then killing the process. Each missing piece or exception is
                    // only logged, and the game keeps running.
                    Intent startIntent = packageManager.getLaunchIntentForPackage(mContext.getPackageName());
                    if (startIntent != null) {
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int pendingIntentId = 123456;
                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
                        // request code, so repeated calls schedule a single relaunch.
                        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, pendingIntentId, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 300, pendingIntent);
                        // Ends the process at once; nothing after this call in any caller runs.
                        System.exit(0);
                    } else {
                        Log.d(LOG_TAG, "Was not able to restart application, mStartActivity null");
                    }
                } else {
                    Log.d(LOG_TAG, "Was not able to restart application, PM null");
                }
            } else {
                Log.d(LOG_TAG, "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            Log.d(LOG_TAG, "Was not able to restart application. Exception");
        }
    }

    public static void SetGraphicsOption(int optionType, int variantType, int optionValue) {
        int key = MakeSettingKey(optionType, variantType);
        settingHashmap.put(key, optionValue);
    }

    public static int GetGraphicsOption(int optionType, int variantType) {
        int key = MakeSettingKey(optionType, variantType);
        Integer res = settingHashmap.get(key);
        if (res == null) {
            // Returns 0, which is AUTO in every group, when the pair was never set.
            return 0;
        } //IF SOMETHING FAILED, RETURN AUTO SETTING!
        return res;
    }

    public static void SetOptionAvailability(int optionType, int optionID, boolean isAvailable) {
        int key = MakeAvailabilityKey(optionType, optionID);
        availabilityHashmap.put(key, isAvailable);
    }

    public static boolean GetOptionAvailability(int optionType, int optionID) {
        int key = MakeAvailabilityKey(optionType, optionID);
        // The pair must have been set first: unboxing a missing entry throws. VerifySetup can
        // confirm all are present.
        return availabilityHashmap.get(key);
    }

    private static int MakeAvailabilityKey(int optionType, int option) {
        // Example: API (2) with option 3 gives 2 | (3 << 16) = 196610. Keys stay distinct while
        // optionType is below 65536.
        return optionType | (option << 16);
    }

    private static int MakeSettingKey(int optionType, int variantType) {
        // Example: the quality auto variant gives 1 | (1 << 16) = 65537.
        return optionType | (variantType << 16);
    }

}
