/*
 * Chooses the EGL framebuffer configuration for a GLSurfaceView and prefers GLES3. chooseConfig
 * first checks for a GLES3-capable config on API 21 and above, and records GLES3 availability in
 * FTTGraphicsOptions. It also sets the automatic API choice there when Vulkan is not available,
 * and uses GLES3 unless the user option is GLES2. Otherwise a GLES2 config must exist or it
 * throws. It then fetches every matching config and scores each against a 5-6-5 colour, 24-bit
 * depth and 8-bit stencil target, keeping the lowest score. FTTContextFactory reads the static
 * choice through ChoseGLES3Config, so chooseConfig must run before the context is created.
 */
package com.lannotro.ftt;

import android.opengl.GLSurfaceView;
import android.os.Build;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class FTTConfigChooser implements GLSurfaceView.EGLConfigChooser {
   
	// Desired minimum config requirements
    private static final int EGL_OPENGL_ES2_BIT = 4;
    /**
     * Renderable-type bits, passed as the EGL_RENDERABLE_TYPE values in the two specs below.
     */
    private static final int EGL_OPENGL_ES3_BIT = 64;
    private static final int MIN_RED_SIZE   = 4;
    private static final int MIN_GREEN_SIZE = 4;
    private static final int MIN_BLUE_SIZE  = 4;
    private static final int MIN_ALPHA_SIZE = 0;
    /**
     * The MIN values are lower bounds passed to eglChooseConfig; the BEST values only steer the
     * scoring among the configs it returns.
     */
    private static final int MIN_DEPTH_SIZE = 16;
    private static final int MIN_STENCIL_SIZE = 0;

    // Desired optimal config
    private static final int BEST_RED_SIZE   = 5;
    private static final int BEST_GREEN_SIZE = 6;
    private static final int BEST_BLUE_SIZE  = 5;
    private static final int BEST_ALPHA_SIZE = 0;
    private static final int BEST_DEPTH_SIZE = 24;
    private static final int BEST_STENCIL_SIZE = 8;
   
    // Buffer for reading config attributes
    private int[] mValue = new int[1];
    
    // Config specs holding the minimum requirements for GLES2 and GLES3
    protected int[] mConfigSpec2 = new int[] {
    	    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
    	    EGL10.EGL_RED_SIZE, MIN_RED_SIZE,
    	    EGL10.EGL_GREEN_SIZE, MIN_GREEN_SIZE,
    	    EGL10.EGL_BLUE_SIZE, MIN_BLUE_SIZE,
    	    EGL10.EGL_ALPHA_SIZE, MIN_ALPHA_SIZE,
    	    EGL10.EGL_DEPTH_SIZE, MIN_DEPTH_SIZE,
    	    EGL10.EGL_STENCIL_SIZE, MIN_STENCIL_SIZE,
    	    EGL10.EGL_NONE
    };
    /**
     * Identical to mConfigSpec2 except for the renderable-type bit; mChoseGLES3Config decides
     * which spec the second query uses.
     */
    protected int[] mConfigSpec3 = new int[] {
    	    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES3_BIT,
    	    EGL10.EGL_RED_SIZE, MIN_RED_SIZE,
    	    EGL10.EGL_GREEN_SIZE, MIN_GREEN_SIZE,
    	    EGL10.EGL_BLUE_SIZE, MIN_BLUE_SIZE,
    	    EGL10.EGL_ALPHA_SIZE, MIN_ALPHA_SIZE,
    	    EGL10.EGL_DEPTH_SIZE, MIN_DEPTH_SIZE,
    	    EGL10.EGL_STENCIL_SIZE, MIN_STENCIL_SIZE,
    	    EGL10.EGL_NONE
    	};

    /**
     * Static so the context factory can see the result.
     */
    private static boolean mChoseGLES3Config = false;

    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) 
    {
    	int[] num_config = new int[1];
    	// Reset on every call so an earlier result does not carry over.
    	mChoseGLES3Config = false;
    	// Is there a GLES3 config available on this device?
		if (Build.VERSION.SDK_INT >= 21 && egl.eglChooseConfig(display, mConfigSpec3, null, 0, num_config) && num_config[0] > 0) {
			// Availability is recorded even when the user later forces GLES2.
			FTTGraphicsOptions.SetOptionAvailability(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.API_SETTING_GLES3, true);
			// When Vulkan is available, the automatic API choice is left untouched.
			if (FTTGraphicsOptions.GetOptionAvailability(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.API_SETTING_VULKAN) == false ) {
				FTTGraphicsOptions.SetGraphicsOption(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.VARIANT_AUTO, FTTGraphicsOptions.API_SETTING_GLES3);
			}
			// Only use GLES3 if it hasn't been switched off in the graphics options
			if (FTTGraphicsOptions.GetGraphicsOption(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.VARIANT_USER) != FTTGraphicsOptions.API_SETTING_GLES2) {
				// A user setting of GLES2 keeps this false, which sends control to the GLES2 check
				// below.
				mChoseGLES3Config = true;
			}
		} else {
			// This branch covers SDK levels below 21 and devices with no GLES3 config.
			if (FTTGraphicsOptions.GetOptionAvailability(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.API_SETTING_VULKAN) == false ) {
				// GLES3 is not available, so fall back to GLES2
				FTTGraphicsOptions.SetOptionAvailability(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.API_SETTING_GLES3, false);
				FTTGraphicsOptions.SetGraphicsOption(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.VARIANT_AUTO, FTTGraphicsOptions.API_SETTING_GLES2);
			}
		}
		
		// Otherwise make sure a GLES2 config exists
        if (!mChoseGLES3Config) {
            // This check also fills num_config with the GLES2 count used to size the array.
            if (!egl.eglChooseConfig(display, mConfigSpec2, null, 0, num_config) || num_config[0] == 0) {
                throw new IllegalArgumentException("eglChooseConfig failed");
            }
        }
    	
    	// On the GLES3 path, num_config still holds the count from the GLES3 check, so the array
    	// matches the spec queried next.
    	int numConfigs = num_config[0];

        EGLConfig[] configs = new EGLConfig[numConfigs];
        if (!egl.eglChooseConfig(display, mChoseGLES3Config ? mConfigSpec3 : mConfigSpec2, configs, numConfigs, num_config)) {
            throw new IllegalArgumentException("eglChooseConfig#2 failed");
        }
        EGLConfig config = chooseConfig(egl, display,
                configs);
        if (config == null) {
            throw new IllegalArgumentException("No config chosen");
        }
        return config;
    }
    
    private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,
            EGLConfig[] configs) {
    	
    	
        // Any config scoring above this is never picked; if none qualifies, the result is null and
        // the caller throws.
        int bestScore = 10000;     // Lower score is better
        EGLConfig result = null;
        for (EGLConfig config : configs) {
            // A failed attribute query reads as 0.
            int d = findConfigAttrib(egl, display, config,
                    EGL10.EGL_DEPTH_SIZE, 0);
            int s = findConfigAttrib(egl, display, config,
                    EGL10.EGL_STENCIL_SIZE, 0);
            int r = findConfigAttrib(egl, display, config,
                    EGL10.EGL_RED_SIZE, 0);
            int g = findConfigAttrib(egl, display, config,
                    EGL10.EGL_GREEN_SIZE, 0);
            int b = findConfigAttrib(egl, display, config,
                    EGL10.EGL_BLUE_SIZE, 0);
            int a = findConfigAttrib(egl, display, config,
                    EGL10.EGL_ALPHA_SIZE, 0);
            
            int curScore = 0;
            
            //Is Blue in correct range?
            if (b > BEST_BLUE_SIZE && b <= 8) {
            	// For each colour channel, sizes above the target up to 8 cost 1 per bit, and any
            	// other mismatch costs 10 per bit. For example, 8-8-8 colour costs 3+2+3=8, while
            	// 4-4-4 costs 10+20+10=40.
            	curScore += b - BEST_BLUE_SIZE;
            } else if (b != BEST_BLUE_SIZE) {
            	curScore += 10*Math.abs(b - BEST_BLUE_SIZE);
            }
            
            //Is Green in correct range?
            if (g > BEST_GREEN_SIZE && g <= 8) {
            	curScore += g - BEST_GREEN_SIZE;
            } else if (g != BEST_GREEN_SIZE) {
            	curScore += 10*Math.abs(g - BEST_GREEN_SIZE);
            }
            
            //Is Red in correct range?
            if (r > BEST_RED_SIZE && r <= 8) {
            	curScore += r - BEST_RED_SIZE;
            } else if (r != BEST_RED_SIZE) {
            	curScore += 10*Math.abs(r - BEST_RED_SIZE);
            }
            
            //Is Alpha in correct range?
            if (a > BEST_ALPHA_SIZE && a <= 8) {
            	// The alpha target is 0, so an 8-bit alpha adds 8.
            	curScore += a - BEST_ALPHA_SIZE;
            } else if (a != BEST_ALPHA_SIZE) {
            	curScore += 10*Math.abs(a - BEST_ALPHA_SIZE);
            }
            
            //Is depth in correct range?
            if (d > BEST_DEPTH_SIZE && d <= 32) {
            	curScore += d - BEST_DEPTH_SIZE;
            } else if (d != BEST_DEPTH_SIZE) {
            	
            	//A 16-bit depth buffer is penalised less than other mismatches
            	if ( d == 16) {
            		// 16-bit depth costs 2*8=16 rather than 80; a 32-bit depth costs 8.
            		curScore += 2*Math.abs(d - BEST_DEPTH_SIZE);
            	} else {
                	curScore += 10*Math.abs(d - BEST_DEPTH_SIZE);
            	}
            }
            
            //Is Stencil in correct range?
            if (s > BEST_STENCIL_SIZE && s <= 8) {
            	curScore += s - BEST_STENCIL_SIZE;
            } else if (s != BEST_STENCIL_SIZE) {
            	// A missing stencil costs 10*8=80, so configs with an 8-bit stencil are strongly
            	// preferred.
            	curScore += 10*Math.abs(s - BEST_STENCIL_SIZE);
            }
            
            //if we have equal or better, accept it
            if (curScore <= bestScore){
            	// Because the test is <=, the last config among equal scores wins.
            	bestScore = curScore;
            	result = config;
            }
        }
        
        return result;
    }
    
    private int findConfigAttrib(EGL10 egl, EGLDisplay display,
            			EGLConfig config, int attribute, int defaultValue) {
    	
    	// mValue is reused for every query rather than allocating a new array each time.
    	if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
    		return mValue[0];
    	}    	
    	return defaultValue;
    }
    
    public static boolean ChoseGLES3Config() {
    	// Read by FTTContextFactory.createContext to decide between a GLES3 and a GLES2 context.
    	return mChoseGLES3Config;
    }

}
