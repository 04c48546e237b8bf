/*
 * Schedules local notifications as RTC wakeup alarms that broadcast to a receiver class supplied
 * at initialisation, and reports or opens the app's notification permission settings. Callers
 * queue entries with AddTimedNotification, whose returned list index later serves as both the
 * PendingIntent request code and the id extra when SendAllTimedNotifications schedules them.
 * Cancelling rebuilds a matching PendingIntent from the same receiver class and index, since alarm
 * matching ignores extras. The list is guarded by synchronizing on itself in the add, reset and
 * cancel paths, and subclasses finish setup in Setup, which Initialise calls last.
 */
package com.lannotro.ftt;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ListIterator;

public abstract class FTTPushNotifications
{
	
	protected FTTMainActivity mActivity;
	
	protected String m_sDevicePushToken = null;
	protected Class<?> m_ExternalReceiverClass = null;
	private static final int miMaxNotifications = 50;
	protected ArrayList<NotificationData> m_Notifications;

	public void Initialise( FTTMainActivity activity, Class<?> externalReceiverClass )
	{
		mActivity = activity;
		m_ExternalReceiverClass = externalReceiverClass;
		m_Notifications = new ArrayList<NotificationData>();
		// Must follow the list's creation because the cancel path locks on m_Notifications; it
		// clears any alarms under ids 0 to 49.
		CancelAllTimedNotifications( miMaxNotifications ); // make sure all notifications are cleared on app launch, too.
		
		Setup();
	}
	
	public void Reset( )
	{
		synchronized (m_Notifications)
		{
			// Only empties the queue; alarms already scheduled stay set.
			m_Notifications.clear();
		}
	}
	
	public abstract void Setup();
	
	public int AddTimedNotification( int iSeconds, String sMessage, int iReward, int iType, boolean bOnlySendIfCallbackTrue )
	{
		synchronized (m_Notifications)
		{
			// Refuses once 50 entries are queued or when the message is empty, returning -1;
			// sMessage must not be null. The index returned becomes the alarm id, so the third
			// accepted entry is scheduled as id 2.
			if ( m_Notifications.size() < miMaxNotifications && sMessage.length() > 0 )
			{
				NotificationData newNotification = new NotificationData();
				newNotification.iSeconds = iSeconds;
				newNotification.sMessage = sMessage;
				newNotification.iReward = iReward;
				newNotification.iType = iType;
				newNotification.bOnlySendIfCallbackTrue = bOnlySendIfCallbackTrue;
				m_Notifications.add( newNotification );
				return m_Notifications.size()-1;
			}
		}
	
		return -1;
	}
	
	public void SendAllTimedNotifications()
	{
		if(m_Notifications != null)
		{
			for ( int i = 0; i < m_Notifications.size(); ++i )
			{
				NotificationData notification = m_Notifications.get( i );
			
				// The list index doubles as the alarm id, so entry i replaces any alarm already
				// set under i; iReward is not sent with the alarm.
				SendTimedNotification( notification.sMessage, notification.iSeconds, i, notification.iType, notification.bOnlySendIfCallbackTrue );
			}
		}
	}
	
	
	public void SendTimedNotification(String sMessage, int iSeconds, int id, int type, boolean bOnlySendIfCallbackTrue) 
	{
		try
		{
			Log.d("Notification", "SendTimedNotification: " + id + " in " + iSeconds + " seconds." );
	
			
			AlarmManager am = (AlarmManager) mActivity.getSystemService( Context.ALARM_SERVICE );
			
			Intent intent = new Intent(  mActivity, m_ExternalReceiverClass );
			intent.putExtra( "default", sMessage );
			
            intent.putExtra( "id", id );
            intent.putExtra( "type", type );
            intent.putExtra( "fromNotification", true );
			
			// FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code and
			// replaces its extras with these.
			PendingIntent broadcast = PendingIntent.getBroadcast( mActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT );
			
			Calendar cal = Calendar.getInstance();
			// The long multiplier keeps large delays from overflowing int: 3,000,000 seconds is
			// 3,000,000,000 ms, above the int maximum of 2,147,483,647.
			cal.setTimeInMillis(System.currentTimeMillis() + iSeconds * 1000L );
	
			am.set(  AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast );
		}
		catch ( Exception e )
		{
			// Any failure is only logged; the caller gets no signal.
			Log.d("Notification", "Failed to send Notification: " + e.getMessage() );
		}
		

	}


