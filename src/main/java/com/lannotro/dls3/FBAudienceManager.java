/*
 * Creates the Facebook interstitial from a string-resource placement id and attaches the listener
 * that the base class keeps.
 */
package com.lannotro.dls3;

import com.facebook.ads.InterstitialAd;
import com.lannotro.ftt.FTTFBAudienceManager;

public class FBAudienceManager extends FTTFBAudienceManager
{
    @Override
    protected void InitialiseInterstitialAd()
    {
        m_interstitialAd = new InterstitialAd(mActivity, mActivity.getString(R.string.facebook_interstitial_placement_id));
        m_interstitialAd.setAdListener(m_interstitialAdListener);
    }
}
