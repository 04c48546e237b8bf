/*
 * Public-field record with no behaviour; fields stay zero, null and false until set.
 */
package com.lannotro.ftt;

/**
 * One queued timed notification of FTTPushNotifications.
 */
public class NotificationData
{
	public int iSeconds;
	public String sMessage;
	public int iReward;
	public int iType;
	public boolean bOnlySendIfCallbackTrue;
}
