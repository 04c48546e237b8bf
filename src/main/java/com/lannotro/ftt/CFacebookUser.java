/*
 * Plain data holder with public fields only; until set, strings are null and ints are zero.
 */
package com.lannotro.ftt;

// A Facebook friend or leaderboard score entry.
public class CFacebookUser
{
	public String sID;
	public String sName;
	public String sFirstName;
	public String sLastName;
	public String sPictureURL;
	public int iScore;
	public int iPosition;
}
