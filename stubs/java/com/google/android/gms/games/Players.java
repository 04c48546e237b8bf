// Stand-in for Google Play Games (in Google Play services): the signed-in local player, whose id
// is made once per install and kept in the app's preferences.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Random;

public class Players
{
	public synchronized Player getCurrentPlayer(GoogleApiClient client)
	{
		if (!client.isConnected())
		{
			return null;
		}
		SharedPreferences prefs = client.getContext().getSharedPreferences("gms", Context.MODE_PRIVATE);
		String id = prefs.getString("player", null);
		if (id == null)
		{
			// A random local id; the real one comes from the player's account.
			id = String.format("g%019d", new Random().nextLong() & Long.MAX_VALUE);
			prefs.edit().putString("player", id).apply();
		}
		return new Player(id, "Player " + id.substring(id.length() - 4));
	}
}
