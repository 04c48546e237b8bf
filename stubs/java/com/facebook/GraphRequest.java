// Stand-in for the Facebook SDK (a sign-in service): a local Graph that answers "me" with the signed-in user and
// "me/friends" with the friends listed in the JSON array file that the system property facebook.graph names.
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest
{
	public interface GraphJSONObjectCallback
	{
		void onCompleted(JSONObject object, GraphResponse response);
	}

	public interface GraphJSONArrayCallback
	{
		void onCompleted(JSONArray objects, GraphResponse response);
	}

	private final AccessToken mAccessToken;
	private final GraphJSONObjectCallback mMeCallback;
	private final GraphJSONArrayCallback mFriendsCallback;
	private Bundle mParameters = new Bundle();
	private String mVersion;

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback meCallback, GraphJSONArrayCallback friendsCallback)
	{
		mAccessToken = accessToken;
		mMeCallback = meCallback;
		mFriendsCallback = friendsCallback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback)
	{
		return new GraphRequest(accessToken, callback, null);
	}

	public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback)
	{
		return new GraphRequest(accessToken, null, callback);
	}

	public void setParameters(Bundle parameters)
	{
		mParameters = parameters;
	}

	public void setVersion(String version)
	{
		mVersion = version;
	}

	void run()
	{
		Log.d("GraphRequest", "GET /" + mVersion + (mMeCallback != null ? "/me " : "/me/friends ") + mParameters);
		Object result = null;
		FacebookRequestError error = null;
		if (mAccessToken == null || AccessToken.getCurrentAccessToken() == null)
		{
			error = new FacebookRequestError(190, "OAuthException", "An active access token must be used to query information about the current user.");
		}
		else
		{
			try
			{
				result = mMeCallback != null ? me() : friends();
			}
			catch (IOException | JSONException e)
			{
				error = new FacebookRequestError(-1, e.getClass().getSimpleName(), e.getMessage());
			}
		}
		GraphResponse response = new GraphResponse(error);
		if (mMeCallback != null)
		{
			mMeCallback.onCompleted((JSONObject) result, response);
		}
		else
		{
			mFriendsCallback.onCompleted((JSONArray) result, response);
		}
	}

	/**
	 * The same fields are returned whatever the "fields" parameter asks, whereas the Graph API
	 * returns only the fields requested.
	 */
	private static JSONObject me() throws JSONException
	{
		Profile profile = Profile.getCurrentProfile();
		return new JSONObject()
			.put("id", profile.getId())
			.put("name", profile.getName())
			.put("first_name", profile.getFirstName())
			.put("last_name", profile.getLastName())
			.put("picture", new JSONObject().put("data", new JSONObject().put("url", "https://graph.facebook.com/" + profile.getId() + "/picture")));
	}

	private JSONArray friends() throws IOException, JSONException
	{
		String sFile = System.getProperty("facebook.graph");
		JSONArray all = sFile == null ? new JSONArray() : new JSONArray(new String(Files.readAllBytes(Paths.get(sFile)), StandardCharsets.UTF_8));
		// One page of at most "limit" friends (the Graph default is 25)
		int limit = Integer.parseInt(mParameters.getString("limit", "25"));
		// Only the first page is ever given: offsets and cursors are ignored and no paging data is
		// returned, unlike the Graph API.
		JSONArray page = new JSONArray();
		for (int i = 0; i < all.length() && i < limit; i++)
		{
			page.put(all.get(i));
		}
		return page;
	}
}