	public void CancelTimedNotification( int id ) 
    {
    	AlarmManager am = (AlarmManager) mActivity.getSystemService( Context.ALARM_SERVICE );
    	
		// No extras are needed because PendingIntent matching ignores them; the receiver class and
		// request code match what SendTimedNotification used.
		Intent intent = new Intent(  mActivity, m_ExternalReceiverClass );

    	PendingIntent broadcast = PendingIntent.getBroadcast( mActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT );
    	
		am.cancel( broadcast );
		
	}
	
	public int GetNotificationReward( int i )
	{
		// Indices past the end yield 0 rather than throwing.
		if ( i < m_Notifications.size() )
		{
			return m_Notifications.get( i ).iReward;
		}
		else
		{
			return 0;
		}
	}
	
	public int GetNotificationTime( int i )
	{
		if ( i < m_Notifications.size() )
		{
			return m_Notifications.get( i ).iSeconds;
		}
		else
		{
			return 0;
		}
	}
	
	public void CancelAllTimedNotifications( int iCount )
    {
        // This first pass cancels ids 0 to iCount-1 whether or not they are queued.
        for( int i = 0; i < iCount; i++)
        {
        	CancelTimedNotification( i );
        }
        
		synchronized (m_Notifications)
		{
	        ListIterator<NotificationData> iterator = m_Notifications.listIterator();
	        
	        int i = 0;
			while ( iterator.hasNext() )
			{
			    NotificationData notification = iterator.next();
			    // i counts original positions and advances past removed entries, so with types [1,
			    // 6, 2] ids 0, 1 and 2 are cancelled and the list becomes [1, 2], the type-2 entry
			    // moving to index 1.
			    CancelTimedNotification( i++ );
			     
			    if ( notification.iType == 6 || notification.iType == 7 )
			    {
			    	iterator.remove();
			    }
			}
		}
	}
	
	private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
	private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

	public boolean HavePermissions()
	{
		Context context = mActivity.getApplicationContext();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// From API 24 the platform answers directly; below that the post-notification app op is
		// checked through reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) 
		{
			return notificationManager.areNotificationsEnabled();
		}
		else
		{
			// older versions: query the post-notification app op via reflection
			AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			ApplicationInfo appInfo = context.getApplicationInfo();

			String pkg = context.getApplicationContext().getPackageName();
			int uid = appInfo.uid;
			
			Class appOpsClazz   = null;
			int value = 0;
			try
			{
				appOpsClazz = Class.forName(AppOpsManager.class.getName());

				Method checkOpNoThrowMethod   = appOpsClazz.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
				Field opPostNotificationValue = appOpsClazz.getDeclaredField(OP_POST_NOTIFICATION);

				// The field is static, so the object passed to get is ignored.
				int postNotificationValue = (int) opPostNotificationValue.get(Integer.class);
				value = (int) (checkOpNoThrowMethod.invoke(appOps, postNotificationValue, uid, pkg));
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
				// Every reflection failure is reported as permission granted.
				return true;
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
				return true;
			}
			catch (NoSuchFieldException e)
			{
				e.printStackTrace();
				return true;
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
				return true;
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
				return true;
			}

			// Only MODE_ALLOWED counts as permitted; any other mode returns false.
			return (value==AppOpsManager.MODE_ALLOWED)? true : false;
		}
	}
	
	public void OpenSettings()
	{
		Context context = mActivity.getApplicationContext();
		
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Above API 25 the package goes in EXTRA_APP_PACKAGE; API 21 to 25 use the app_package and
		// app_uid extras; older versions open the app details page for this package.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) 
		{
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra("app_package", context.getPackageName());
			intent.putExtra("app_uid", context.getApplicationInfo().uid);
		} 
		else 
		{
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + context.getPackageName()));
		}

		mActivity.startActivity(intent);
	}
		
}
