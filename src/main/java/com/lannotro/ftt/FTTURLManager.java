/*
 * Lets any thread open a webpage by posting the request to the UI thread of the activity stored by
 * SetActivity.
 */
package com.lannotro.ftt;

public class FTTURLManager 
{
	static FTTMainActivity mActivity;
	
	public static void SetActivity( FTTMainActivity activity )
	{
		mActivity = activity;
	}

	public static void OpenWebpage( final String sURL, final boolean bRequestChooserDialog )		
	{
		mActivity.runOnUiThread( new Thread( new Runnable( ) {
			public final void run() {
				mActivity.OpenWebpage( sURL, bRequestChooserDialog );
			}
		} ) );
	}
}
