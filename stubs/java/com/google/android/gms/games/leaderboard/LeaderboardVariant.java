// Stand-in for Google Play Games (in Google Play services): leaderboard time spans and collections.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardVariant
{
	int TIME_SPAN_ALL_TIME = 2;
	int COLLECTION_PUBLIC = 0;
	int COLLECTION_SOCIAL = 1;
}
