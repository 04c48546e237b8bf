// Stand-in for the Facebook SDK (a sign-in service): the signed-in user's profile.
package com.facebook;

public final class Profile
{
	private static volatile Profile sCurrent;

	private final String mId;
	private final String mFirstName;
	private final String mLastName;

	public Profile(String id, String firstName, String lastName)
	{
		mId = id;
		mFirstName = firstName;
		mLastName = lastName;
	}

	public static Profile getCurrentProfile()
	{
		return sCurrent;
	}

	public static void setCurrentProfile(Profile profile)
	{
		sCurrent = profile;
	}

	public String getId()
	{
		return mId;
	}

	/**
	 * Built from first and last name, so a null part reads "null"; the Facebook Profile returns
	 * the full name it holds.
	 */
	public String getName()
	{
		return mFirstName + " " + mLastName;
	}

	public String getFirstName()
	{
		return mFirstName;
	}

	public String getLastName()
	{
		return mLastName;
	}
}
