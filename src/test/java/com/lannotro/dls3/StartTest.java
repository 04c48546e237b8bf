/*
 * Runs MainActivity through create, start, resume, pause, stop and destroy, and prints every
 * engine call EngineLog captured. It then checks that the listed calls appear in that order.
 */
package com.lannotro.dls3;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The start: MainActivity through its whole lifecycle, printing what the engine was told.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startRunsTheEngineThroughTheLifecycle()
    {
        EngineLog log = new EngineLog();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().stop().destroy();

        List<String> lines = log.lines();
        for (String line : lines)
            System.out.println("engine: " + line);
        String[] expected = { "onCreate(", "SetScreenSize(", "setExternalFilesDir(", "onStart(", "appResumed(", "appPaused(", "appDestroyed(" };
        // at holds the index of the previous match, and each call is searched for only after it.
        // The expected names must therefore form an ordered subsequence, with other calls allowed
        // between them.
        int at = -1;
        for (String call : expected)
        {
            int found = -1;
            for (int i = at + 1; i < lines.size() && found < 0; i++)
                if (lines.get(i).startsWith(call))
                    found = i;
            // An unmatched prefix leaves found at -1, which is never greater than at, so both a
            // missing call and one out of order fail here.
            assertTrue("engine was not told " + call + " in order", found > at);
            at = found;
        }
    }
}
