/*
 * Sends touch, gamepad, joystick and back events through MainActivity and its game view, then
 * checks what reaches the engine or the static controller state in FTTDeviceManager. EngineLog
 * records the engine calls for the touch and back tests. The other tests read the button mask and
 * axes back from FTTDeviceManager, which is static and is cleared before each of them. Device
 * presence is faked through the InputManager shadow.
 */
package com.lannotro.dls3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.*;

import com.lannotro.ftt.FTTChartboostManager;
import com.lannotro.ftt.FTTDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;

import java.util.Arrays;

/** Touch, gamepad and back as MainActivity and its surface view pass them on. */
@RunWith(RobolectricTestRunner.class)
public class InputTest
{
    private static MainActivity start()
    {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Pointers with ids 3 and 7 at (10, 20) and (30, 40); x doubles as the AXIS_X value of a stick.
    private static MotionEvent event(int action, int pointers, int source)
    {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++)
        {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = 3 + 4 * i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 20 * i;
            coords[i].y = 20 + 20 * i;
        }
        return MotionEvent.obtain(0, 0, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, source, 0);
    }

    @Test
    public void twoFingerTouchReachesAddTouchPerPointer()
    {
        EngineLog log = new EngineLog();
        MainActivity activity = start();
        // ACTION_MOVE is action 2 and reports both pointers. The pointer-down is masked to action
        // 5 and reports only pointer index 1, whose id is 7.
        assertTrue(activity.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 2, InputDevice.SOURCE_TOUCHSCREEN)));
        // The second pointer goes down: only it is told, by its id, not its index.
        assertTrue(activity.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, InputDevice.SOURCE_TOUCHSCREEN)));
        assertEquals(Arrays.asList("AddTouch(10, 20, 2, 3)", "AddTouch(30, 40, 2, 7)", "AddTouch(30, 40, 5, 7)"), log.calls("AddTouch"));
    }

    private static MainActivity startWithNoButtons()
    {
        new EngineLog();
        // -1 has all 32 bits set, so no button left from an earlier test shows up in the asserted
        // masks.
        FTTDeviceManager.ClearControllerButtons(-1);
        return start();
    }

    private static View surface()
    {
        // The game's surface view is the first child of the first view under the content frame,
        // and it is the view the key tests send to.
        return ((ViewGroup) ((ViewGroup) startWithNoButtons().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private static boolean key(View view, int action, int code)
    {
        return view.dispatchKeyEvent(new KeyEvent(action, code));
    }

    private static KeyEvent pad(int action, int code)
    {
        // Device id 1 with SOURCE_GAMEPAD, so the key counts as coming from a pad.
        return new KeyEvent(0, 0, action, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    @Test
    public void gamepadButtonAndAxisSentToTheWindowReachTheControllerState()
    {
        MainActivity activity = startWithNoButtons();
        assertTrue(activity.dispatchKeyEvent(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X)));
        // BUTTON_X is three key codes past BUTTON_A, so it sets bit 3.
        assertEquals(1 << 3, FTTDeviceManager.GetControllerButtons());

        // Axis values come straight from the pointer, so x 10 and y 20 are read back unscaled,
        // even though the range is -100 to 100.
        MotionEvent stick = event(MotionEvent.ACTION_MOVE, 1, InputDevice.SOURCE_JOYSTICK);
        ((ShadowInputEvent) Shadow.extract(stick)).setDevice(new InputDevice.Builder().setSources(InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -100, 100, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -100, 100, 0, 0, 0).build());
        assertTrue(activity.dispatchGenericMotionEvent(stick));
        assertEquals(10, FTTDeviceManager.GetControllerAxisX(), 0);
        assertEquals(20, FTTDeviceManager.GetControllerAxisY(), 0);

        assertTrue(activity.dispatchKeyEvent(pad(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X)));
        assertEquals(0, FTTDeviceManager.GetControllerButtons());
    }

    @Test
    public void aPadCountsAsConnectedOnlyWhilePresent()
    {
        // With no pad added yet, the check finds no pad; each call rescans the input devices, so
        // removing the device is noticed on the next call.
        FTTDeviceManager.CheckControllerConnected();
        assertFalse(FTTDeviceManager.GetControllerConnected());
        InputManager input = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        shadowOf(input).addInputDevice(new InputDevice.Builder().setId(7).setSources(InputDevice.SOURCE_GAMEPAD).build());
        FTTDeviceManager.CheckControllerConnected();
        assertTrue(FTTDeviceManager.GetControllerConnected());
        shadowOf(input).removeInputDevice(7);
        FTTDeviceManager.CheckControllerConnected();
        assertFalse(FTTDeviceManager.GetControllerConnected());
    }

    @Test
    public void buttonBitsHoldTogetherAndDpadTakesBits28To31()
    {
        View view = surface();
        key(view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        for (int code = KeyEvent.KEYCODE_DPAD_UP; code <= KeyEvent.KEYCODE_DPAD_RIGHT; code++)
            assertTrue(key(view, KeyEvent.ACTION_DOWN, code));
        // BUTTON_A is bit 0. DPAD_UP through DPAD_RIGHT take bits 28 to 31 in key-code order, so
        // all four pressed give 0xF0000001.
        assertEquals(0xF0000001, FTTDeviceManager.GetControllerButtons());
        assertTrue(key(view, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        // DPAD_LEFT is the third d-pad code, bit 30, so releasing it turns 0xF into 0xB.
        assertEquals(0xB0000001, FTTDeviceManager.GetControllerButtons());
        // Past the buttons and no d-pad key: nothing is set (key-up could never clear it).
        assertFalse(key(view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A + 28));
        assertEquals(0xB0000001, FTTDeviceManager.GetControllerButtons());
    }

    @Test
    public void backReachesTheEngineUnlessAnAdShows()
    {
        EngineLog log = new EngineLog();
        MainActivity activity = start();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // One back press gives one engine call, and the activity is not finished by it.
        assertEquals(1, log.calls("backButtonPressed").size());
        assertFalse(activity.isFinishing());

        FTTChartboostManager.Init();
        FTTChartboostManager.CacheInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FTTChartboostManager.ShowInterstitial());
        shadowOf(Looper.getMainLooper()).runOneTask(); // the ad shows and stays up
        assertTrue(FTTChartboostManager.IsDisplayed());
        // While the interstitial is displayed, back goes to the ad, so the engine count stays at
        // 1.
        activity.onBackPressed();
        assertEquals(1, log.calls("backButtonPressed").size());
    }
}
