// Stand-in for the Facebook SDK (a sign-in service): runs a Graph request later on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class GraphRequestAsyncTask
{
	private final GraphRequest mRequest;

	public GraphRequestAsyncTask(GraphRequest request)
	{
		mRequest = request;
	}

	public void execute()
	{
		// The request runs on the main thread itself, not on a background thread.
		new Handler(Looper.getMainLooper()).post(mRequest::run);
	}
}
