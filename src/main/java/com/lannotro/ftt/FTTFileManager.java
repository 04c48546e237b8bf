/*
 * Lists, deletes and renames files in the app's external files directory, or in the internal files
 * directory when external storage is unavailable. Initialise must run first, because every method
 * reads the stored activity. GetFilesWithExtension caches the matching names in a static array.
 * GetFileNameWithExtension reads from that array, so the count call must come before any lookup.
 * DeleteFilesWithMask matches names against a simple '*' wildcard pattern.
 */
package com.lannotro.ftt;

import android.app.Activity;
import android.app.Application;

import java.io.File;
import java.io.FilenameFilter;

public class FTTFileManager
{
    
    private static Activity mActivity;
    private static final String LOG_TAG = "FTTFileManager";

    public static void Initialise(final Activity activity)
    {
        mActivity = activity;
    }

    /**
     * Shared by the two lookup methods and replaced wholesale on each GetFilesWithExtension call.
     */
    private static String[] listFiles;

    public static int GetFilesWithExtension(String extension)
    {
        // getExternalFilesDir returns null when shared storage is not mounted, hence the fallback
        // below.
        File dir = mActivity.getExternalFilesDir(null);
        if(dir==null)
        {
            dir = mActivity.getFilesDir();
        }
        GenericExtFilter filter = new GenericExtFilter(extension);

        listFiles = null;
        // File.list guarantees no order, so an index is only meaningful until the next call
        // refreshes this array.
        listFiles =  dir.list(filter);

        return  listFiles.length ;
    }

    public static String GetFileNameWithExtension(String extension, int id)
    {
        // Reads the array filled by the last GetFilesWithExtension call; id must be below the
        // count it returned.
        return listFiles[id];
    }


    //Class which deals with the extension
    public static class GenericExtFilter implements FilenameFilter
    {
        private String ext;

        public GenericExtFilter(String ext)
        {
            this.ext = ext;
        }

        public boolean accept(File dir, String name)
        {
            // This is a case-sensitive suffix test. ".png" accepts "a.png" but not "a.PNG", and
            // "png" without a dot would also accept "apng".
            return (name.endsWith(ext ));
        }
    }

    /**
     * An empty or null mask deletes every file. A mask without '*' deletes only an exact name match.
     * Otherwise the pieces between '*' must occur in order, e.g. "save*.bin" splits to ["save",
     * ".bin"] and matches "save1.bin".
     */
    public static void DeleteFilesWithMask(String mask)
    {
        boolean shouldBeDeleted = false;
        File dir = mActivity.getExternalFilesDir(null);
        if(dir==null)
        {
            dir = mActivity.getFilesDir();
        }
        String[] fileNames;
        String[] listWildcards = null;
        fileNames = dir.list();
        if (mask != null)
            listWildcards = mask.split("\\*", -1);

        for (int i=0; i<fileNames.length; i++)
        {
            shouldBeDeleted = true;

            if (mask != null && mask.length() > 0)
            {
                // A single piece means the mask contained no '*'.
                if (listWildcards.length == 1)
                {
                    if (mask.equals(fileNames[i]))
                        shouldBeDeleted = true;
                    else
                        shouldBeDeleted = false;
                }
                else
                {
                    //wildcards 
                    String filenameReduced = fileNames[i];
                    for (int j = 0; j<listWildcards.length; j++)
                    {
                        // Each piece is searched only in what remains after the previous match, so
                        // pieces must appear left to right. An empty piece, from a leading,
                        // trailing or doubled '*', is found at position 0.
                        int pos = filenameReduced.indexOf(listWildcards[j]);
                        if (pos < 0)
                        {
                            shouldBeDeleted = false;
                            break;
                        }
                        // Without a leading '*', the first piece must start the name. The last
                        // piece need not end it: "save*.bin" also matches "save1.bin.old", because
                        // ".bin" is found in "1.bin.old".
                        if (j == 0 && mask.charAt(0) != '*' && pos != 0)
                        {
                            shouldBeDeleted = false;
                            break;
                        }
                        // Drops everything up to and including the match, so the next piece cannot
                        // reuse those characters.
                        filenameReduced = filenameReduced.substring(pos + listWildcards[j].length());
                    }
                }
            }

            if (shouldBeDeleted)
            {
                File toDelete = new File(dir, fileNames[i]);
                toDelete.delete();
            }
        }

    }

    public static void RenameFile(String currentName, String newName)
    {
        Application app = mActivity.getApplication();
        // Uses the Application's directories, which are the same external or internal files
        // directories the other methods use.
        File dir = app.getExternalFilesDir(null);
        if (dir == null)
        {
            dir = app.getFilesDir();
        }
        String directory = dir.toString();

        File currentFile = new File(directory + "/" + currentName);
        // The rename is only attempted when the source exists; a missing file is silently skipped.
        if (currentFile.exists())
            currentFile.renameTo(new File(directory + "/" + newName));
    }

}
