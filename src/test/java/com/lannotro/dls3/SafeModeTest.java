/*
 * Checks the boot counter kept in the BootAttempts file and the SafeModeActivity it leads to.
 * FTTBootManager reads the stored count and writes it back one higher. From that count it decides
 * whether Vulkan is avoided and whether safe mode starts, and opening SafeModeActivity writes 0
 * back. The activity shows its action buttons as children of its root layout. Each button asks for
 * confirmation, only Confirm acts, and the outcome appears in a result text view. The static
 * ms_bEnterSafeMode flag is shared with every other test, so it is reset after each one.
 */
package com.lannotro.dls3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannotro.ftt.FTTBootManager;
import com.lannotro.ftt.FTTGraphicsOptions;
import com.lannotro.ftt.FTTMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipFile;

/** Boot counting, the way into safe mode and its seven actions. */
@RunWith(RobolectricTestRunner.class)
public class SafeModeTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final File boot = new File(app.getFilesDir(), "BootAttempts");

    @After
    public void leaveSafeMode()
    {
        FTTMainActivity.ms_bEnterSafeMode = false;
    }

    private static File put(File dir, String name) throws Exception
    {
        // Each file's contents are its own name, which the zip check in the share test reads back.
        return Files.write(new File(dir, name).toPath(), name.getBytes()).toFile();
    }

    private String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void fourthBootOpensSafeMode() throws Exception
    {
        new EngineLog();
        FTTMainActivity.ms_bEnterSafeMode = false;
        // A stored 3 makes this start the fourth, so MainActivity hands over to SafeModeActivity
        // at once.
        Files.write(boot.toPath(), "3".getBytes());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SafeModeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootCountingStoresOneMoreAndTripsAtThreeAndFour() throws Exception
    {
        FTTBootManager.SetContext(app);
        // stored, stored after, Vulkan prevented, safe mode
        String[][] cases = { { null, "0", "false", "false" }, { "2", "3", "true", "false" },
                { "3", "4", "true", "true" }, { "x", "1", "false", "false" } };
        // Worked rows: with no file, 0 is stored. A stored 2 becomes 3 and already prevents
        // Vulkan. A stored 3 becomes 4 and also enters safe mode. An unreadable x stores 1.
        for (String[] c : cases)
        {
            boot.delete();
            if (c[0] != null)
                Files.write(boot.toPath(), c[0].getBytes());
            // ShouldEnterSafeMode runs first because it is the call that rewrites the file; the
            // file and PreventVulkan are checked after that update.
            String safe = "" + FTTBootManager.ShouldEnterSafeMode();
            assertEquals(c[1], read(boot));
            assertEquals(c[2], "" + FTTBootManager.PreventVulkan());
            assertEquals(c[3], safe);
        }
    }

    private SafeModeActivity open() throws Exception
    {
        // The boot manager and graphics options get the application context before
        // SafeModeActivity runs; opening the activity resets the stored count to 0.
        FTTBootManager.SetContext(app);
        FTTGraphicsOptions.Initialize(app);
        SafeModeActivity a = Robolectric.buildActivity(SafeModeActivity.class).setup().get();
        assertEquals("0", read(boot));
        return a;
    }

    /**
     * Buttons are the direct children of the first view under the content frame. Index i presses
     * the i-th action, or, in the confirmation layout, 1 for Confirm and 2 for Cancel.
     */
    private static void click(Activity a, int i)
    {
        ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i).performClick();
    }

    /** Presses action button i, checks the question is asked, answers it and returns the result text. */
    private static String press(Activity a, int i, boolean confirm)
    {
        click(a, i);
        // Right after the press only the question is shown, with no result view yet.
        assertNotNull(a.findViewById(R.id.confirmText));
        assertNull(a.findViewById(R.id.textResult));
        click(a, confirm ? 1 : 2);
        // Idling lets work posted by the answer finish before the result is read; after Cancel the
        // result text is empty.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) a.findViewById(R.id.textResult)).getText().toString();
    }

    @Test
    public void sendProfileSharesTheZippedSaveOncePermitted() throws Exception
    {
        // FileProvider keeps its path strategies in a static cache; it is cleared so the provider
        // builds them afresh from this activity.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        SafeModeActivity a = open();
        File dir = a.getExternalFilesDir(null);
        put(dir, "profile.dat");
        // Cancelling action 0 leaves an empty result and starts no activity.
        assertEquals("", press(a, 0, false));
        assertNull(shadowOf(a).getNextStartedActivity());
        press(a, 0, true); // without storage permission Confirm only asks for it
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 2 with grant result 0, PERMISSION_GRANTED, resumes the share. It starts a
        // chooser wrapping an intent whose stream URI comes from the license file provider.
        a.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lannotro.dls3.licensefileprovider", uri.getAuthority());
        // The profile is zipped to Attachments/profile_data.dat under the external files
        // directory, with an entry named after the original file.
        try (ZipFile zip = new ZipFile(new File(dir, "Attachments/profile_data.dat")))
        {
            assertEquals("profile.dat", new String(zip.getInputStream(zip.getEntry("profile.dat")).readAllBytes()));
        }
    }

    @Test
    public void otherActionsAskThenActOnlyOnConfirm() throws Exception
    {
        EngineLog log = new EngineLog();
        SafeModeActivity a = open();
        File dir = a.getExternalFilesDir(null);
        File match = put(dir, "currentmatch.dat"), replay = put(dir, "a.rep"), profile = put(dir, "profile.dat");
        // Option (1, 0) is set to 3 and saved, so action 5 has a file to delete and a value to
        // reset.
        FTTGraphicsOptions.SetGraphicsOption(1, 0, 3);
        FTTGraphicsOptions.SaveFile();
        File options = app.getFileStreamPath("GraphicsOptions.bin");
        // The flag is set so the exit action can be seen clearing it.
        FTTMainActivity.ms_bEnterSafeMode = true;
        // Cancelling actions 1 to 6 must change nothing; the only safe-mode engine call so far is
        // the one made when the activity opened.
        for (int i = 1; i < 7; i++)
            assertEquals("", press(a, i, false));
        assertTrue(match.exists() && replay.exists() && options.exists() && FTTMainActivity.ms_bEnterSafeMode && !a.isFinishing());
        assertEquals("[SafeModeSetInSafeMode()]", log.lines().stream().filter(l -> l.startsWith("SafeMode")).toList().toString());

        // Action 1 deletes only currentmatch.dat; action 2 then deletes the replay.
        press(a, 1, true);
        assertFalse(match.exists());
        assertTrue(replay.exists());
        press(a, 2, true);
        assertFalse(replay.exists());
        // Action 3 only tells the engine to reset custom data.
        press(a, 3, true);
        assertEquals(1, log.calls("SafeModeResetCustomData").size());
        // The match and replay are recreated to show that action 4 deletes them itself while
        // keeping profile.dat.
        match = put(dir, "currentmatch.dat");
        replay = put(dir, "a.rep");
        assertTrue(log.calls("SafeModeResetProfile").isEmpty());
        press(a, 4, true);
        assertFalse(match.exists() || replay.exists());
        assertTrue(profile.exists());
        assertEquals(1, log.calls("SafeModeResetProfile").size());
        // Action 5 deletes GraphicsOptions.bin and restores option (1, 0) to 0.
        press(a, 5, true);
        assertFalse(options.exists());
        assertEquals(0, FTTGraphicsOptions.GetGraphicsOption(1, 0));
        // Action 6 leaves safe mode: it clears the flag, makes two engine calls and finishes the
        // activity.
        press(a, 6, true);
        assertFalse(FTTMainActivity.ms_bEnterSafeMode);
        assertTrue(a.isFinishing());
        assertEquals(1, log.calls("SafeModeSetNotInSafeMode").size());
        assertEquals(1, log.calls("SafeModeExitSafeMode").size());
    }
}
