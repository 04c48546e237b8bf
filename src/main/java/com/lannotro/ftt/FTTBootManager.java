package com.lannotro.ftt;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Counts launches in a private file. SetContext must be called before any other method, since
 * every file access uses mContext.
 */
public class FTTBootManager {
	static final String mBootFile = "BootAttempts";							// File which stores the number of boot attempts
	static Context mContext;												// Used for accessing boot-attempts file
	static boolean mPreventVulkan = false;									// Top-level flag -- should user be able to enable Vulkan API use?

	public static void SetContext(Context context) {
		mContext = context;
	}
	
	/**
	 * Each call stores one more than the stored count, so it counts calls, not successful boots.
	 */
	public static boolean ShouldEnterSafeMode() {
		boolean bShouldEnterSafeMode = false;
		int bootNumber = 0;
		FileInputStream fis = null;
		
		// Suss out the current "number of boot attempts" stored in file
		StringBuffer fileBuffer = new StringBuffer("");
		try {
			// A missing file leaves the count at 0. Otherwise the stored value plus one is used,
			// so launches store 0, 1, 2, 3: Vulkan is prevented at 3 and safe mode starts at 4.
			fis = mContext.openFileInput(mBootFile);		
			if (fis != null)
			{
				int n;
				while ((n = fis.read()) != -1) {
					fileBuffer.append((char)n);
				}
				// From string, convert data to integer format 
				bootNumber = 1 + Integer.parseInt(new String(fileBuffer));
				fis.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			// Unparsable contents restart the count at 1.
			bootNumber = 1;
		} finally {
			if (fis != null) try { fis.close(); } catch (IOException e) {}
		}
		
		// Store back the new version of the number of boot attempts
		SetBootNumber(bootNumber);
		
		// Turn off Vulkan after three boot-attempts
		if (bootNumber >= 3) {
			mPreventVulkan = true;
		} else {
			mPreventVulkan = false;
		}
		
		// Enter safe mode after four or more boot attempts
		if (bootNumber >= 4) {
			bShouldEnterSafeMode = true;
		}
		
		return bShouldEnterSafeMode;
		
	}
	
	/**
	 * Writes the number as decimal text, replacing the file contents. Failures are printed and
	 * ignored.
	 */
	public static void SetBootNumber(int bootNumber) {
		// Store integer value in String format, contained in file
		FileOutputStream fos = null;
		
		try {
			fos = mContext.openFileOutput(mBootFile, Context.MODE_PRIVATE);
			if (fos != null) {
				String outputString = ((Integer)bootNumber).toString();
				fos.write(outputString.getBytes());
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) try { fos.close(); } catch (IOException e) {}
		}
	}

	public static boolean PreventVulkan() {
		// Return the session's active Vulkan-escape status
		return mPreventVulkan;	
	}
	
}
