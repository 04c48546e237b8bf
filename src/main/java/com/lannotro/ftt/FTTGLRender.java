/*
 * Drives the native engine from a GLSurfaceView: every frame calls one engine step, and size
 * changes are sent larger side first, so 1080x1920 arrives as 1920, 1080.
 */
package com.lannotro.ftt;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FTTGLRender implements GLSurfaceView.Renderer
{
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// Larger side first, as VkSurfaceView does.
		if(height > width)
			FTTJNI.SetScreen(height, width);
		else
			FTTJNI.SetScreen(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		// Called on the renderer's GL thread, so the engine step runs there.
		FTTJNI.step();
	}
}
