/*
 * Stores and reads string settings in one private SharedPreferences file, named by PREFS_NAME,
 * through the activity given to SetActivity. SetActivity must run first, because every call opens
 * the preferences through that activity.
 */
package com.lannotro.ftt;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class FTTKCStorage
{
    static Activity 	activity;
    private static String PREFS_NAME = "MySettings";


    public FTTKCStorage()
    {
    }
    public static void SetActivity(Activity act)
    {
        activity = act;
    }
    /**
     * Changes the file used by all later calls; values already saved under the old name stay in
     * that file.
     */
    public static void SetSettingName(String sName)
    {
        PREFS_NAME = sName;
    }

    public static void SaveSetting(String name, String data)
    {

        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, data);
        // commit writes synchronously and blocks until the write finishes, so the value is on disk
        // when this returns.
        editor.commit(); // Very important
    }

    /**
     * A missing key returns an empty string, just like a stored empty value; SettingExisits tells
     * the two apart.
     */
    public static String LoadSetting(String name)
    {

        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String strResult = "";

        strResult = settings.getString(name, "");

        return strResult;
    }

    public static boolean SettingExisits(String name)
    {
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return settings.contains(name);
    }
}
