// Stand-in for Google Play Games (in Google Play services): entry points to the local game service.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games
{
	public static final Api API = new Api();
	public static final Scope SCOPE_GAMES = new Scope();
	public static final Players Players = new Players();
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Snapshots Snapshots = new Snapshots();
}
