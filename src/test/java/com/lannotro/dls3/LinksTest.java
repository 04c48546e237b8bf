/*
 * Checks the intents and permission requests the engine's static calls start on MainActivity:
 * webpage, email with an attachment, docs file, Twitter follow, Play Games, home and storage
 * permission. start builds the activity and drains anything it launched, so next only sees what
 * each call started. handle registers a fake resolver so that a handler exists for an intent.
 * Without it, or without the attachment file, nothing is started.
 */
package com.lannotro.dls3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.lannotro.ftt.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * Links and intents as the engine starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest
{
    private static final String URL = "https://example.org/news";
    private static final String GAMES = "com.google.android.play.games";

    private MainActivity activity;

    @Before
    public void start()
    {
        FTTMainActivity.ms_bEnterSafeMode = false;
        // Reason 0 is reset here because it is static, so the first RequestStoragePermission in a
        // test counts as new.
        FTTMainActivity.ms_iStoragePermissionReason = 0;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears intents started during setup, so each next matches a call made by the test.
        while (next() != null)
            ;
    }

    private Intent next()
    {
        // Activity starts may be posted to the main looper, so it is idled before the
        // started-intents queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * With a resolver registered for the intent, the package manager reports a handler; nothing is
     * started without one.
     */
    private void handle(Intent intent, String pkg)
    {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void eachLinkIsStartedWithItsData() throws Exception
    {
        handle(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)), "org.example.browser");
        FTTURLManager.OpenWebpage(URL, false);
        Intent web = next();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(URL, web.getDataString());

        File shot = new File(activity.getExternalFilesDir(null), "shot.png");
        // The attachment must exist in the external files folder, since a missing file starts
        // nothing.
        Files.write(shot.toPath(), new byte[] { 1 });
        // Each test has its own folders: the provider's paths from an earlier one are stale.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        FTTEmailManager.EmailAttachment("The body", "The subject", "shot.png");
        Intent mail = next();
        assertEquals("The subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The body", mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content URI has the form authority/external_files/name, and the resolver can open it
        // and return the written byte.
        assertEquals("content://com.lannotro.dls3.licensefileprovider/external_files/shot.png", stream.toString());
        assertArrayEquals(new byte[] { 1 }, activity.getContentResolver().openInputStream(stream).readAllBytes());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        FTTMainActivity.OpenDocsFile("licence.txt", "com.lannotro.dls3.licensefileprovider");
        Intent docs = next();
        assertEquals("content://com.lannotro.dls3.licensefileprovider/external_files/licence.txt", docs.getDataString());
        assertTrue((docs.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        FTTMainActivity.TwitterFollow("42");
        assertEquals("https://twitter.com/intent/follow?user_id=42", next().getDataString());

        handle(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(GAMES), GAMES);
        FTTMainActivity.EnterPlayGamesApp();
        assertEquals(new ComponentName(GAMES, GAMES + ".Main"), next().getComponent());

        FTTMainActivity.TerminateApp();
        Intent home = next();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        FTTMainActivity.RequestStoragePermission(1);
        next();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Reason 1 gives request code 2, for both write and read storage.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, request.requestedPermissions);

        assertEquals(activity.getString(R.string.app_name), FTTMainActivity.GetApplicationName());
        assertEquals("1.0", FTTMainActivity.GetVersionNumber());
    }

    @Test
    public void nothingIsStartedWithoutAHandlerOrFile()
    {
        // No handler is registered and missing.png does not exist, so none of the three calls
        // starts an activity.
        FTTURLManager.OpenWebpage(URL, false);
        FTTEmailManager.EmailAttachment("The body", "The subject", "missing.png");
        FTTMainActivity.EnterPlayGamesApp();
        assertNull(next());
    }

    @Test
    public void theChooserWrapsTheWebpage()
    {
        handle(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)), "org.example.browser");
        FTTURLManager.OpenWebpage(URL, true);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // With the chooser flag set, the view intent is carried inside an ACTION_CHOOSER as
        // EXTRA_INTENT.
        assertEquals(URL, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void storagePermissionIsAskedOnlyForANewReason()
    {
        FTTMainActivity.RequestStoragePermission(1);
        next();
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        FTTMainActivity.RequestStoragePermission(1);
        next();
        // Repeating reason 1 makes no new request, so the last request is the same object; reason
        // 2 makes a new one.
        assertSame(first, shadowOf(activity).getLastRequestedPermission());
        FTTMainActivity.RequestStoragePermission(2);
        next();
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
    }
}
