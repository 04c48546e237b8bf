/*
 * Checks the graphics options store, the EGL config chooser and the choice between a Vulkan and a
 * GL surface, driving MainActivity under Robolectric. Options are addressed as (type, variant):
 * type 0 is the frame rate, 1 the quality and 2 the API, and the tests set variant 0 as the user's
 * choice and read variant 1 as the auto value. FTTGraphicsOptions, FTTBootManager and the
 * dls.vulkan property are static or process-wide, so each test sets what it needs first, and
 * noVulkan undoes the Vulkan switches after each test. Reboots are observed through a context that
 * counts them instead of acting on them.
 */
package com.lannotro.ftt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lannotro.dls3.EngineLog;
import com.lannotro.dls3.MainActivity;
import com.lannotro.dls3.VkSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/** Graphics options, the EGL config choice, the Vulkan or GL surface. */
@RunWith(RobolectricTestRunner.class)
public class GraphicsTest
{
    /**
     * Robolectric's application, whose files directory holds the GraphicsOptions.bin that
     * writeOptions writes and LoadFile reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts getPackageManager calls on the noReboot context; it starts at 0 in every test because
     * JUnit makes a new instance for each test method.
     */
    private int reboots;

    /**
     * JUnit runs this after every test, because the property and mPreventVulkan are process-wide
     * and would otherwise change whether the next test gets Vulkan.
     */
    @After
    public void noVulkan()
    {
        System.clearProperty("dls.vulkan");
        FTTBootManager.mPreventVulkan = false;
    }

