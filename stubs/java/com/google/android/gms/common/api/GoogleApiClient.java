// Stand-in for Google Play services (sign-in and game service): a client that signs in a local
// player. Connecting never fails; onConnected is posted to the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final Context mContext;
		private ConnectionCallbacks mCallbacks;

		public Builder(Context context)
		{
			mContext = context.getApplicationContext();
		}

		/**
		 * Keeps only the last callbacks given; the real builder notifies every one added.
		 */
		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			mCallbacks = callbacks;
			return this;
		}

		// The local sign-in cannot fail, so the listener is never called.
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			return this;
		}

		/**
		 * The API is ignored; the real builder also refuses build() when no API was added.
		 */
		public Builder addApi(Api api)
		{
			return this;
		}

		public Builder addScope(Scope scope)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(mContext, mCallbacks);
		}
	}

	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private volatile boolean mConnecting;
	private volatile boolean mConnected;

	private GoogleApiClient(Context context, ConnectionCallbacks callbacks)
	{
		mContext = context;
		mCallbacks = callbacks;
	}

	public Context getContext()
	{
		return mContext;
	}

	public void connect()
	{
		if (mConnecting || mConnected)
		{
			return;
		}
		mConnecting = true;
		new Handler(Looper.getMainLooper()).post(() ->
		{
			// A disconnect made before this runs cancels the sign-in.
			if (mConnecting)
			{
				mConnecting = false;
				mConnected = true;
				mCallbacks.onConnected(null);
			}
		});
	}

	public void disconnect()
	{
		mConnecting = false;
		mConnected = false;
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public boolean isConnecting()
	{
		return mConnecting;
	}
}
