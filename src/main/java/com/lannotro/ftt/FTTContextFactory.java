package com.lannotro.ftt;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates a GLES3 context when FTTConfigChooser chose a GLES3 config. It falls back to GLES2 if
 * that creation reports an error.
 */
public class FTTContextFactory implements GLSurfaceView.EGLContextFactory {
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_OPENGL_ES2_BIT = 4;
	private static final int EGL_OPENGL_ES3_BIT = 64;
	private static final int EGL_SUCCESS = 0x3000;
	
	// OpenGLES version: major in the upper 16 bits, minor in the lower 16 bits
	static int openGLESContextVersion;

	public static void SetOpenGLESVersion(int major, int minor) {
		// (3, 0) packs to 0x30000 and (2, 0) to 0x20000. A minor of 65536 or more would spill into
		// the major bits.
		openGLESContextVersion = major << 16 | minor; 
	}
	
	public static int GetGLESVersion() {
		// Packed version, as stored above
		return openGLESContextVersion;
	}
	
	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
		// Create a GLES3 or GLES2 context, depending on the config that was chosen
		int[] egl_context_versionGLES3 = { EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE };
		int[] egl_context_versionGLES2 = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
		if (FTTConfigChooser.ChoseGLES3Config() == true) {
			EGLContext returnValueGL3 = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, egl_context_versionGLES3);
			SetOpenGLESVersion(3, 0);

        	// Test trying to create a GLES3 context.  If we fail to do it, then drop back to GLES2
        	if (egl.eglGetError() != EGL_SUCCESS) {
        		// eglGetError reports the error of the create call just above, so any failure
        		// there triggers the fallback.
        		if (FTTGraphicsOptions.GetOptionAvailability(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.API_SETTING_VULKAN) == false) {
					FTTGraphicsOptions.SetGraphicsOption(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.VARIANT_AUTO, FTTGraphicsOptions.API_SETTING_GLES2);
        		}

				//Mark the GLES3 option as unavailable
				FTTGraphicsOptions.SetOptionAvailability(FTTGraphicsOptions.GRAPHICS_OPTION_API, FTTGraphicsOptions.API_SETTING_GLES3, false);
				// The failed context is released before retrying with the same config.
				egl.eglDestroyContext(display, returnValueGL3);
				// Create and return a default GLES2 context
				returnValueGL3 = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, egl_context_versionGLES2);
				SetOpenGLESVersion(2, 0);
        	}

			// In either branch, the stored version matches the context returned.
			return returnValueGL3;
		} else {
			SetOpenGLESVersion(2, 0);
			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, egl_context_versionGLES2);
		}

	}

	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext egl_context) {
		// Destroy the egl context
		egl.eglDestroyContext(display, egl_context);
	}
}