    private ActivityController<MainActivity> start()
    {
        // Cleared before each build so a value left by earlier code can't change how MainActivity
        // starts; setup() then takes it through create, start and resume.
        FTTMainActivity.ms_bEnterSafeMode = false;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static ViewGroup frame(MainActivity a)
    {
        // The content view's first child is the activity's own root layout, and the tests look at
        // that layout's first child for the surface view.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The app's context, except that RebootGame only counts the reboot instead of exiting. */
    private Context noReboot()
    {
        // Each getPackageManager call on this wrapper adds one to reboots, and every other call
        // goes on to the application.
        return new ContextWrapper(app)
        {
            @Override
            public PackageManager getPackageManager()
            {
                reboots++;
                return null;
            }
        };
    }

    private static int user(int option)
    {
        // Reads the user variant of one option type: 0 frame rate, 1 quality or 2 API.
        return FTTGraphicsOptions.GetGraphicsOption(option, FTTGraphicsOptions.VARIANT_USER);
    }

    @Test
    public void graphicsOptionsSurviveARestart()
    {
        new EngineLog();
        ActivityController<MainActivity> c = start();
        // Swapped in after start() has run, so the counting context is the one in place when
        // ApplySettings runs.
        FTTGraphicsOptions.mContext = noReboot();
        // The engine's auto quality is HIGH, so choosing HIGH needs no reboot.
        FTTGraphicsOptions.SetGraphicsOption(1, FTTGraphicsOptions.VARIANT_AUTO, 3);
        // Frame rate 2, quality 3 (equal to the auto HIGH) and API 0 (auto): only the frame rate
        // is new, so reboots stays 0.
        FTTGraphicsOptions.ApplySettings(2, 3, 0);
        assertEquals(0, reboots);
        c.pause().stop().destroy();
        // Overwrites the in-memory user frame rate, so the assertion below can only pass if the
        // second start reads the saved 2 back from the file.
        FTTGraphicsOptions.SetGraphicsOption(0, 0, 1);
        start();
        assertEquals(Arrays.asList(2, 3, 0), Arrays.asList(user(0), user(1), user(2)));
    }

    private void writeOptions(int... values) throws Exception
    {
        // Mode 0 replaces the file, and DataOutputStream writes each int as four big-endian bytes;
        // the assertions below show the layout is version, frame rate, quality, API.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("GraphicsOptions.bin", 0)))
        {
            for (int v : values)
                out.writeInt(v);
        }
    }

    @Test
    public void optionsFileIgnoresOtherVersionsAndClamps() throws Exception
    {
        FTTGraphicsOptions.Initialize(app);
        // A first int of 1 is not the accepted version, so the whole file is ignored and the user
        // values stay 0.
        writeOptions(1, 2, 3, 1);
        FTTGraphicsOptions.LoadFile();
        assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(user(0), user(1), user(2)));
        // Each value is clamped to its option's range: -5 becomes 0, 99 becomes
        // QUALITY_SETTING_VHIGH, and 2 is kept.
        writeOptions(0, -5, 99, 2);
        FTTGraphicsOptions.LoadFile();
        assertEquals(Arrays.asList(0, FTTGraphicsOptions.QUALITY_SETTING_VHIGH, 2), Arrays.asList(user(0), user(1), user(2)));
        // Clamping also holds at the top for the other two types: frame rate 9 gives
        // FPS_SETTING_60FPS and API 7 gives API_SETTING_VULKAN.
        writeOptions(0, 9, 0, 7);
        FTTGraphicsOptions.LoadFile();
        assertEquals(Arrays.asList(FTTGraphicsOptions.FPS_SETTING_60FPS, 0, FTTGraphicsOptions.API_SETTING_VULKAN), Arrays.asList(user(0), user(1), user(2)));
        // With no file, LoadFile resets the API to 0 rather than keeping the Vulkan value just
        // loaded.
        app.deleteFile("GraphicsOptions.bin");
        FTTGraphicsOptions.LoadFile();
        assertEquals(0, user(2));
    }

    @Test
    public void rebootOnlyWhenTheEffectiveQualityOrApiChanges()
    {
        // Deleted first so options saved by an earlier test can't feed Initialize.
        app.deleteFile("GraphicsOptions.bin");
        FTTGraphicsOptions.Initialize(noReboot());
        // Auto quality 3 and auto API 2 are the effective values that each choice is compared
        // against.
        FTTGraphicsOptions.SetGraphicsOption(1, FTTGraphicsOptions.VARIANT_AUTO, 3);
        FTTGraphicsOptions.SetGraphicsOption(2, FTTGraphicsOptions.VARIANT_AUTO, 2);
        FTTGraphicsOptions.ApplySettings(2, 3, 2); // the auto values, named
        FTTGraphicsOptions.ApplySettings(1, 0, 0); // back to auto, only the frame rate changes
        assertEquals(0, reboots);
        // Quality 4 differs from the effective 3, so one reboot is asked for.
        FTTGraphicsOptions.ApplySettings(1, 4, 0);
        assertEquals(1, reboots);
        FTTGraphicsOptions.LoadFile(); // saved before the reboot
        assertEquals(4, user(1));
        // API 1 differs from the effective 2 while quality 4 is unchanged, so the API alone causes
        // the second reboot.
        FTTGraphicsOptions.ApplySettings(1, 4, 1);
        assertEquals(2, reboots);
    }

    @Test
    public void verifySetupNeedsEveryValueAndFlag()
    {
        // Options per type: 3 frame rates, 5 qualities, 4 APIs.
        int[] counts = { 3, 5, 4 };
        // Eighteen entries are needed, 3 types by 2 variants of values plus 3 + 5 + 4 availability
        // flags; skip 0 to 17 omits one of them and skip 18 omits none.
        for (int skip = 0; skip <= 18; skip++)
        {
            // Both maps are emptied each round so no entry from the previous round counts.
            FTTGraphicsOptions.settingHashmap.clear();
            FTTGraphicsOptions.availabilityHashmap.clear();
            // k runs on through both loops, so indices 0 to 5 are values and 6 to 17 are flags;
            // skip 7, for example, leaves out the flag for type 0, option 1.
            int k = 0;
            for (int t = 0; t < 3; t++)
                for (int v = 0; v < 2; v++)
                    if (k++ != skip)
                        FTTGraphicsOptions.SetGraphicsOption(t, v, 0);
            for (int t = 0; t < 3; t++)
                for (int o = 0; o < counts[t]; o++)
                    if (k++ != skip)
                        FTTGraphicsOptions.SetOptionAvailability(t, o, false);
            // Every flag is set to false, so only a flag's presence counts, and VerifySetup must
            // be true only in the round that skips nothing.
            assertEquals("missing " + skip, skip == 18, FTTGraphicsOptions.VerifySetup());
        }
    }

    /** A test EGL (a Proxy can't be used: EGL10's constants need the native EGL): configs as {r, g, b, a, depth, stencil}. */
    private static class Egl implements EGL10
    {
        /**
         * Configs handed to the chooser, kept as arrays so a test can assertSame the one that was
         * chosen.
         */
        final List<int[]> gles3 = new ArrayList<>(), gles2 = new ArrayList<>();
        /**
         * Maps an EGL attribute to its index in a config array.
         */
        static final List<Integer> ATTRS = Arrays.asList(EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE, EGL_DEPTH_SIZE, EGL_STENCIL_SIZE);

        static class Config extends EGLConfig
        {
            final int[] v;

            Config(int[] v)
            {
                this.v = v;
            }
        }

        public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] out, int size, int[] n)
        {
            // A spec whose second entry is 64 is answered from gles3, and any other from gles2.
            List<int[]> l = spec[1] == 64 ? gles3 : gles2;
            // A null out array is the count-only query, so the loop is skipped; otherwise it fills
            // at most size configs, and n[0] always reports the whole list.
            for (int i = 0; out != null && i < Math.min(size, l.size()); i++)
                out[i] = new Config(l.get(i));
            n[0] = l.size();
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attr, int[] v)
        {
            // An attribute outside ATTRS gives index -1 and throws, so the chooser may ask only
            // for these six.
            v[0] = ((Config) c).v[ATTRS.indexOf(attr)];
            return true;
        }

