package com.lannotro.ftt;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

/**
 * The rotation-vector listener is registered only while orientation is enabled, the app is in the
 * foreground and a sensor exists.
 */
public class FTTSensorManager
{
	static final String TAG = "FTTSensorManager";

	private static FTTSensorListener mSensorListener;
	private static Sensor mRotVecSensor;
	private static SensorManager mSensorManager;
	private static boolean mbInBackground;
	private static boolean mbRotVecEnabled;
	private static boolean mbRotVecListenerActive;
	private static FTTMainActivity mActivity;

	public static void OnCreate( FTTMainActivity activity )
	{
		mActivity = activity;
		mSensorListener = new FTTSensorListener();

		// sensor enumeration
		mSensorManager = (SensorManager) mActivity.getSystemService( Context.SENSOR_SERVICE );
		
		// try to get game-rotation Quaternion sensor first (newer + more accurate)
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 )
		{
			// Game rotation vector exists from API 18 and ignores the magnetic field. It is null
			// where the device lacks it.
			mRotVecSensor = mSensorManager.getDefaultSensor( Sensor.TYPE_GAME_ROTATION_VECTOR );
		}
		// if that's not available, just grab the Rotation Quaternion sensor.
		if( mRotVecSensor == null )
		{
			mRotVecSensor = mSensorManager.getDefaultSensor( Sensor.TYPE_ROTATION_VECTOR );
		}
		
		// assume we're initially in the background. Assume we can't immediately enable our world ori listener
		mbInBackground = true;
		mbRotVecEnabled = false;
		mbRotVecListenerActive = false;
	}

	public static void onResume()
	{
		// we're not in the background anymore
		mbInBackground = false;
		updateRotVecListener();
	}
	
	public static void onPause()
	{
		// If we're paused then we're in the background.
		mbInBackground = true;
		updateRotVecListener();
	}
	
	// Platform World Orientation support
	public static boolean isWorldOriSupported() 
	{ 
		// False until OnCreate has found one of the two sensors.
		return (mRotVecSensor != null); 
	}

	public static boolean isWorldOriEnabled()
	{
		return mbRotVecEnabled;
	}
	
	public static void enableWorldOri()
	{
		mbRotVecEnabled = true;
		updateRotVecListener();
	}
	
	public static void disableWorldOri()
	{
		mbRotVecEnabled = false;
		updateRotVecListener();
	}

	public static void updateRotVecListener()
	{
		// Note: this will still show the latest world ori sensor event even after we're paused. This is not a big deal, since
		// it will be ignored if we're still in the background
		boolean bRotVecListenerActive = mbRotVecEnabled && !mbInBackground && isWorldOriSupported();

		// Register and unregister happen only on a change, so repeated calls never register twice.
		if( bRotVecListenerActive != mbRotVecListenerActive )
		{
			mbRotVecListenerActive = bRotVecListenerActive;
			if( bRotVecListenerActive )
			{
				mSensorManager.registerListener( mSensorListener, mRotVecSensor, SensorManager.SENSOR_DELAY_GAME );
			}
			else
			{
				// Without a sensor argument this removes the listener from every sensor.
				mSensorManager.unregisterListener( mSensorListener );
			}
		}
	}

	public static int getDisplayRotationForSensor()
	{
		// Returns a Surface.ROTATION_* constant, needed to remap sensor axes to the screen.
		return mActivity.getWindowManager().getDefaultDisplay().getRotation();
	}
	
}
