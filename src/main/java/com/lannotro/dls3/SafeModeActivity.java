/*
 * Shows a recovery screen where each button stores a pending action and swaps to a confirmation
 * layout that names it. Confirm then runs that action and returns to the main layout with a result
 * message, while Cancel only returns. onCreate loads the native libraries before the parent setup,
 * resets the boot counter to zero, flags safe mode natively, and stores the instance in a static
 * field that SendProfile works through. Actions either work on data files in the app's external
 * files directory, falling back to the internal files directory when external storage is
 * unavailable, or call into native code.
 */
package com.lannotro.dls3;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lannotro.ftt.FTTBootManager;
import com.lannotro.ftt.FTTDeviceManager;
import com.lannotro.ftt.FTTFileManager;
import com.lannotro.ftt.FTTGraphicsOptions;
import com.lannotro.ftt.FTTJNI;
import com.lannotro.ftt.FTTSafeModeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

public class SafeModeActivity extends FTTSafeModeActivity
{
    private static final String LOG_TAG = "SafeMode";

    /**
     * Pending choice set by each question handler and read by Confirm. ACTION_NONE means no
     * question has been asked, and Confirm's default case ignores it.
     */
    private enum EACTION
    {
        ACTION_NONE,
        ACTION_SEND_PROFILE,	
        ACTION_DELETE_SAVE_MATCH,
        ACTION_DELETE_REPLAYS,
        ACTION_RESET_CUSTOM_DATA,
        ACTION_RESET_PROFILE,
        ACTION_RESET_GFX_OPT,
        ACTION_EXIT_SAFEMODE
    };

    /**
     * Set to ACTION_NONE in onCreate and overwritten by each later question. Confirm does not
     * reset it after running the action.
     */
    private EACTION meAction;

    /**
     * Assigned at the end of onCreate. SendProfile reaches the application, the inherited zip
     * helper and startActivity through this field rather than through this.
     */
    private static SafeModeActivity mThis = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Only attempt to load GLESv3 on API 18 and above
        if(android.os.Build.VERSION.SDK_INT >= 18) {
            try {
                System.loadLibrary("GLESv3");
            } catch (UnsatisfiedLinkError e) {
                System.err.println("MainActivity encountered UnsatisfiedLinkError exception loading GLESv3. \n" + e);
            }
        }

        // Loaded before super.onCreate and before the FTTJNI calls later in this method. Unlike
        // GLESv3, a load failure here is not caught and throws.
        System.loadLibrary("DLS19");


        super.onCreate(savedInstanceState);

        setContentView(R.layout.safe_mode);

        meAction = EACTION.ACTION_NONE;

        // Reset boot counter
        FTTBootManager.SetBootNumber(0);

        // Mark the game as being in safe mode
        FTTJNI.SafeModeSetInSafeMode();

