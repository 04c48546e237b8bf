// Stand-in for Google Play Games (in Google Play services): a list of leaderboard scores.
package com.google.android.gms.games.leaderboard;

import java.util.List;

public class LeaderboardScoreBuffer
{
	private List<LeaderboardScore> mScores;

	LeaderboardScoreBuffer(List<LeaderboardScore> scores)
	{
		mScores = scores;
	}

	public int getCount()
	{
		return mScores.size();
	}

	public LeaderboardScore get(int i)
	{
		return mScores.get(i);
	}

	// Drops the scores; the buffer reads as empty afterwards.
	public void release()
	{
		mScores = List.of();
	}
}
