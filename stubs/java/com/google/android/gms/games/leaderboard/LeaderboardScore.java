// Stand-in for Google Play Games (in Google Play services): one score on a leaderboard.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore
{
	private final String mRank;
	private final String mScore;
	private final Player mHolder;

	LeaderboardScore(String rank, String score, Player holder)
	{
		mRank = rank;
		mScore = score;
		mHolder = holder;
	}

	public String getDisplayRank()
	{
		return mRank;
	}

	public String getDisplayScore()
	{
		return mScore;
	}

	public String getScoreHolderDisplayName()
	{
		return mHolder.getDisplayName();
	}

	public Player getScoreHolder()
	{
		return mHolder;
	}
}
