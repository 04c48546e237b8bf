// Stand-in for the Facebook SDK (a sign-in service): signs in a local user, who accepts every permission asked
// but those that the system property facebook.declined lists (comma-separated).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class LoginManager
{
	private static final int REQUEST_CODE = 64206;
	private static final LoginManager sInstance = new LoginManager();

	private CallbackManager mCallbackManager;
	private FacebookCallback<LoginResult> mCallback;
	private Set<String> mAsked;

	public static LoginManager getInstance()
	{
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
	{
		mCallbackManager = callbackManager;
		mCallback = callback;
		callbackManager.registerCallback(REQUEST_CODE, this::onActivityResult);
	}

	/**
	 * The activity is unused, and read and publish permissions are not told apart, whereas the
	 * real SDK rejects a publish permission in a read login.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		logIn(permissions);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions)
	{
		logIn(permissions);
	}

	public void logOut()
	{
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}

	private void logIn(Collection<String> permissions)
	{
		mAsked = new HashSet<>(permissions);
		mAsked.removeAll(Arrays.asList(System.getProperty("facebook.declined", "").split(",")));
		// There is no login screen: its "OK" result arrives at once
		CallbackManager callbackManager = mCallbackManager;
		new Handler(Looper.getMainLooper()).post(() -> callbackManager.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null));
	}

	private boolean onActivityResult(int resultCode, Intent data)
	{
		if (mAsked == null)
		{
			return false;
		}
		Set<String> permissions = mAsked;
		mAsked = null;
		if (resultCode != Activity.RESULT_OK)
		{
			mCallback.onCancel();
			return true;
		}
		AccessToken previous = AccessToken.getCurrentAccessToken();
		if (previous != null)
		{
			permissions.addAll(previous.getPermissions());
		}
		AccessToken.setCurrentAccessToken(new AccessToken(permissions));
		if (Profile.getCurrentProfile() == null)
		{
			Profile.setCurrentProfile(new Profile("100000000000001", "Local", "User"));
		}
		Log.i("LoginManager", "signed in with " + permissions);
		mCallback.onSuccess(new LoginResult());
		return true;
	}
}