        int[] choose()
        {
            // Runs the real FTTConfigChooser with a null display and unwraps the chosen config's
            // array.
            return ((Config) new FTTConfigChooser().chooseConfig(this, null)).v;
        }

        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object o) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object o, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object o, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] a) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int w) { return null; }
        public EGLDisplay eglGetDisplay(Object o) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object o) { return false; }
    }

    private static void apiOptions(boolean vulkan, int user)
    {
        // Sets whether API option 3, Vulkan, is available, and sets the user's API choice in
        // variant 0.
        FTTGraphicsOptions.SetOptionAvailability(2, 3, vulkan);
        FTTGraphicsOptions.SetGraphicsOption(2, 0, user);
    }

    @Test
    public void configChooserTakesTheLowestScore()
    {
        Egl egl = new Egl();
        // Vulkan off and API auto, so the GLES3 list is tried first.
        apiOptions(false, 0);
        int[] deep = { 8, 8, 8, 0, 24, 8 }, depth16 = { 5, 6, 5, 0, 16, 8 }, noStencil = { 5, 6, 5, 0, 24, 0 };
        egl.gles3.addAll(Arrays.asList(depth16, deep, noStencil)); // scores 16, 8, 80
        assertSame(deep, egl.choose());
        // Without deep, depth16 at 16 beats noStencil at 80.
        egl.gles3.remove(deep);
        assertSame(depth16, egl.choose());
        egl.gles3.clear();
        // With both lists empty there is no config to choose, and the chooser throws.
        assertThrows(IllegalArgumentException.class, egl::choose);
    }

    @Test
    public void configChooserPrefersGles3UnlessOffOrMissing()
    {
        Egl egl = new Egl();
        // c3 is taken over c2 while GLES3 is allowed, even though c2 has 8-bit colour and alpha.
        int[] c3 = { 5, 6, 5, 0, 24, 8 }, poor = { 5, 6, 5, 0, 16, 0 }, c2 = { 8, 8, 8, 8, 24, 8 };
        egl.gles3.add(c3);
        egl.gles2.addAll(Arrays.asList(poor, c2));
        apiOptions(false, 0);
        assertSame(c3, egl.choose());
        // A GLES3 pick marks API option 2 available and makes 2 the auto API.
        assertTrue(FTTConfigChooser.ChoseGLES3Config());
        assertTrue(FTTGraphicsOptions.GetOptionAvailability(2, 2));
        assertEquals(2, FTTGraphicsOptions.GetGraphicsOption(2, 1));
        apiOptions(false, 1); // the user chose GLES2
        // From gles2, c2 wins over poor, which has 16-bit depth and no stencil.
        assertSame(c2, egl.choose());
        assertFalse(FTTConfigChooser.ChoseGLES3Config());
        egl.gles3.clear();
        apiOptions(false, 0);
        // With no GLES3 config the choice falls back to gles2, GLES3 is marked unavailable and the
        // auto API drops to 1.
        assertSame(c2, egl.choose());
        assertFalse(FTTGraphicsOptions.GetOptionAvailability(2, 2));
        assertEquals(1, FTTGraphicsOptions.GetGraphicsOption(2, 1));
        apiOptions(true, 0); // with Vulkan available the auto API stays Vulkan
        // The auto API is set to 3 beforehand, so reading 3 after a GL pick shows the chooser left
        // it alone.
        FTTGraphicsOptions.SetGraphicsOption(2, 1, 3);
        egl.choose();
        assertEquals(3, FTTGraphicsOptions.GetGraphicsOption(2, 1));
    }

    private void vulkanFeatures()
    {
        // A plain start shows Vulkan unavailable, so both system features are set on Robolectric's
        // shadow package manager before Vulkan can be reached.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.vulkan.level", true);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.vulkan.version", true);
    }

    /** Runs InitVulkan into a fresh frame; a GL view must be added exactly when it returns false. */
    private static boolean initVulkan(MainActivity a)
    {
        // A fresh frame makes child 0 the view that InitVulkan added, if any; -1 by -1 is
        // MATCH_PARENT both ways.
        FrameLayout fl = new FrameLayout(a);
        boolean vulkan = a.InitVulkan(fl, new FrameLayout.LayoutParams(-1, -1));
        assertEquals(!vulkan, fl.getChildAt(0) instanceof FTTSurfaceView);
        return vulkan;
    }

    @Test
    public void initVulkanFallsBackToGl()
    {
        EngineLog log = new EngineLog();
        MainActivity a = start().get();
        // Without the Vulkan features, the start builds a GL view, leaves option 3 unavailable and
        // never calls initializeVulkanEarly.
        assertTrue(frame(a).getChildAt(0) instanceof FTTSurfaceView);
        assertFalse(FTTGraphicsOptions.GetOptionAvailability(2, 3));
        assertTrue(log.calls("initializeVulkanEarly").isEmpty());
        vulkanFeatures();
        assertFalse(initVulkan(a)); // the engine can't start Vulkan
        // Even so, one initializeVulkanEarly call is made, Vulkan is marked available and the auto
        // API becomes 3.
        assertEquals(1, log.calls("initializeVulkanEarly").size());
        assertTrue(FTTGraphicsOptions.GetOptionAvailability(2, 3));
        assertEquals(3, FTTGraphicsOptions.GetGraphicsOption(2, 1));
        // With the property set, the user's choice decides, and GLES3 keeps GL.
        System.setProperty("dls.vulkan", "true");
        FTTGraphicsOptions.SetGraphicsOption(2, 0, 2); // the user chose GLES3
        assertFalse(initVulkan(a));
        FTTGraphicsOptions.SetGraphicsOption(2, 0, 0);
        FTTBootManager.mPreventVulkan = true; // after failed boots
        assertFalse(initVulkan(a));
        // Neither refusal above reached the engine: the count is still the 1 from the first call.
        assertEquals(1, log.calls("initializeVulkanEarly").size());
        FTTGraphicsOptions.SetGraphicsOption(2, 0, 3); // unless the user chose Vulkan
        assertTrue(initVulkan(a));
    }

    @Test
    public void vulkanSurfaceReportsAcquiredSizeAndLost()
    {
        EngineLog log = new EngineLog();
        vulkanFeatures();
        System.setProperty("dls.vulkan", "true");
        // The features and the property are set before start(), so the first child is a
        // VkSurfaceView and the cast holds.
        VkSurfaceView v = (VkSurfaceView) frame(start().get()).getChildAt(0);
        SurfaceHolder h = v.getHolder();
        // Comparing only from here leaves out the lines logged during startup.
        int from = log.lines().size();
        for (int i = 0; i < 2; i++)
        {
            v.surfaceCreated(h);
            // Both surfaceChanged calls pass the same 1080 by 1920 size; per the expected lines,
            // the first logs SetScreen(0, 0) and the second SetScreen(1920, 1080).
            v.surfaceChanged(h, 0, 1080, 1920);
            v.surfaceChanged(h, 0, 1080, 1920);
            v.surfaceDestroyed(h);
        }
        List<String> got = new ArrayList<>();
        for (String line : log.lines().subList(from, log.lines().size()))
            got.add(line.replaceFirst("^onVulkanSurfaceAcquired\\(.*", "acquired"));
        List<String> once = Arrays.asList("acquired", "SetScreen(0, 0)", "SetScreen(1920, 1080)", "onVulkanSurfaceLost()");
        List<String> twice = new ArrayList<>(once);
        // Both cycles must log the same four lines, so nothing from the first cycle carries into
        // the second.
        twice.addAll(once);
        assertEquals(twice, got);
    }
}
