// Stand-in for Google Play Games (in Google Play services): achievements, unlocked ids kept in the
// app's preferences.
package com.google.android.gms.games.achievement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashSet;
import java.util.Set;

public class Achievements
{
	public synchronized void unlock(GoogleApiClient client, String id)
	{
		SharedPreferences prefs = client.getContext().getSharedPreferences("gms", Context.MODE_PRIVATE);
		Set<String> ids = new HashSet<>(prefs.getStringSet("achievements", new HashSet<>()));
		ids.add(id);
		prefs.edit().putStringSet("achievements", ids).apply();
	}

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}
}
