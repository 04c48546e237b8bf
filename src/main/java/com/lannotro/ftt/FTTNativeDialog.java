/*
 * Builds Android alert dialogs for the native side and reports which button was pressed through
 * FTTJNI.NativeDialogButton, using 0 for the first option, 1 for the second and 2 for the third.
 * Each overload fills an AlertDialog.Builder on the calling thread, then posts create and show to
 * the UI thread of the shared static activity, so SetMainActivity must run before any dialog is
 * requested. Dialogs are not cancelable, so a button press is the only path that ends them.
 */
package com.lannotro.ftt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class FTTNativeDialog
{
	/**
	 * Context for every builder, inflation and UI-thread post in all three overloads; it is set
	 * only through SetMainActivity.
	 */
	static protected FTTMainActivity m_Act = null;
	static public void SetMainActivity( FTTMainActivity activity ) { m_Act = activity; };
	
	/**
	 * generic native dialog
	 */
	public void ShowNativeDialog( String title, String message, String sOption1, String sOption2, String sOption3 )
	{
		
		// A null option string leaves that button off the dialog entirely.
		AlertDialog.Builder builder = new AlertDialog.Builder(m_Act);
		builder.setTitle(title)
		       .setMessage(message)
	           .setCancelable(false);

		//callback for positive button
		if (sOption1 != null)
		{
			builder.setPositiveButton(sOption1, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int id)
			    {
			    	FTTJNI.NativeDialogButton( 0 );
			    }
	
			});
		}

		//callback for negative button
		if (sOption2 != null)
		{
			builder.setNegativeButton(sOption2, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int id)
			    {
			    	FTTJNI.NativeDialogButton( 1 );
			    }
	
			});
		}
	
		//callback for neutral button
		if (sOption3 != null)
		{
			builder.setNeutralButton(sOption3, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					FTTJNI.NativeDialogButton( 2 );
				}
	
			});
		}
		
		
		// runOnUiThread only calls run() on the wrapping Thread, which delegates to the inner
		// Runnable, so no new thread is started; the dialog is created and shown on the UI thread
		// after the builder was filled on the caller's thread.
		m_Act.runOnUiThread(new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog alert = builder.create();		
				alert.show();	
				
			}
		}));
		
		return;
		
	}
	
	/**
	 * generic native dialog with a custom layout
	 */
	public void ShowNativeDialog(final String title, final String message, final String sOption1, final String sOption2, final String sOption3, int iDialogResourceId, int iMessageResourceId)
	{
		// Negative ids are treated as absent and nothing is shown; zero passes this check.
		if(iDialogResourceId < 0 || iMessageResourceId < 0)
			return;
		
		//Get the layout inflator
		LayoutInflater li = (LayoutInflater) m_Act.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		//Inflate the custom view
		View layout = li.inflate(iDialogResourceId, null, false);
		// Keeps the layout's scrollbars drawn permanently rather than fading them out.
		layout.setScrollbarFadingEnabled(false);
		// iMessageResourceId must name a TextView inside the inflated layout; the message goes
		// there instead of through setMessage.
		TextView tvMessage = (TextView)layout.findViewById(iMessageResourceId);		
		//Set the message text
		tvMessage.setText(message);

		final AlertDialog.Builder builder = new AlertDialog.Builder(m_Act);
		builder.setTitle(title);
		builder.setView(layout);
		builder.setCancelable(false);

		//callback for positive button
		if (sOption1 != null)
		{
			builder.setPositiveButton(sOption1, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int id)
			    {
			    	FTTJNI.NativeDialogButton( 0 );
			    }
	
			});
		}

		//callback for negative button
		if (sOption2 != null)
		{
			builder.setNegativeButton(sOption2, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int id)
			    {
			    	FTTJNI.NativeDialogButton( 1 );
			    }
	
			});
		}
	
		//callback for neutral button
		if (sOption3 != null)
		{
			builder.setNeutralButton(sOption3, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					FTTJNI.NativeDialogButton( 2 );
				}
	
			});
		}	
		
		m_Act.runOnUiThread(new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog alert = builder.create();
				alert.show();					
			}
		}));		
		
		return;
		
	}
	
	/**
	 * Static variant whose ok, cancel and later buttons are views inside the custom layout rather
	 * than dialog buttons, so all three ids must exist in it. Because they are plain views, ok (0)
	 * and cancel (1) only report to native code and leave the dialog open.
	 */
	static public void ShowNativeDialog(final String title, final String message, final String sOption1, final String sOption2, final String sOption3, int iDialogResourceId, int iMessageResourceId, int iButtonOk, int iButtonCancel, int iButtonLater)
	{
		if(iDialogResourceId < 0 || iMessageResourceId < 0)
			return;
		
		//Get the layout inflator
		LayoutInflater li = (LayoutInflater) m_Act.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		//Inflate the custom view
		View layout = li.inflate(iDialogResourceId, null, false);
		layout.setScrollbarFadingEnabled(false);
		//Set the message text
		((TextView)layout.findViewById(iMessageResourceId)).setText(message);

		Button okButton = (Button) layout.findViewById(iButtonOk);
		okButton.setText(sOption1);
		Button cancelButton = (Button) layout.findViewById(iButtonCancel);
		cancelButton.setText(sOption2);
		final Button laterButton = (Button) layout.findViewById(iButtonLater);
		laterButton.setText(sOption3);

		final AlertDialog.Builder builder = new AlertDialog.Builder(m_Act);
		builder.setTitle(title);
		builder.setView(layout);
		builder.setCancelable(false);

		okButton.setOnClickListener(new View.OnClickListener() 
		{
	       @Override
	       public final void onClick(final View v) 
	       {
	    	   FTTJNI.NativeDialogButton( 0 );
	       }
	    } 
		);

		cancelButton.setOnClickListener(new View.OnClickListener() 
		{

		        @Override
	        	 public final void onClick(final View v) 
		        {
		        	FTTJNI.NativeDialogButton( 1 );
		        }
		    } 
			);
		
		m_Act.runOnUiThread(new Thread(new Runnable() 
		{
	        @Override
	         public final void run() 
	        {
	        	final AlertDialog alert = builder.create();
		        // The later listener is attached here rather than with the others because it
		        // dismisses the dialog, and the AlertDialog only exists after create() runs on the
		        // UI thread.
		        laterButton.setOnClickListener(new View.OnClickListener() 
		        {

		            @Override
		        	public void onClick(final View v) 
		        	{
		            	FTTJNI.NativeDialogButton( 2 );
			        	alert.dismiss();
		            }

		        }
			);
	        				        	
	        	alert.show();
	        }
		}));		
		return;
		
	}
}
