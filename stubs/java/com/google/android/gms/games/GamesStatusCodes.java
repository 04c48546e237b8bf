// Stand-in for Google Play Games (in Google Play services): status codes of game calls.
package com.google.android.gms.games;

public final class GamesStatusCodes
{
	public static final int STATUS_OK = 0;
	public static final int STATUS_SNAPSHOT_CONFLICT = 4004;
}
