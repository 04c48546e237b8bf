/*
 * Bridges a SurfaceView's lifecycle to the native Vulkan renderer: creation hands the Surface to
 * the engine, destruction tells it the surface is gone, and each change reaches onSurfaceChanged,
 * which subclasses override, with flags for first-after-create and size-changed. The view
 * registers itself as its own holder callback.
 */
package com.lannotro.ftt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class FTTVkSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * True from surfaceCreated until the next surfaceChanged reads it.
	 */
	private boolean mbFirstSurface = false;
	private int mWidth = 0;
	private int mHeight = 0;

	public FTTVkSurfaceView(Context context)
	{
		super(context);
		// Both constructors register the callback, so the surface events arrive however the view
		// is built.
		getHolder().addCallback(this);
	}

	public FTTVkSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		getHolder().addCallback(this);
	}

	// Called on each surface change; bFirstSurface only on the first one after acquiring it.
	protected void onSurfaceChanged(boolean bFirstSurface, boolean bSizeChanged, int width, int height)
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		FTTJNI.onVulkanSurfaceAcquired(holder.getSurface());
		mbFirstSurface = true;
		// A new surface gets its size reported again after SetScreen(0, 0), even if unchanged.
		mWidth = 0;
		mHeight = 0;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Because surfaceCreated zeroes the stored size, the first change after a new surface
		// always counts as a size change, e.g. 1920x1080 against 0x0.
		boolean bSizeChanged = width != mWidth || height != mHeight;
		mWidth = width;
		mHeight = height;
		// Read, then cleared, so only the first change after creation sees true.
		boolean bFirstSurface = mbFirstSurface;
		mbFirstSurface = false;
		onSurfaceChanged(bFirstSurface, bSizeChanged, width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		FTTJNI.onVulkanSurfaceLost();
	}

	// The engine hears of pause and resume through FTTJNI.appPaused/appResumed; the surface
	// itself comes and goes through the callbacks above.
	public void onPause()
	{
	}

	public void onResume()
	{
	}
}
