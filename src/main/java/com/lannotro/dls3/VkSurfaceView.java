/*
 * Passes the drawing surface's size to native code through FTTJNI.SetScreen whenever the parent
 * surface view reports that the surface was gained or resized.
 */
package com.lannotro.dls3;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.lannotro.ftt.FTTJNI;
import com.lannotro.ftt.FTTVkSurfaceView;

public class VkSurfaceView extends FTTVkSurfaceView {
    private static final String TAG = "VKSurfaceView";

    public VkSurfaceView(Context context)
    {
        super(context);
    }

    public VkSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onSurfaceChanged(boolean bFirstSurface, boolean bSizeChanged, int width, int height)
    {
        // A newly gained surface is first reported as 0 by 0. If the size also changed in the same
        // callback, the real size follows immediately.
        if (bFirstSurface)
        {
            Log.d(TAG, "Calling FTTJNI.SetScreen because we just gained the surface");
            FTTJNI.SetScreen(0, 0);
        }

        if (bSizeChanged)
        {
            Log.d(TAG, "Calling FTTJNI.SetScreen because we just changed size");
            // The larger side is always passed first. For example, a 1080 by 1920 surface is sent
            // as 1920, 1080, so native code receives landscape-ordered dimensions.
            if (height > width)
                FTTJNI.SetScreen(height, width);
            else
                FTTJNI.SetScreen(width, height);
        }
    }
}
