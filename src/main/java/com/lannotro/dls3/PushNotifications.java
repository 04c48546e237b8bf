/*
 * Hooks the shared timed-notification support into the app with no extra setup; MainActivity
 * supplies the receiver class.
 */
package com.lannotro.dls3;

import com.lannotro.ftt.FTTPushNotifications;

public class PushNotifications extends FTTPushNotifications
{
    @Override
    public void Setup()
    {
        // Timed notifications need no more than FTTPushNotifications sets up; NotificationReceiver
        // posts them.
    }
}