        mThis = this;
    }

    /**
     * Every question handler follows the same pattern: remember the action, switch to the shared
     * confirmation layout, and put that action's prompt in its text view. Nothing changes until
     * Confirm runs.
     */
    public void SendProfileQuestion(View view)
    {
        meAction = EACTION.ACTION_SEND_PROFILE;
        setContentView(R.layout.safe_mode_confirm);
        TextView textLabel = (TextView) findViewById(R.id.confirmText);
        textLabel.setText("Are you sure you want to send us your profile data?");
    }

    @Override
    public void SendProfile()
    {
        // Builds a zip from whichever save files exist in the files directory, then opens a share
        // chooser with it attached and the device information string as the body text.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        // Replaced by application/zip once the archive is written. If the zip step throws, no
        // chooser is started at all.
        intent.setType("message/rfc822");

        // Get a directory we can write to
        File writeDir = null;

        String[] recipients = new String[1];
        recipients[0] = "profiledata@publisher.example";

        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, "DLS Android Profile Data");

        intent.putExtra(Intent.EXTRA_TEXT, FTTDeviceManager.GetDeviceInformationString());

        // We want to write out the profile to somewhere we can get to it and send it
        Application app = mThis.getApplication();

        // Same external-then-internal directory choice as the delete methods, so the files read
        // here are the ones those methods remove.
        writeDir = app.getExternalFilesDir(null);

        if (null == writeDir)
            writeDir = app.getFilesDir();

        // The Attachments subfolder is created on demand. The return value of mkdirs is not
        // checked, so a failure only appears as an exception from the FileOutputStream below.
        String sAttachDir = writeDir + "/Attachments/";
        File dirAttach = new File(sAttachDir);
        if (!dirAttach.exists())
            dirAttach.mkdirs();
        // The archive keeps a .dat name even though its content is a zip. FileOutputStream
        // replaces it on every send.
        File profileData = new File(sAttachDir, "profile_data.dat");

        // Write files to zip
        try
        {
            // Each of the four entries below is optional. A missing source file is simply left
            // out, so the archive can end up with no entries.
            ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(profileData.toString()));

            // Add the profile to the zip
            File file = new File(writeDir.toString() + "/profile.dat");
            if (file.exists())
            {
                FileInputStream fileInZip = new FileInputStream(file.toString());

                mThis.WriteToZip(zipStream, fileInZip, "profile.dat");
            }

            // Add the config to the zip
            file = new File(writeDir.toString() + "/dls_config.dat");
            if (file.exists())
            {
                FileInputStream fileInZip = new FileInputStream(file.toString());

                mThis.WriteToZip(zipStream, fileInZip, "dls_config.dat");
            }

            // Add custom data to the zip
            file = new File(writeDir.toString() + "/customdata.dat");
            if (file.exists())
            {
                FileInputStream fileInZip = new FileInputStream(file.toString());

                mThis.WriteToZip(zipStream, fileInZip, "customdata.dat");
            }

            // Add current match to the zip
            file = new File(writeDir.toString() + "/currentmatch.dat");
            if (file.exists())
            {
                FileInputStream fileInZip = new FileInputStream(file.toString());

                mThis.WriteToZip(zipStream, fileInZip, "currentmatch.dat");
            }

            // Close the stream for the zip
            zipStream.close();

            intent.setType("application/zip");

            // Load the file in to an intent
            Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".licensefileprovider", profileData);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);

            mCopiedFile = profileData;

            // A null title gives the system's default chooser heading.
            Intent resultIntent = Intent.createChooser(intent, null);
            mThis.startActivity(resultIntent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Any failure, from file I/O to the URI lookup, ends in a long toast that includes the
            // exception text, and no chooser is shown.
            FTTDeviceManager.SendToastMessage("Unable to send email" + e.toString(), Toast.LENGTH_LONG);
        }

        return;
    }

    // Deleting any save games we may have
    public void DeleteSaveMatchQuestion(View view)
    {
        meAction = EACTION.ACTION_DELETE_SAVE_MATCH;
        setContentView(R.layout.safe_mode_confirm);
        TextView textLabel = (TextView)findViewById(R.id.confirmText);
        textLabel.setText("Are you sure you want to delete your save match?");
    }

    /**
     * Removes only currentmatch.dat. A missing file is not an error, and the boolean result of
     * delete is not checked.
     */
    public void DeleteSaveMatch()
    {
        // Delete the save match

        File writeDir = null;

        Application app = getApplication();

        writeDir = app.getExternalFilesDir(null);

        if (null == writeDir)
            writeDir = app.getFilesDir();

        File delFile = new File(writeDir.toString() + "/currentmatch.dat");
        if (delFile.exists())
            delFile.delete();
    }

    public void DeleteReplaysQuestion(View view)
    {
        meAction = EACTION.ACTION_DELETE_REPLAYS;
        setContentView(R.layout.safe_mode_confirm);
        TextView textLabel = (TextView)findViewById(R.id.confirmText);
        textLabel.setText("Are you sure you want to delete your replays?");
    }

    /**
     * Asks FTTFileManager for every file with the .rep extension and deletes each one by that name
     * under the resolved files directory.
     */
    public void DeleteSavedReplays()
    {
        File writeDir = null;

        Application app = getApplication();

        writeDir = app.getExternalFilesDir(null);

        if (null == writeDir)
            writeDir = app.getFilesDir();

        // We will want to have a string of all the replay files we have
        FTTFileManager.Initialise(this);

        // Returns only a count. Names are then fetched by index, which relies on the Initialise
        // call on the previous line.
        int iTotalReplays = FTTFileManager.GetFilesWithExtension(".rep");

        // Walks the indexes from the last one down to zero. With a count of 0 the loop body never
        // runs.
        for (int iFile = iTotalReplays - 1; iFile >= 0; --iFile)
        {
            // Get the file name of the replay
            String fileName = FTTFileManager.GetFileNameWithExtension(".rep", iFile);

            // Delete it as we do not need it anymore
            File delFile = new File(writeDir.toString() + "/" + fileName);
            if (delFile.exists())
                delFile.delete();
        }
    }

    public void ResetCustomDataQuestion(View view)
    {
        meAction = EACTION.ACTION_RESET_CUSTOM_DATA;
        setContentView(R.layout.safe_mode_confirm);
        TextView textLabel = (TextView)findViewById(R.id.confirmText);
        textLabel.setText("Are you sure you want to reset your custom data?");
    }

    /**
     * Works through a native call only; no files are touched from Java here.
     */
    public void ResetCustomData()
    {
        // Reset custom data
        FTTJNI.SafeModeResetCustomData();
    }

    public void ResetProfileQuestion(View view)
    {
        meAction = EACTION.ACTION_RESET_PROFILE;
        setContentView(R.layout.safe_mode_confirm);
        TextView textLabel = (TextView)findViewById(R.id.confirmText);
        // The prompt warns of wider loss because ResetProfile also deletes the save match and all
        // replays before the native reset.
        textLabel.setText("Are you sure you want to reset your profile? This will also reset your season, dream team and transfers.");
    }

    public void ResetGfxOptQuestion(View view)
    {
        meAction = EACTION.ACTION_RESET_GFX_OPT;
        setContentView(R.layout.safe_mode_confirm);
        TextView textLabel = (TextView)findViewById(R.id.confirmText);
        textLabel.setText("Are you sure you want to reset the graphics options?");
    }

    public void ExitSafeModeQuestion(View view)
    {
        meAction = EACTION.ACTION_EXIT_SAFEMODE;
        setContentView(R.layout.safe_mode_confirm);
        TextView textLabel = (TextView)findViewById(R.id.confirmText);
        // Unlike the other question handlers, this one checks the text view for null before
        // setting the prompt.
        if (textLabel != null)
            textLabel.setText("Are you sure you want to exit safe mode?");
    }

    /**
     * Repeats DeleteSaveMatch's deletion inline, then calls DeleteSavedReplays, then runs the
     * native profile reset, in that order.
     */
    public void ResetProfile()
    {
        // Deleting the save match
        File writeDir = null;

        Application app = getApplication();

        writeDir = app.getExternalFilesDir(null);

        if (null == writeDir)
            writeDir = app.getFilesDir();

        File delFile = new File(writeDir.toString() + "/currentmatch.dat");
        if (delFile.exists())
            delFile.delete();

        // Deleting all the saved replays
        DeleteSavedReplays();

        // Reset profile
        FTTJNI.SafeModeResetProfile();
    }

    /**
     * Fills in the main layout and its result label for the parent's three-argument check. Confirm
     * calls that three-argument form directly with the same values.
     */
    public boolean CheckStoragePermission(boolean bWriteToAttachments)
    {
        int iLayout = R.layout.safe_mode;
        int iTextLabel = R.id.textResult;

        return super.CheckStoragePermission(bWriteToAttachments, iLayout, iTextLabel);
    }

    public void Cancel(View view)
    {
        // meAction is left as it was; only a later question replaces it.
        setContentView(R.layout.safe_mode);
    }

    public void Confirm(View view)
    {
        // The main layout is restored first so that textResult can be found for the message each
        // case sets.
        setContentView(R.layout.safe_mode);
        TextView textLabel = (TextView)findViewById(R.id.textResult);

        switch(meAction)
        {
            case ACTION_SEND_PROFILE:
                // If the check fails, SendProfile is skipped and no message is set here. The
                // parent check is given the layout and label to use.
                if (CheckStoragePermission(false, R.layout.safe_mode, R.id.textResult))
                {
                    SendProfile();
                    // Reports an attempt, not success, because SendProfile only opens a chooser
                    // and handles its own errors with a toast.
                    textLabel.setText("Profile send attempted");
                }
                break;

            case ACTION_DELETE_SAVE_MATCH:
                DeleteSaveMatch();
                textLabel.setText("Saved Match Deleted");
                break;

            case ACTION_DELETE_REPLAYS:
                DeleteSavedReplays();
                textLabel.setText("Replays Deleted");
                break;

            case ACTION_RESET_CUSTOM_DATA:
                ResetCustomData();
                textLabel.setText("Custom Data Reset");
                break;

            case ACTION_RESET_PROFILE:
                ResetProfile();
                textLabel.setText("Profile Reset");
                break;

            case ACTION_RESET_GFX_OPT:
                FTTGraphicsOptions.DeleteFile();
                textLabel.setText("Graphics options reset");
                break;

            case ACTION_EXIT_SAFEMODE:
                // The native safe-mode flag set in onCreate is cleared before the parent's
                // ExitSafeMode runs. The message is set afterwards on this activity's layout.
                FTTJNI.SafeModeSetNotInSafeMode();
                ExitSafeMode();
                textLabel.setText("Exited safe mode. Now restarting DLS");
                break;

            default: break;
        }
    }
}
