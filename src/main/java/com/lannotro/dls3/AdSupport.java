/*
 * Game-specific ad setup: sizes the inherited reward table and takes the rewarded placement and
 * the Unity Ads game id from string resources.
 */
package com.lannotro.dls3;

import android.content.Context;

import com.lannotro.ftt.FTTAdSupport;
import com.unity3d.ads.UnityAds;

public class AdSupport extends FTTAdSupport
{
    /**
     * Four reward zones, so zone indexes run from 0 to 3.
     */
    private static final int REWARD_ZONES = 4;

    public AdSupport(Context context)
    {
        // The engine sets each zone's amount through setRewardAmount.
        m_iRewards = new int[REWARD_ZONES];
        m_sFacebookPlacementID = context.getString(R.string.facebook_rewarded_placement_id);
    }

    @Override
    public void InitialiseUnityAds()
    {
        // Passes itself as the Unity Ads initialization listener; this constructor does not set
        // m_Act, so it must hold an activity by the time this runs.
        UnityAds.initialize(m_Act, m_Act.getString(R.string.unity_ads_game_id), this);
    }
}
