/*
 * Gives the Facebook manager this app's key hash, computed from the package's signing certificate,
 * and adds no setup of its own.
 */
package com.lannotro.dls3;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.lannotro.ftt.FTTFacebookManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FacebookManager extends FTTFacebookManager
{
    /**
     * The base64 SHA-1 of the app's signing certificate, empty when the package has none.
     */
    @Override
    public String GetKeyHash()
    {
        try
        {
            // GET_SIGNATURES returns the certificates the package was signed with; only the first
            // is hashed.
            PackageInfo info = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(info.signatures[0].toByteArray());
                // NO_WRAP keeps the result on one line; a 20-byte SHA-1 digest gives 28 characters
                // including padding.
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        }
        catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e)
        {
            // Either exception falls through to the final return.
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void Setup()
    {
    }
}
