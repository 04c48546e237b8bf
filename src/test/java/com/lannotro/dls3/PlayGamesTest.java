/*
 * Exercises the Play Games manager through a started MainActivity: sign-in, achievements,
 * leaderboards and the saved-game slot. Every outcome arrives as an engine callback, so await
 * idles the main looper and polls EngineLog until the expected count is reached, and last also
 * insists on that exact count. Saved games move through three files. The game writes upload before
 * SaveGame, and the manager writes a loaded slot to base. In a conflict, base holds the stored
 * snapshot and conflict holds ours. Sign-in, sign-out and activity stop and start all show up as
 * areConnectedToGoogle calls.
 */
package com.lannotro.dls3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.lannotro.ftt.FTTGooglePlusManager;
import com.lannotro.ftt.FTTMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Google Play Games: sign-in, achievements, leaderboards and the cloud save slot with its conflicts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest
{
    private EngineLog log;
    private ActivityController<MainActivity> controller;
    private FTTGooglePlusManager gp;
    private File base, conflict, upload;

    @Before
    public void start() throws Exception
    {
        // Both the system property and the static ms_bAmazon are cleared before the activity is
        // built, so the manager is created for a Play Games build; the field is private, hence the
        // reflection.
        FTTMainActivity.ms_bEnterSafeMode = false;
        // An Amazon build has no Play Games client
        System.clearProperty("dls.amazon");
        java.lang.reflect.Field amazon = FTTMainActivity.class.getDeclaredField("ms_bAmazon");
        amazon.setAccessible(true);
        amazon.setBoolean(null, false);
        log = new EngineLog();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        gp = (FTTGooglePlusManager) FTTMainActivity.GetGooglePlusManager();
        File dir = controller.get().getFilesDir();
        // Only paths are fixed here; tests that use saved games pass them to setProfileFilename.
        base = new File(dir, "cloud_base");
        conflict = new File(dir, "cloud_conflict");
        upload = new File(dir, "cloud_upload");
    }

    /** Idles the main looper until the engine has been told name count times, for up to 10 s. */
    private List<String> await(String name, int count) throws InterruptedException
    {
        // Up to 200 rounds of idle plus a 50 ms sleep make the 10 s limit; the sleep lets results
        // not yet posted to the main looper arrive between idles.
        for (int i = 0; i < 200 && log.calls(name).size() < count; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle after the count is reached runs anything queued behind the final callback.
        // On timeout the shorter list is returned and the caller's assertion fails.
        shadowOf(Looper.getMainLooper()).idle();
        return log.calls(name);
    }

    private String last(String name, int count) throws InterruptedException
    {
        List<String> calls = await(name, count);
        // Checking the exact count also catches a callback that fired more often than expected.
        assertEquals(count, calls.size());
        return calls.get(count - 1);
    }

    private String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void signInAchievementScoresAndCloudSaveRoundTrip() throws Exception
    {
        // The file names are set before Login here, so the first load is requested while still
        // disconnected.
        gp.setProfileFilename(base.getPath(), conflict.getPath(), upload.getPath());
        gp.Login();
        assertEquals("areConnectedToGoogle(true)", last("areConnectedToGoogle", 1));
        // The first load, asked for before the connection, finds an empty slot
        assertEquals("haveLoadedGoogleSavedGame(false, null)", last("haveLoadedGoogleSavedGame", 1));

        gp.UnlockAchievement("ach_first");
        shadowOf(Looper.getMainLooper()).idle();
        // The unlock is recorded in the "gms" shared preferences, inside the "achievements" string
        // set.
        assertTrue(controller.get().getSharedPreferences("gms", Context.MODE_PRIVATE)
            .getStringSet("achievements", null).contains("ach_first"));

        gp.LoadScores(1, true, 10);
        shadowOf(Looper.getMainLooper()).idle();
        // No score has been submitted yet, so loading board 1 leaves nothing available or pending.
        assertFalse(gp.HaveOrWaitingForScores());
        gp.SubmitScore(1, 4321);
        // After 4321 is submitted to board 1, a load of up to 10 entries yields our entry first.
        // The checks cover its value, our player ID and the gamer ID cut to the 4 characters asked
        // for.
        gp.LoadScores(1, false, 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gp.HaveOrWaitingForScores());
        assertEquals("4321", gp.GetScoresValue(0));
        assertEquals(gp.GetOurID(), gp.GetScorePlayerID(0));
        assertEquals(gp.GetGamerID().substring(0, 4), gp.GetScoresName(0, 4));

        Files.write(upload.toPath(), "SAVE1".getBytes("UTF-8"));
        // SaveGame sends the upload file's bytes and then reloads, so the second load callback
        // names base, which now holds SAVE1.
        gp.SaveGame("first save");
        assertEquals("haveLoadedGoogleSavedGame(false, " + base.getPath() + ")", last("haveLoadedGoogleSavedGame", 2));
        assertEquals("SAVE1", read(base));
    }

    @Test
    public void pendingLeaderboardOpensOnConnectAndScreenSignOutDisconnects() throws Exception
    {
        // These calls run while signed out; the preferences check below shows neither the score
        // nor the achievement was kept.
        gp.SubmitScore(0, 10);
        gp.UnlockAchievement("ach_first");
        // Asking for board 1 before any connection returns false and starts signing in. Once
        // connected, the manager opens the weekly leaderboard screen as the next activity started
        // for a result.
        assertFalse(gp.ShowLeaderboards(1));
        assertEquals("areConnectedToGoogle(true)", last("areConnectedToGoogle", 1));

        ShadowActivity.IntentForResult screen = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(controller.get().getString(R.string.leaderboard_weekly), screen.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        // Signed out, the score and achievement went nowhere
        android.content.SharedPreferences gms = controller.get().getSharedPreferences("gms", Context.MODE_PRIVATE);
        assertFalse(gms.contains("achievements") || gms.contains("lb:" + controller.get().getString(R.string.leaderboard_main)));

        // Returning 10001 as that screen's result code makes the manager sign out, reported as the
        // second areConnectedToGoogle call.
        shadowOf(controller.get()).receiveResult(screen.intent, 10001, null);
        assertEquals("areConnectedToGoogle(false)", last("areConnectedToGoogle", 2));
        assertFalse(gp.LoggedIn());
    }

    @Test
    public void stopDisconnectsAndStartReconnects() throws Exception
    {
        gp.Login();
        await("areConnectedToGoogle", 1);
        // Stopping disconnects without any idling, so LoggedIn is false straight after stop.
        controller.pause().stop();
        assertFalse(gp.LoggedIn());
        // Restarting connects again, reported as a second areConnectedToGoogle call.
        controller.start();
        assertEquals(2, await("areConnectedToGoogle", 2).size());
        assertTrue(gp.LoggedIn());
    }

    /** Signs in, opens the slot, lets another device commit "OTHER" and saves "MINE" over the stale snapshot. */
    private void conflict() throws Exception
    {
        // Login comes before setProfileFilename here, so the load starts on a live connection; its
        // callback is only awaited, not checked.
        gp.Login();
        await("areConnectedToGoogle", 1);
        gp.setProfileFilename(base.getPath(), conflict.getPath(), upload.getPath());
        last("haveLoadedGoogleSavedGame", 1);

        // A second client opens the same named slot with create set and commits OTHER. Our manager
        // still holds the snapshot it loaded before that commit.
        GoogleApiClient other = new GoogleApiClient.Builder(controller.get()).build();
        String name = controller.get().getString(R.string.play_games_save_name);
        Snapshot theirs = Games.Snapshots.open(other, name, true).await().getSnapshot();
        theirs.getSnapshotContents().writeBytes("OTHER".getBytes("UTF-8"));
        Games.Snapshots.commitAndClose(other, theirs, new SnapshotMetadataChange.Builder().build());

        Files.write(upload.toPath(), "MINE".getBytes("UTF-8"));
        // Saving MINE over the stale snapshot yields a conflict. The callback reports true with no
        // file, base gets the stored OTHER and conflict gets our MINE.
        gp.SaveGame("mine");
        assertEquals("haveLoadedGoogleSavedGame(true, null)", last("haveLoadedGoogleSavedGame", 2));
        assertEquals("OTHER", read(base));
        assertEquals("MINE", read(conflict));
    }

    @Test
    public void conflictResolvedToOurSideReloadsIt() throws Exception
    {
        conflict();
        // These arguments settle the conflict on our MINE: it is reloaded into base and the
        // conflict file is deleted.
        gp.ResolveConflict(false, false, "");
        assertEquals("haveLoadedGoogleSavedGame(false, " + base.getPath() + ")", last("haveLoadedGoogleSavedGame", 3));
        assertEquals("MINE", read(base));
        assertFalse(conflict.exists());
    }

    @Test
    public void deleteDuringConflictEmptiesTheSlot() throws Exception
    {
        conflict();
        // Deleting while a conflict is open clears the slot and both files, and the load callback
        // reports no file.
        gp.DeleteGame();
        assertEquals("haveLoadedGoogleSavedGame(false, null)", last("haveLoadedGoogleSavedGame", 3));
        assertFalse(base.exists());
        assertFalse(conflict.exists());
    }

    @Test
    public void deleteWhoseConflictWasResolvedElsewhereLetsLoadsRunAgain() throws Exception
    {
        conflict();
        GoogleApiClient other = new GoogleApiClient.Builder(controller.get()).build();
        // The second client opens the slot without create and settles the conflict itself, using
        // its own conflict ID and snapshot.
        Snapshots.OpenSnapshotResult theirs = Games.Snapshots.open(other, controller.get().getString(R.string.play_games_save_name), false).await();
        Games.Snapshots.resolveConflict(other, theirs.getConflictId(), theirs.getSnapshot()).await();

        // DeleteGame and the LoadGame after it still run once the conflict was settled elsewhere,
        // so a third callback arrives naming base.
        gp.DeleteGame();
        gp.LoadGame("", false);
        assertEquals("haveLoadedGoogleSavedGame(false, " + base.getPath() + ")", last("haveLoadedGoogleSavedGame", 3));
    }
}
