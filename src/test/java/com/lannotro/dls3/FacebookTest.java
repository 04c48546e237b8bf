/*
 * Exercises FTTFacebookManager through MainActivity, reading what the engine was told from
 * EngineLog. The facebook.graph property names a JSON file that serves the friend list, and
 * facebook.declined lists permissions to refuse. Both are cleared after each test along with the
 * login. Login answers take real time, so await idles the main looper and sleeps until the
 * expected engine calls show up.
 */
package com.lannotro.dls3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.login.LoginManager;
import com.lannotro.ftt.FTTFacebookManager;
import com.lannotro.ftt.FTTMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Facebook: login with friends, profile, a failed friend list, cancel, share and the publish permission.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
    private EngineLog log;
    private FTTFacebookManager fm;

    @Before
    public void start()
    {
        // Logs out first so that no session left by an earlier test carries over.
        LoginManager.getInstance().logOut();
        FTTMainActivity.ms_bEnterSafeMode = false;
        log = new EngineLog();
        Robolectric.buildActivity(MainActivity.class).setup();
        fm = (FTTFacebookManager) FTTMainActivity.GetFacebookManager();
    }

    @After
    public void reset()
    {
        LoginManager.getInstance().logOut();
        System.clearProperty("facebook.graph");
        System.clearProperty("facebook.declined");
    }

    private static JSONObject friend(int i) throws Exception
    {
        // Friend 7 gets id f7 and name Friend Number7, with a picture nested under
        // picture.data.url.
        return new JSONObject().put("id", "f" + i).put("name", "Friend Number" + i).put("first_name", "Friend")
            .put("last_name", "Number" + i).put("picture", new JSONObject().put("data", new JSONObject().put("url", "http://pic/" + i)));
    }

    private void friends(JSONArray all) throws Exception
    {
        File file = File.createTempFile("friends", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), all.toString().getBytes("UTF-8"));
        // Graph requests read the friend list from this file, and the file is removed when the JVM
        // exits.
        System.setProperty("facebook.graph", file.getAbsolutePath());
    }

    /** Idles the main looper until the engine has been told name count times, for up to ms. */
    private List<String> await(String name, int count, int ms) throws InterruptedException
    {
        // Runs at most ms/50 rounds of idle followed by a 50 ms sleep, ending early once count
        // calls are logged; 10000 ms allows 200 rounds. The last idle runs work that landed during
        // the final sleep. All matching calls are returned, which may be more than count.
        for (int i = 0; i < ms / 50 && log.calls(name).size() < count; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return log.calls(name);
    }

    private void login() throws Exception
    {
        fm.Login();
        assertEquals(1, await("areConnectedToFacebook", 1, 10000).size());
    }

    @Test
    public void loginReadsProfileAndFirstPageOfFriends() throws Exception
    {
        JSONArray all = new JSONArray();
        // There are 101 friends, but only the first page of 100 is read, so the engine is told 100
        // and the manager holds 100.
        for (int i = 0; i < 101; i++)
            all.put(friend(i));
        friends(all);

        login();
        assertEquals(List.of("getFriendsComplete(100)"), await("getFriendsComplete", 1, 10000));
        // The connect message carries the session's access token.
        assertEquals(List.of("areConnectedToFacebook(" + fm.GetAccessToken() + ")"), log.calls("areConnectedToFacebook"));
        assertEquals("Local User", fm.GetFacebookName());
        assertTrue(fm.GetOurPictureURL().contains(fm.GetFacebookID()));
        assertEquals(100, fm.GetNumberOfFriends());
        assertEquals("Friend Number7", fm.GetFriendName(7));
        assertEquals(7, fm.GetFriendPosition("f7"));

        // Logout also empties the friend list, so picture lookups by id give null.
        fm.Logout();
        assertFalse(fm.LoggedIn());
        assertEquals(0, fm.GetNumberOfFriends());
        assertNull(fm.GetFriendPictureURLFromID("f7"));
    }

    @Test
    public void failedFriendsRequestStillConnects() throws Exception
    {
        // A path with no file makes the friend request fail; login still connects, with no
        // friends.
        System.setProperty("facebook.graph", new File("no-such-friends.json").getAbsolutePath());
        login();
        assertEquals(0, fm.GetNumberOfFriends());
    }

    @Test
    public void badFriendEntryStillConnectsWithoutFriendCount() throws Exception
    {
        friends(new JSONArray().put(friend(0)).put(new JSONObject().put("id", "f1").put("name", "No Picture")
            .put("first_name", "No").put("last_name", "Picture")));

        login();
        // The entry without a picture stops the completion report, yet the good first friend is
        // kept, giving a count of 1.
        assertTrue(log.calls("getFriendsComplete").isEmpty());
        assertEquals(1, fm.GetNumberOfFriends());
    }

    @Test
    public void cancelledLoginReportsCancel() throws Exception
    {
        fm.Login();
        // True as soon as Login is called, before any answer.
        assertTrue(fm.LoggedOrLoggingIn());
        // The login screen's result comes back cancelled before the stand-in's own answer runs
        fm.OnActivityResult(64206, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The cancel reaches the engine as Cancelled with -3 and no connect message, and the
        // manager is no longer logging in.
        assertEquals(List.of("failedToConnectToFacebook(Cancelled, -3)"), log.calls("failedToConnectToFacebook"));
        assertTrue(log.calls("areConnectedToFacebook").isEmpty());
        assertFalse(fm.LoggedOrLoggingIn());
    }

    @Test
    public void postWhileLoggedInSucceeds() throws Exception
    {
        File image = File.createTempFile("shot", ".png");
        image.deleteOnExit();
        fm.Post("caption", image.getAbsolutePath(), "http://to");
        shadowOf(Looper.getMainLooper()).idle();
        // Posting while logged out reports nothing.
        assertTrue(log.calls("facebookPostSucceeded").isEmpty());

        login();
        fm.Post("caption", image.getAbsolutePath(), "http://to");
        assertEquals(1, await("facebookPostSucceeded", 1, 10000).size());
        List<ShadowLog.LogItem> posts = ShadowLog.getLogsForTag("ShareDialog");
        // The last ShareDialog log line shows the photo, its caption and the link posted.
        assertEquals("posting SharePhotoContent([photo \"caption\"] linking http://to)", posts.get(posts.size() - 1).msg);
    }

    @Test
    public void publishPermissionIsAskedOnceWithoutRefetching() throws Exception
    {
        login();
        // Asking with true finds publish not yet granted; waiting up to 1000 ms for a second
        // connect message still finds only one.
        assertFalse(fm.HavePermissions(true));
        // The publish login does not fetch profile and friends again
        assertEquals(1, await("areConnectedToFacebook", 2, 1000).size());
        assertTrue(fm.HavePermissions(false));

        fm.Logout();
        // Logout drops the granted publish permission too.
        assertFalse(fm.HavePermissions(false));
    }

    @Test
    public void declinedPublishPermissionIsNotTaken() throws Exception
    {
        System.setProperty("facebook.declined", "publish_actions");
        login();
        // With publish_actions declined, the permission is still missing after the request's
        // answers have run.
        assertFalse(fm.HavePermissions(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fm.HavePermissions(false));
    }
}
