/*
 * Covers the text fields FTTKeyboard lays over the game: add creates one as the engine does, sets
 * its text, idles the main looper and returns the newest view. The tests commit text through the
 * field's InputConnection and check what the unicode filter keeps. They then check hide, show,
 * enable and remove through EnableTextfield.
 */
package com.lannotro.dls3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.lannotro.ftt.FTTKeyboard;
import com.lannotro.ftt.FTTMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Text fields over the game, their unicode filter and enable/disable. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTextTest
{
    private ViewGroup content;
    /**
     * Overwritten by each add, so the FTTKeyboard calls always refer to the newest field.
     */
    private int handle;

    @Before
    public void setUp()
    {
        FTTMainActivity.ms_bEnterSafeMode = false;
        content = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
    }

    /** Adds a field as the engine does and returns its view, the newest child over the game. */
    private EditText add(boolean unicode, String text)
    {
        handle = FTTKeyboard.AddTextfield(unicode);
        FTTKeyboard.SetText(handle, text);
        // The field is created on the main looper, so it is only in the view tree after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return (EditText) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void fieldTakesTextAndFiltersWhatTheImeCommits()
    {
        InputConnection ime = add(false, "Ab").onCreateInputConnection(new EditorInfo());
        // Without unicode only letters, digits and spaces are kept, so "c-d 1é!" adds "cd 1". A
        // commit from which nothing passes returns false.
        assertTrue(ime.commitText("c-d 1é!", 1));
        assertFalse(ime.commitText("-é!", 1));
        assertEquals("Abcd 1", FTTKeyboard.GetText(handle));
        assertEquals(6, FTTKeyboard.GetTextLength(handle));

        // A unicode field keeps every character.
        assertTrue(add(true, "").onCreateInputConnection(new EditorInfo()).commitText("é-!", 1));
        assertEquals("é-!", FTTKeyboard.GetText(handle));
        // The first field keeps its own filter
        assertFalse(ime.commitText("-é!", 1));
    }

    @Test
    public void repeatedEnableOrDisableIsSkippedAndRemoveDropsTheField()
    {
        EditText view = add(false, "");
        FTTKeyboard.SetPlaceHolderText(handle, "Name");
        // Disabling hides the field and clears its hint.
        FTTKeyboard.EnableTextfield(handle, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view.getVisibility());
        assertEquals("", view.getHint().toString());

        FTTKeyboard.ShowKeyboard(handle);
        // The field is already disabled, so this second disable is skipped and the visibility set
        // by ShowKeyboard stays.
        FTTKeyboard.EnableTextfield(handle, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.getVisibility());

        // Enabling puts the placeholder back as the hint.
        FTTKeyboard.EnableTextfield(handle, true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Name", view.getHint().toString());

        // A true third argument removes the field, after which its handle has no text.
        FTTKeyboard.EnableTextfield(handle, true, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FTTKeyboard.GetText(handle));
    }
}
