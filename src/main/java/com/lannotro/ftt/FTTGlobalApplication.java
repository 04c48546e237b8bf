/*
 * Application subclass that installs MultiDex as soon as the base context attaches and creates the
 * shared tracker in onCreate. GetAdjustTracker rebuilds the tracker from the main activity's
 * application context whenever the static field is still null.
 */
package com.lannotro.ftt;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public class FTTGlobalApplication extends android.app.Application {
	
	protected static FTTAdjustTracker adjustTracker;
	
	@Override
	public void onCreate() {
		adjustTracker = new FTTAdjustTracker(this);
		super.onCreate();
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs before onCreate, so classes in secondary dex files are loadable when the tracker is
		// built.
		MultiDex.install(this);
	}

	public static Object GetAdjustTracker()
	{
		if (adjustTracker == null)
		{
			if (FTTMainActivity.mThis != null)
			{
				Context appContext = FTTMainActivity.mThis.getApplicationContext();
				if (appContext != null)
					adjustTracker = new FTTAdjustTracker((Application)appContext);
			}
		}
		return adjustTracker;
	}

}
