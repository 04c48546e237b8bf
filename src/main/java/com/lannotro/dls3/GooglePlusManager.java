/*
 * Passes the two leaderboard ids (main first, weekly second), the cloud-save name and the icon
 * drawable to the shared Play Games setup.
 */
package com.lannotro.dls3;

import com.lannotro.ftt.FTTGooglePlusManager;
import com.lannotro.ftt.FTTMainActivity;

public class GooglePlusManager extends FTTGooglePlusManager
{
    @Override
    public void Init(FTTMainActivity activity)
    {
        String[] leaderboardIDs = { activity.getString(R.string.leaderboard_main), activity.getString(R.string.leaderboard_weekly) };
        Init(activity, leaderboardIDs, activity.getString(R.string.play_games_save_name), R.drawable.icon);
    }
}
