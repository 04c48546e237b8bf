/*
 * Turns rotation-vector readings into a 3x3 rotation matrix in screen coordinates and sends its
 * nine values to the engine in row-major order. The axes follow the display rotation that
 * FTTSensorManager reports for each event.
 */
package com.lannotro.ftt;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

public class FTTSensorListener implements SensorEventListener
{
	/**
	 * Both buffers are reused for every event, so no arrays are allocated per reading.
	 */
	private final float[] mRotation = new float[9];
	private final float[] mRemapped = new float[9];

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// event.values is read as a rotation vector, whatever sensor fired.
		SensorManager.getRotationMatrixFromVector(mRotation, event.values);

		float[] m = mRemapped;
		// Axes are remapped to follow the screen; e.g. at 90 degrees the device Y axis becomes the
		// screen X axis.
		switch(FTTSensorManager.getDisplayRotationForSensor())
		{
			case Surface.ROTATION_90:
				SensorManager.remapCoordinateSystem(mRotation, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, m);
				break;
			case Surface.ROTATION_180:
				SensorManager.remapCoordinateSystem(mRotation, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, m);
				break;
			case Surface.ROTATION_270:
				SensorManager.remapCoordinateSystem(mRotation, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, m);
				break;
			default:
				// At ROTATION_0, or any other value, the unmapped matrix is sent as it is.
				m = mRotation;
				break;
		}

		FTTJNI.worldOriUpdated(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
