// Stand-in for the Facebook SDK (a sign-in service): the signed-in user's token, valid for 60 days.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class AccessToken
{
	private static volatile AccessToken sCurrent;

	/**
	 * A random token that no server issued or knows.
	 */
	private final String mToken = UUID.randomUUID().toString().replace("-", "");
	private final long mExpires = System.currentTimeMillis() + 60L * 24 * 60 * 60 * 1000;
	private final Set<String> mPermissions;

	public AccessToken(Collection<String> permissions)
	{
		mPermissions = Collections.unmodifiableSet(new HashSet<>(permissions));
	}

	public static AccessToken getCurrentAccessToken()
	{
		return sCurrent;
	}

	public static void setCurrentAccessToken(AccessToken token)
	{
		sCurrent = token;
	}

	public String getToken()
	{
		return mToken;
	}

	public Set<String> getPermissions()
	{
		return mPermissions;
	}

	public boolean isExpired()
	{
		return System.currentTimeMillis() >= mExpires;
	}
}
