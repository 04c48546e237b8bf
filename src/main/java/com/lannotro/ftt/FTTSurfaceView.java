/*
 * GLSurfaceView that turns gamepad input into controller state held by FTTDeviceManager: joystick
 * X and Y values are forwarded raw, and key presses set or clear one bit per button.
 */
package com.lannotro.ftt;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class FTTSurfaceView extends GLSurfaceView
{
	public FTTSurfaceView(Context context)
	{
		super(context);
	}
	
	public FTTSurfaceView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
	}
	
	@Override public boolean onGenericMotionEvent( MotionEvent event )
	{
		InputDevice lInputDevice = event.getDevice();

		// Only events from joystick-class sources are consumed; others return false and fall
		// through to default handling.
		if( lInputDevice != null && (lInputDevice.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 )
		{
			InputDevice.MotionRange mrX1 = lInputDevice.getMotionRange( MotionEvent.AXIS_X );
			InputDevice.MotionRange mrX2 = lInputDevice.getMotionRange( MotionEvent.AXIS_X );

			float fMinX = mrX2.getMin();
			float fMaxX = mrX2.getMax();
			
			float fAxisX = event.getAxisValue( MotionEvent.AXIS_X );
			float fAxisY = event.getAxisValue( MotionEvent.AXIS_Y );
			
			FTTDeviceManager.SetControllerAxisX( fAxisX );
			FTTDeviceManager.SetControllerAxisY( fAxisY );

			return true;
		}
		else
		{
			return false;
		}		
	}
	
	// maps gamepad buttons to bits 0-27 and the d-pad to bits 28-31
	@Override public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		boolean bHandled = false;
		
		// Offsets from KEYCODE_BUTTON_A give bits 0 to 27, e.g. BUTTON_A itself is bit 0; other
		// codes try the d-pad range.
		int iFTTButton = keyCode - KeyEvent.KEYCODE_BUTTON_A;
		if( iFTTButton >= 0 && iFTTButton < 28 )
		{
			// matches controller button range
			bHandled = true;
		}
		else
		{
			// The four d-pad codes run consecutively from KEYCODE_DPAD_UP, so UP maps to bit 28
			// and RIGHT to bit 31, the int's sign bit.
			iFTTButton = keyCode - KeyEvent.KEYCODE_DPAD_UP;
			if( iFTTButton >= 0 && iFTTButton < 4 )
			{
				// matches d-pad range
				iFTTButton += 28;
				bHandled = true;
			}
		}

		if( bHandled )
		{
			FTTDeviceManager.SetControllerButtons( 1 << iFTTButton );
		}
		// Unmatched keys return false so default key handling still sees them.
		return bHandled;
	}

	@Override public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		boolean bHandled = false;
		
		int iFTTButton = keyCode - KeyEvent.KEYCODE_BUTTON_A;
		if( iFTTButton >= 0 && iFTTButton < 28 )
		{
			// matches controller button range
			bHandled = true;
		}
		else
		{
			iFTTButton = keyCode - KeyEvent.KEYCODE_DPAD_UP;
			if( iFTTButton >= 0 && iFTTButton < 4 )
			{
				// matches d-pad range
				iFTTButton += 28;
				bHandled = true;
			}
		}

		if( bHandled )
		{
			// Clears the same bit onKeyDown set for this key code.
			FTTDeviceManager.ClearControllerButtons( 1 << iFTTButton );
		}
			
		return bHandled;
	}
}
