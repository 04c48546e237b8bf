/*
 * Drives the timed-notification path through a started MainActivity and Robolectric's shadows of
 * AlarmManager and NotificationManager. Each test builds a fresh activity, takes the
 * FTTPushNotifications instance it exposes and reads the alarms that instance schedules.
 * Broadcasts are fired by hand, and their effects are read from the posted notifications and from
 * the engine calls EngineLog records. The queue tests rely on two behaviours: AddTimedNotification
 * returns a slot index or -1, and cancelling moves the surviving entries to the front.
 */
package com.lannotro.dls3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lannotro.ftt.FTTMainActivity;
import com.lannotro.ftt.FTTPushNotifications;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;

/** Timed notifications, from the queue to the alarm, the receiver and the launch. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
    private EngineLog log;
    private ActivityController<MainActivity> controller;
    private FTTPushNotifications push;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp()
    {
        // The static safe-mode flag is cleared before the activity is built, so setup runs the
        // normal start instead of the safe-mode path.
        FTTMainActivity.ms_bEnterSafeMode = false;
        // EngineLog is created before the activity so engine calls made during setup are captured
        // too.
        log = new EngineLog();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        push = (FTTPushNotifications) FTTMainActivity.GetPushNotifications();
        alarms = shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void alarmReachesTheReceiverAndItsNotificationLaunchesTheGame() throws Exception
    {
        // The first queued message takes slot 0. The arguments are a 60 s delay, the text, 5 and
        // type 3; the type reappears in the launch callback.
        assertEquals(0, push.AddTimedNotification(60, "Hello", 5, 3, false));
        long before = System.currentTimeMillis();
        // No alarm is set when the message is queued; the single alarm found below appears only
        // after the activity has paused and stopped.
        controller.pause().stop();

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The alarm should fire 60000 ms after queueing. before is read after the call, so a 2000
        // ms tolerance absorbs that gap.
        assertEquals(60000, scheduled.get(0).triggerAtTime - before, 2000);
        PendingIntent broadcast = scheduled.get(0).operation;

        // Sending the alarm's PendingIntent and idling the main looper delivers the broadcast to
        // the receiver the way the alarm would.
        broadcast.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Hello", shadowOf(posted.get(0)).getContentText().toString());
        // With the game stopped, the receiver posts a system notification and does not call into
        // the engine.
        assertTrue(log.calls("NotificationCB").isEmpty());
        Intent launch = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // Starting a new MainActivity with the notification's saved content intent reports the
        // launch to the engine with slot 0, the text and type 3.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertEquals(Arrays.asList("NotificationAppLaunchedCB(0, Hello, 3)"), log.calls("NotificationAppLaunchedCB"));

        // The same broadcast now arrives while a game activity is running, so the engine gets
        // NotificationCB directly and the posted count stays at one.
        broadcast.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("NotificationCB(Hello)"), log.calls("NotificationCB"));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void queueHoldsFiftyNonEmptyMessages()
    {
        // An empty message is refused with -1 and takes no slot, so the loop below still starts at
        // index 0.
        assertEquals(-1, push.AddTimedNotification(10, "", 0, 1, false));
        for (int i = 0; i < 50; i++)
            assertEquals(i, push.AddTimedNotification(10, "m", 0, 1, false));
        // Slots 0 to 49 fill the queue, so a 51st message is refused.
        assertEquals(-1, push.AddTimedNotification(10, "late", 0, 1, false));
    }

    @Test
    public void cancelAllUnschedulesEveryAlarmAndDropsTypesSixAndSeven()
    {
        int[] types = { 6, 1, 7, 2 };
        for (int i = 0; i < types.length; i++)
            push.AddTimedNotification(10 * (i + 1), "m", 0, types[i], false);
        push.SendAllTimedNotifications();
        assertEquals(4, alarms.getScheduledAlarms().size());

        // Cancelling removes all four alarms but keeps types 1 and 2 queued, shifted down. The 20
        // s entry moves from slot 1 to 0, the 40 s entry from slot 3 to 1, and slot 2 reads 0.
        push.CancelAllTimedNotifications(0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(20, push.GetNotificationTime(0));
        assertEquals(40, push.GetNotificationTime(1));
        assertEquals(0, push.GetNotificationTime(2));
    }
}
