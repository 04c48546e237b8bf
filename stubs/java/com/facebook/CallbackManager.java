// Stand-in for the Facebook SDK (a sign-in service): routes dialog results to the callbacks registered for their request codes.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManager
{
	public interface Callback
	{
		boolean onActivityResult(int resultCode, Intent data);
	}

	public static class Factory
	{
		public static CallbackManager create()
		{
			return new CallbackManager();
		}
	}

	private final Map<Integer, Callback> mCallbacks = new HashMap<>();

	private CallbackManager()
	{
	}

	public void registerCallback(int requestCode, Callback callback)
	{
		mCallbacks.put(requestCode, callback);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Callback callback = mCallbacks.get(requestCode);
		return callback != null && callback.onActivityResult(resultCode, data);
	}
}
