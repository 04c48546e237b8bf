/*
 * Base activity for a safe-mode screen that can clear the app's files, zip files into a profile
 * and hand control back to native code. onCreate stores the instance in a static field used by the
 * permission helpers, then fetches the advertising ID on a background thread and passes it to
 * FTTDeviceManager before calling UpdateText. Sending a profile goes through
 * CheckStoragePermission, which requests storage access under request code 2 when it is missing;
 * onRequestPermissionsResult then calls the subclass's SendProfile on a grant. A file recorded in
 * mCopiedFile is deleted the next time the activity resumes.
 */
package com.lannotro.ftt;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class FTTSafeModeActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	private static final String LOG_TAG = "SafeMode";
	protected File mCopiedFile = null;
	/**
	 * True while a storage request is outstanding so repeated checks don't stack requests; cleared
	 * when the result for code 2 arrives.
	 */
	protected boolean m_bRequestingPermission = false;
	
	private static FTTSafeModeActivity mThis;
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
	    switch (requestCode) 
	    {
		    // Code 2 is the one RequestStoragePermission uses. Only the first result, for
		    // WRITE_EXTERNAL_STORAGE, is checked; an empty array from a cancelled request skips
		    // both branches but still clears the pending flag.
		    case 2: 
		    {
		    	// If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
		        {
	            	SendProfile();
		        } 
		        else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
		        {
		        	Log.d(LOG_TAG,"PackageManager.PERMISSION_DENIED");
		        }
		        m_bRequestingPermission = false;
		        return;
		    }
	    }
	}	

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		
		mThis = this;
		
 		new GetGAIDTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,  new String[] {});
 		
		FTTDeviceManager.SetActivity( this );
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
				
		if( mCopiedFile != null )
		{
			mCopiedFile.delete();
			mCopiedFile = null;
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}	
		
	@Override
	public void onStop()
	{
		super.onStop();
	}		
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		

		// After the default back handling the whole process is killed, not just this activity.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
    
	protected abstract void SendProfile();
	protected void UpdateText(){};
	
	public void DeleteFiles( String sSpecialFileName )
	{		
		Application app = getApplication();
		// External app storage is preferred; internal files are used when it is unavailable.
		File dir = app.getExternalFilesDir( null );
		if( dir == null )
		{
			dir = app.getFilesDir();
		}
		// A null name deletes every file in the directory; otherwise only the entry with exactly
		// that name is kept.
		boolean bHasSpecialFile = (sSpecialFileName != null);

		File files[] = dir.listFiles();
		for( int i = 0; i < files.length; i++ )
		{
			File f = files[i];
			if( bHasSpecialFile && f.getName().equals( sSpecialFileName ) )
			{
				// don't delete this file
			}
			else
			{
				f.delete();
			}
		}
	}
	
	private class GetGAIDTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... aParams)
		{
			AdvertisingIdClient.Info lAdvertisingIdInfo = null;
			try
			{
				
				lAdvertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mThis);
				if(lAdvertisingIdInfo.isLimitAdTrackingEnabled() == true)
				{
					// With ad tracking limited this message is passed on instead of an ID; when
					// the lookup throws, an empty string is passed.
					return "did not find GAID... sorry";
				}
									
			}
			catch( IOException ioe )
			{
				ioe.printStackTrace();
			}
			catch( GooglePlayServicesNotAvailableException gpsnae )
			{
				gpsnae.printStackTrace();
			}
			catch( GooglePlayServicesRepairableException gpsrae )
			{
				gpsrae.printStackTrace();
			}
			
	         
			if( lAdvertisingIdInfo != null )
			{
				return lAdvertisingIdInfo.getId();
			}
			
			return "";
		}
		
		@Override
		protected void onPostExecute( String sGAID )
		{
			// onPostExecute runs on the UI thread, so UpdateText can touch views.
			FTTDeviceManager.SetGAID( sGAID );
			UpdateText();
		}
	}
		
	protected void WriteToZip(ZipOutputStream oZ, FileInputStream fIn, String sFileName)
	{
		try (fIn)
		{
			oZ.putNextEntry(new ZipEntry( sFileName ));
			int len;
			byte[] buffer = new byte[1024];   
			// read returns -1 at end of stream, ending the loop; each chunk is at most 1024 bytes.
			while ((len = fIn.read(buffer)) > 0)
			{
				oZ.write(buffer, 0, len);
			}
			fIn.close();
		}
		catch( IOException ioe )
		{
			ioe.printStackTrace();
			// On failure the user gets a long toast and the caller carries on with the remaining
			// entries.
			FTTDeviceManager.SendToastMessage( "Unable to add " + sFileName + " to zip.", Toast.LENGTH_LONG );
		}
	}
	
	public void ExitSafeMode()
	{
		FTTJNI.SafeModeExitSafeMode();
		FTTMainActivity.ms_bEnterSafeMode = false;
		finish();
	}
	
	public void RequestStoragePermission()
	{
		mThis.runOnUiThread(new Thread(new Runnable() 
		{
            @Override
             public void run() 
            {
            	// Write and read storage are requested together; the result returns under request
            	// code 2.
            	ActivityCompat.requestPermissions(FTTSafeModeActivity.mThis, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);            							
            }
		}));
	}
	
	public boolean CheckStoragePermission(boolean bForce, int iResId, int iTextResId)
	{
		if (ContextCompat.checkSelfPermission(mThis.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
		{
			
			// bForce issues a new request even while one is pending.
			if(!m_bRequestingPermission || bForce)
			{
				m_bRequestingPermission = true;
				if (ActivityCompat.shouldShowRequestPermissionRationale(mThis, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
				{
					Log.d(LOG_TAG, "CheckStoragePermission shouldShowRequestPermissionRationale iPermission = 1");
					// When a rationale is due, the screen is replaced by layout iResId and an
					// explanation is put into its TextView iTextResId before asking again.
					mThis.setContentView(iResId);
					TextView tV = (TextView)mThis.findViewById(iTextResId);
					tV.setText("Need permission to be granted in order to send profile");
					RequestStoragePermission();
				}
				else
				{
					Log.d(LOG_TAG, "CheckStoragePermission NOT shouldShowRequestPermissionRationale iPermission = 1");
					// No explanation needed, we can request the permission.
					RequestStoragePermission();
				}				
			}

			// False whenever write access is missing, including right after starting a request; a
			// later grant reaches SendProfile through onRequestPermissionsResult.
			return false;
		}
		return true;
	}
}
