/*
 * Checks that rotation-vector events reach the engine as a 3×3 rotation matrix through
 * worldOriUpdated. They arrive only while FTTSensorManager has world orientation enabled and the
 * activity is resumed. A shadow rotation-vector sensor is added before the activity starts, so the
 * activity can find it. Events are pushed through the shadow SensorManager, and the resulting
 * calls are read back from EngineLog as text, which assertMatrix parses.
 */
package com.lannotro.dls3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.lannotro.ftt.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

/**
 * World orientation: rotation-vector events reach the engine's worldOriUpdated.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorTest
{
    /**
     * H is sqrt(0.5), about 0.7071, the sine and cosine of 45 degrees, so the vector (0, 0, H, H)
     * is a quarter turn about z.
     */
    private static final float H = (float) Math.sqrt(0.5);

    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    private SensorManager sensors;
    private EngineLog log;
    private ActivityController<MainActivity> controller;

    @Before
    public void start()
    {
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(sensor);
        FTTMainActivity.ms_bEnterSafeMode = false;
        log = new EngineLog();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sends a rotation vector and returns what the engine received for each event so far. */
    private List<String> rotate(float... quaternion)
    {
        // Each event goes to every registered listener; only the engine calls it causes are
        // returned.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(quaternion).setTimestamp(1).build());
        return log.calls("worldOriUpdated");
    }

    private static void assertMatrix(float[] expected, String call)
    {
        // The call text has the form name(a, b, ...); the numbers between the brackets are parsed
        // and compared with a 1e-5 tolerance.
        String[] parts = call.substring(call.indexOf('(') + 1, call.length() - 1).split(", ");
        float[] got = new float[parts.length];
        for (int i = 0; i < parts.length; i++)
            got[i] = Float.parseFloat(parts[i]);
        assertArrayEquals(call, expected, got, 1e-5f);
    }

    @Test
    public void rotationEventReachesWorldOriUpdated()
    {
        FTTSensorManager.enableWorldOri();
        // A quarter turn about z gives the row-major matrix [0 -1 0; 1 0 0; 0 0 1].
        List<String> calls = rotate(0, 0, H, H);
        assertEquals(1, calls.size());
        assertMatrix(new float[] { 0, -1, 0, 1, 0, 0, 0, 0, 1 }, calls.get(0));
    }

    @Test
    public void eventsReachTheEngineOnlyWhileEnabledAndInForeground()
    {
        // Events sent before enabling, while paused and while disabled never reach the engine, so
        // the one event after re-enabling is the only call.
        rotate(0, 0, 0, 1);
        FTTSensorManager.enableWorldOri();
        controller.pause();
        rotate(0, 0, 0, 1);
        controller.resume();
        FTTSensorManager.disableWorldOri();
        assertEquals(0, rotate(0, 0, 0, 1).size());
        FTTSensorManager.enableWorldOri();
        assertEquals(1, rotate(0, 0, 0, 1).size());
    }

    @Test
    public void aTurnedScreenRemapsTheMatrix()
    {
        // With the display turned to ROTATION_90, the identity rotation (0, 0, 0, 1) comes out
        // remapped as a quarter turn the other way, [0 1 0; -1 0 0; 0 0 1].
        shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        FTTSensorManager.enableWorldOri();
        assertMatrix(new float[] { 0, 1, 0, -1, 0, 0, 0, 0, 1 }, rotate(0, 0, 0, 1).get(0));
    }
}
