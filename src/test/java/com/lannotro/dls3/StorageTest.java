/*
 * Covers the engine-facing static helpers for persistent settings, files in the external files
 * directory and the clipboard. The helpers are used only after a MainActivity has been set up, so
 * start builds one first. files then creates the named empty files in that activity's external
 * directory.
 */
package com.lannotro.dls3;

import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import com.lannotro.ftt.FTTClipboardMngr;
import com.lannotro.ftt.FTTFileManager;
import com.lannotro.ftt.FTTKCStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.*;

/** Settings (FTTKCStorage), files (FTTFileManager) and the clipboard (FTTClipboardMngr). */
@RunWith(RobolectricTestRunner.class)
public class StorageTest
{
    private static MainActivity start()
    {
        new EngineLog();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void settingSurvivesARestart()
    {
        MainActivity first = start();
        // The setting name is set once. After the first activity finishes and a new one starts,
        // the value is still read back without setting the name again.
        FTTKCStorage.SetSettingName("MySettings");
        FTTKCStorage.SaveSetting("volume", "7");
        first.finish();
        start();
        assertEquals("7", FTTKCStorage.LoadSetting("volume"));
        assertTrue(FTTKCStorage.SettingExisits("volume"));
        // A missing key reports false and loads as the empty string, not null.
        assertFalse(FTTKCStorage.SettingExisits("music"));
        assertEquals("", FTTKCStorage.LoadSetting("music"));
    }

    private static File files(String... names) throws IOException
    {
        File dir = start().getExternalFilesDir(null);
        for (String name : names)
            assertTrue(new File(dir, name).createNewFile());
        return dir;
    }

    private static Set<String> set(String... names)
    {
        return new HashSet<>(Arrays.asList(names));
    }

    @Test
    public void filesAreListedRenamedAndDeleted() throws IOException
    {
        File dir = files("a.rep", "b.rep", "c.txt");
        // GetFilesWithExtension returns a count. Names are then fetched by index and compared as a
        // set, so their order does not matter.
        assertEquals(2, FTTFileManager.GetFilesWithExtension(".rep"));
        assertEquals(set("a.rep", "b.rep"), set(FTTFileManager.GetFileNameWithExtension(".rep", 0), FTTFileManager.GetFileNameWithExtension(".rep", 1)));
        FTTFileManager.RenameFile("a.rep", "d.rep");
        // A mask without wildcards deletes only the file of that exact name.
        FTTFileManager.DeleteFilesWithMask("d.rep");
        assertEquals(set("b.rep", "c.txt"), set(dir.list()));
    }

    @Test
    public void deleteMaskWildcards() throws IOException
    {
        File dir = files("save1.bin", "autosave1.bin", "save1.txt", "log1", "log2", "x.tmp", "keep");
        // Masks match the whole name. save*.bin removes save1.bin but neither autosave1.bin nor
        // save1.txt, and log* removes both log files.
        FTTFileManager.DeleteFilesWithMask("save*.bin");
        FTTFileManager.DeleteFilesWithMask("*.tmp");
        FTTFileManager.DeleteFilesWithMask("log*");
        assertEquals(set("autosave1.bin", "save1.txt", "keep"), set(dir.list()));
        // An empty mask and a null mask both delete every file.
        FTTFileManager.DeleteFilesWithMask("");
        assertEquals(0, dir.list().length);
        assertTrue(new File(dir, "keep").createNewFile());
        FTTFileManager.DeleteFilesWithMask(null);
        assertEquals(0, dir.list().length);
    }

    @Test
    public void clipboardRoundTripsTextOnly()
    {
        ClipboardManager clipboard = (ClipboardManager) start().getSystemService(Context.CLIPBOARD_SERVICE);
        // A clip holding only a URI gives null text.
        clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("content://x/1")));
        assertNull(FTTClipboardMngr.getText());
        // Non-ASCII text comes back unchanged.
        FTTClipboardMngr.setText("Héllo 42");
        assertTrue(FTTClipboardMngr.haveText());
        assertEquals("Héllo 42", FTTClipboardMngr.getText());
    }
}
