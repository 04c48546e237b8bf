// Stand-in for Google Play Games (in Google Play services): leaderboards holding the local
// player's best score per leaderboard, kept in the app's preferences.
package com.google.android.gms.games.leaderboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.List;

public class Leaderboards
{
	public static class LoadScoresResult extends Result
	{
		private final LeaderboardScoreBuffer mScores;

		LoadScoresResult(LeaderboardScoreBuffer scores)
		{
			super(GamesStatusCodes.STATUS_OK);
			mScores = scores;
		}

		public LeaderboardScoreBuffer getScores()
		{
			return mScores;
		}
	}

	private static SharedPreferences prefs(GoogleApiClient client)
	{
		return client.getContext().getSharedPreferences("gms", Context.MODE_PRIVATE);
	}

	public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score)
	{
		SharedPreferences prefs = prefs(client);
		// Keeps only higher scores; a real leaderboard can be set so that lower is better.
		if (score > prefs.getLong("lb:" + leaderboardId, Long.MIN_VALUE))
		{
			prefs.edit().putLong("lb:" + leaderboardId, score).apply();
		}
	}

	// The local player is the only holder, so every time span and collection holds the same score.
	public synchronized PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int collection, int maxResults, boolean forceReload)
	{
		SharedPreferences prefs = prefs(client);
		List<LeaderboardScore> scores = new ArrayList<>();
		if (prefs.contains("lb:" + leaderboardId))
		{
			// The rank is always "1" and the score is plain digits without the leaderboard's
			// formatting; maxResults and forceReload are ignored.
			scores.add(new LeaderboardScore("1", String.valueOf(prefs.getLong("lb:" + leaderboardId, 0)), Games.Players.getCurrentPlayer(client)));
		}
		return new PendingResult<>(new LoadScoresResult(new LeaderboardScoreBuffer(scores)));
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
	{
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client)
	{
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}
}
