/*
 * Shows each form of FTTNativeDialog and clicks its buttons, then checks the NativeDialogButton
 * calls that EngineLog records. The dialog is fetched after the activity is set up. shown idles
 * the main looper and returns the latest AlertDialog, or null if none was shown. click requires a
 * listener and idles again, so the posted engine calls run. The forms covered are the plain
 * three-button dialog, a message layout and a layout with its own buttons.
 */
package com.lannotro.dls3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannotro.ftt.FTTMainActivity;
import com.lannotro.ftt.FTTNativeDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Each ShowNativeDialog form tells the engine which button was pressed. */
@RunWith(RobolectricTestRunner.class)
public class NativeDialogTest
{
    private EngineLog log;
    private FTTNativeDialog dialog;

    @Before
    public void setUp()
    {
        FTTMainActivity.ms_bEnterSafeMode = false;
        log = new EngineLog();
        Robolectric.buildActivity(MainActivity.class).setup();
        dialog = (FTTNativeDialog) FTTMainActivity.GetNativeDialog();
    }

    private static AlertDialog shown()
    {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(View v)
    {
        // performClick only returns true when a click listener is set.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void plainDialogReportsEachOfItsThreeButtons()
    {
        // Positive, negative and neutral are -1, -2 and -3, and they report 0, 1 and 2.
        for (int button = AlertDialog.BUTTON_POSITIVE; button >= AlertDialog.BUTTON_NEUTRAL; button--) // -1, -2, -3
        {
            dialog.ShowNativeDialog("Title", "Message", "Yes", "No", "Later");
            click(shown().getButton(button));
        }
        assertEquals(Arrays.asList("NativeDialogButton(0)", "NativeDialogButton(1)", "NativeDialogButton(2)"), log.calls("NativeDialogButton"));
    }

    @Test
    public void layoutDialogShowsTheMessageAndOnlyTheGivenButtons()
    {
        dialog.ShowNativeDialog("Title", "Message", "Yes", "No", "Later", -1, R.id.dialogMessage);
        // Layout -1 shows no dialog.
        assertNull(shown());
        dialog.ShowNativeDialog("Title", "Message", "Yes", "No", null, R.layout.native_dialog_message, R.id.dialogMessage);
        AlertDialog alert = shown();
        ViewGroup custom = (ViewGroup) shadowOf(alert).getView();
        // The custom view holds only the message, and the third button, given as null, is hidden.
        assertEquals(1, custom.getChildCount());
        assertEquals("Message", ((TextView) custom.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        click(alert.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(Arrays.asList("NativeDialogButton(1)"), log.calls("NativeDialogButton"));

        // A layout whose root is the message view shows it whole
        dialog.ShowNativeDialog("Title", "Alone", "Yes", null, null, android.R.layout.simple_list_item_1, android.R.id.text1);
        assertEquals("Alone", ((TextView) shadowOf(shown()).getView()).getText().toString());
    }

    @Test
    public void layoutButtonsReportAndOnlyLaterDismisses()
    {
        // The button ids name views inside the layout, and those views are the ones clicked.
        FTTNativeDialog.ShowNativeDialog("Title", "Message", "Ok", "Cancel", "Later", R.layout.native_dialog, R.id.dialogMessage, R.id.dialogOk, R.id.dialogCancel, R.id.dialogLater);
        AlertDialog alert = shown();
        TextView later = alert.findViewById(R.id.dialogLater);
        assertEquals("Later", later.getText().toString());
        click(alert.findViewById(R.id.dialogOk));
        click(alert.findViewById(R.id.dialogCancel));
        // Ok and Cancel report their buttons but leave the dialog up; only Later dismisses it.
        assertTrue(alert.isShowing());
        click(later);
        assertFalse(alert.isShowing());
        assertEquals(Arrays.asList("NativeDialogButton(0)", "NativeDialogButton(1)", "NativeDialogButton(2)"), log.calls("NativeDialogButton"));
    }
}
