/*
 * Wraps the Facebook SDK for one host activity: logging in with read permissions, fetching the
 * player's picture URL and friend list, sharing a photo, asking for publish permission, and
 * logging app events and purchases. A login runs from Login through AttemptLogin and the SDK
 * callback into OnLoginCompletion. That method sends two asynchronous Graph requests whose
 * callbacks both call TryConfirmLogin, and only the later of the two reports the connection
 * through FTTJNI. Init must run first, because it creates the callback manager that
 * OnActivityResult feeds and sets the activity that most calls use. The friend list, score list
 * and picture URL are shared state that Logout clears and the index-based getters read, while the
 * leaderboard methods are empty hooks for subclasses.
 */
package com.lannotro.ftt;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract so each project supplies its own key hash and setup; subclasses can also override the
 * empty leaderboard hooks further down.
 */
abstract public class FTTFacebookManager
{
	/**
	 * Used to reach the UI thread, open the login and share dialogs, query the package manager and
	 * build event loggers; Init, onResume and onPause each replace it.
	 */
	protected Activity mActivity = null;

	/**
	 * Static, so every instance shares it. OnLoginCompletion sets it to null, and TryConfirmLogin
	 * waits until the me request has stored a URL. GetOurPictureURL returns null for both null and
	 * empty.
	 */
	private static String msOurPictureURL = "";
	private int m_iStringResID;
	/**
	 * Created in Init and shared by the login callback, every share dialog callback and
	 * OnActivityResult, which hands it activity results so those callbacks fire.
	 */
	private CallbackManager m_callbackManager;

	// Post to Timeline
	private final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * Set by HavePermissions when it asks for publish permission, so that the next
	 * OnLoginCompletion resumes score work instead of redoing the full login; cancel, error and
	 * Logout clear it.
	 */
	private boolean pendingPublishReauthorization = false;
    /**
     * Once true, HavePermissions answers true without looking at the token again, until Logout
     * resets it.
     */
    private boolean completedPublishAuthorization = false;
    
    final private String LOG_TAG = "FacebookManager";
    /**
     * Null until the friends request of the current login has been handled; TryConfirmLogin waits
     * on it and the friend getters index into it.
     */
    private ArrayList<CFacebookUser> mFriendList = null;
    /**
     * Read by the score getters, which return -1 or null while it is null.
     */
    private ArrayList<CFacebookUser> mScoresList = null;
    /**
     * True from AttemptLogin until a login callback ends. Login returns early while it is set, and
     * OnActivityResult forwards results only while this is set or a valid token exists.
     */
    private boolean mbLoggingIn = false;
    /**
     * Keeps TryConfirmLogin to one report per login; OnLoginCompletion resets it before sending
     * its requests.
     */
    private boolean mbLoginConfirmed = false;
    private long mlOurScore;
    private int miUpdatedScore = -1;
    /**
     * When true, login failures and successful shares also show a toast with the details.
     */
    private boolean mbIsTesthook = false;

	/**
	 * Graph API version set on both requests sent by OnLoginCompletion; SetAPIVersion replaces it
	 * for requests built afterwards.
	 */
	private String m_sAPIVersion = "v2.12";

    
	abstract public String GetKeyHash();		// Returns the project's Facebook key hash
	abstract public void Setup();

	/**
	 * Must be called before any other method: it initializes the SDK with the application context
	 * and creates the callback manager that login, sharing and OnActivityResult rely on.
	 */
	public void Init(Activity activity, int iStringResID)
	{
		FacebookSdk.sdkInitialize(activity.getApplicationContext());

		// Setup
		mActivity = activity;
		m_callbackManager = CallbackManager.Factory.create();

		m_iStringResID = iStringResID;

		// The returned hash is not kept here.
		GetKeyHash();
	}


	/**
	 * Returns the token string even if it has expired, or an empty string when there is no token;
	 * TryConfirmLogin treats an empty result as a failed login.
	 */
	public String GetAccessToken()
	{
		if( AccessToken.getCurrentAccessToken() != null )
		{
			String sToken = AccessToken.getCurrentAccessToken().getToken();
			if( sToken != null )
			{
				return sToken;
			}
		}

		return "";
	}
	
	
	/**
	 * Only re-points mActivity at the resumed activity, as onPause does, so later dialogs and
	 * loggers use the current instance.
	 */
	public void onResume( FTTMainActivity activity )
	{
		mActivity = activity;
	}
	
	public void onPause( FTTMainActivity activity )
	{
		mActivity = activity;
	}

	public void SetIsTesthook( boolean bIsTesthook )
	{
		mbIsTesthook = bIsTesthook;
	}

	/**
	 * OnActivityResult uses this to decide whether the callback manager should see a result.
	 */
	public boolean LoggedOrLoggingIn()
	{
		return mbLoggingIn || LoggedIn();
	}

	/**
	 * With a valid token it skips the SDK dialog and goes straight to OnLoginCompletion on the UI
	 * thread to fetch the picture and friends again; otherwise it starts AttemptLogin.
	 */
	public void Login()
	{
		// Just get out if we're in the login process. This will prevent things getting re-entrant
		if( mbLoggingIn )
		{
			return;
		}

		if( LoggedIn() )
		{
			// The Thread is used only as a Runnable: runOnUiThread calls its run on the UI thread
			// and no new thread is started.
			mActivity.runOnUiThread
			(
				new Thread
				(
					new Runnable()
					{
						@Override
						public void run()
						{
							OnLoginCompletion();
						}
					}
				)
			);
		}
		else
		{
			AttemptLogin();
		}
    }
	
	/**
	 * Registers the login callback on the shared callback manager, then asks for public_profile
	 * and user_friends. The result reaches the callback only through OnActivityResult. The me
	 * request's error path calls this again to start over.
	 */
	private void AttemptLogin()
	{
		// Set before the dialog opens, so a second Login call made while the dialog is up returns
		// early.
		mbLoggingIn = true;

		// Once registered, this callback also receives the result of the publish request that
		// HavePermissions sends through the same LoginManager, which is why OnLoginCompletion
		// checks pendingPublishReauthorization.
		LoginManager.getInstance().registerCallback
		(
			m_callbackManager,
	        new FacebookCallback<LoginResult>()
	        {
		        @Override
		        public void onSuccess(LoginResult loginResult)
		        {
		        	// OnLoginCompletion clears mbLoggingIn itself.
		        	OnLoginCompletion();
		        }

		        @Override
		        public void onCancel()
		        {
					// Callback is made on the main UI thread so no need to use mActivity.runOnUiThread()
		        	mbLoggingIn = false;
		        	// Cleared so a cancelled publish request does not turn the next successful
		        	// login into a publish resume. The cancel case reports code -3.
		        	pendingPublishReauthorization = false;

					// Just remove the access token so we're logged out officially
			        DeleteAccessToken();

					FTTJNI.failedToConnectToFacebook( "Cancelled", -3 );
		        }

		        @Override
		        public void onError(FacebookException exception)
		        {
					// Callback is made on the main UI thread so no need to use mActivity.runOnUiThread()
		        	mbLoggingIn = false;
		        	pendingPublishReauthorization = false;

		        	// If a valid token survives the error it is logged out; without one, testhook
		        	// builds show the error text instead.
		        	if( LoggedIn() )
					{
						LoginManager.getInstance().logOut();
					}
					else
					{
						if( mbIsTesthook )
						{
							FTTDeviceManager.SendToastMessage( "Failed to log into Facebook: " + exception.toString(), Toast.LENGTH_LONG );
						}
					}

					// The code depends on connectivity: -2 when GetInternetConnectivity is above
					// zero, and -4 when it is zero or less.
					if( FTTDeviceManager.GetInternetConnectivity() > 0 )
					{
						FTTJNI.failedToConnectToFacebook( exception.toString(), -2 );
					}
					else
					{
						FTTJNI.failedToConnectToFacebook( exception.toString(), -4 );
					}
		        }
	        }
		);

		// Posted to the UI thread in the same way as in Login, with the Thread object serving only
		// as the Runnable.
		mActivity.runOnUiThread
		(
			new Thread
			(
				new Runnable()
				{
					@Override
					public void run()
            		{
						// Attempt initial login
						LoginManager.getInstance().logInWithReadPermissions
						(
							mActivity,
							Arrays.asList( "public_profile", "user_friends" )
						);
	        		}
	        	}
			)
		);
	}

	/**
	 * Takes one of two paths. After a publish reauthorization it only resumes the score work and
	 * returns. Otherwise it resets the picture, the friend list and the confirmation flag, then
	 * sends the me and friends requests, each of whose callbacks ends in TryConfirmLogin.
	 */
	private void OnLoginCompletion()
	{
    	mbLoggingIn = false;

    	if( pendingPublishReauthorization )
    	{
    		// Cleared first, so that a later login takes the normal path.
    		pendingPublishReauthorization = false;

    		// If it's the publish permission that's been added, check and re-log on for high score updates
    		if( HavePermissions( false ) )
    		{
    			// A score of zero or more resumes that score update; the initial -1 reads friend
    			// scores instead. Both targets are subclass hooks, and if the permission is still
    			// missing nothing is resumed.
    			if( miUpdatedScore >= 0 )
    			{
    				UpdateScore( miUpdatedScore );
    			}
    			else
    			{
        			ReadFriendScores();
    			}
            }

    		// Returns without resetting the picture and friend list, so the data from the earlier
    		// login stays in place.
    		return;
    	}
    	// Otherwise do the normal connection stuff

    	// Both results arrive asynchronously; TryConfirmLogin waits until both are set
		msOurPictureURL = null;
		mFriendList = null;
		mbLoginConfirmed = false;

    	// Our details and picture
        GraphRequest requestMe = GraphRequest.newMeRequest
        (
    		AccessToken.getCurrentAccessToken(),
        	new GraphRequest.GraphJSONObjectCallback()
			{
                @Override
                public void onCompleted( JSONObject user, GraphResponse response )
				{
                    try
					{
	                    // An error of any code restarts the login, but only codes of zero or more
	                    // are shown and logged. The picture stays null, so this round never
	                    // confirms, and the new login sends its own requests.
	                    FacebookRequestError error = response.getError();
	                    if( error != null )
	                    {
	                    	if( error.getErrorCode() >= 0 )
	                    	{
	        	                FTTDeviceManager.SendToastMessage( error.getErrorMessage(), Toast.LENGTH_SHORT );
	        	                Log.e( "Facebook", "Facebook newMeRequest error: " + error.toString() );
	                    	}
	
	                    	// Start fresh again with a new log in
	                    	AttemptLogin();
	                    }
	                    else if( user != null )
	                    {
		                    // getJSONObject and getString throw JSONException for a missing key
		                    // rather than returning null, so missing fields end up in the catch
		                    // below.
		                    JSONObject aPicture = user.getJSONObject( "picture" );
		                    if( aPicture != null )
		                    {
		                    	JSONObject aData = aPicture.getJSONObject( "data" );
		                    	if( aData != null )
		                    	{
		                        	msOurPictureURL = aData.getString( "url" );
		                    	}
		                    }
	                    }
                    }
                    catch( JSONException e )
					{
                    	Log.e( "Facebook", "Get URL error: " + e.toString() );
					}

                    // Called whatever happened above; it acts only once both results are in.
                    TryConfirmLogin();
				}
            }
		);

        Bundle userParameters = new Bundle();
        // Requests only the picture field, at 100 by 100; the name getters read
        // Profile.getCurrentProfile rather than this response.
        userParameters.putString( "fields", "picture.width(100).height(100)" );
        requestMe.setParameters( userParameters );
        requestMe.setVersion( m_sAPIVersion );

		// Executed as an AsyncTask, so the request runs in the background.
		new GraphRequestAsyncTask( requestMe ).execute();

        // Friends
        GraphRequest requestFriends = GraphRequest.newMyFriendsRequest
        (
    		AccessToken.getCurrentAccessToken(),
            new GraphRequest.GraphJSONArrayCallback()
			{
                @Override
                public void onCompleted( final JSONArray users, GraphResponse response )
				{
                	if( users != null )
                	{
    					// The JSON array is parsed on a new worker thread, so getFriendsComplete
    					// and TryConfirmLogin run off the UI thread. The list is filled before it
    					// is set, so a login confirmed meanwhile never sees part of it. On a
    					// JSONException the list keeps the friends read so far and
    					// getFriendsComplete is not sent, but TryConfirmLogin still runs.
    					new Thread
    	            	(
    	        			new Runnable()
    	            		{
    	        				@Override
    	    					public void run()
    	        				{
	                    			ArrayList<CFacebookUser> friendList = new ArrayList<CFacebookUser>();
	                    			try
	                    			{
	                    				for( int i = 0; i < users.length(); i++ )
	                    				{
	                    					// Add this to the list and store initial info
	                    					JSONObject friend = users.getJSONObject( i );
	                    					if( friend != null )
	                    					{
	                    						CFacebookUser User = new CFacebookUser();
	
	                    						User.sID = friend.getString( "id" );
	                    						User.sName = friend.getString( "name" );
	                    						User.sFirstName = friend.getString( "first_name" );
	                    						User.sLastName = friend.getString( "last_name" );

	                    						// Picture URL
	                    						User.sPictureURL = "";
	                    						JSONObject aPicture = friend.getJSONObject( "picture" );
	                    						if( aPicture != null )
	                    						{
	                    							JSONObject aData = aPicture.getJSONObject( "data" );
	                    							if( aData != null )
	                    							{
	                    								User.sPictureURL = aData.getString( "url" );
	                    							}
	                    						}

	                    						// Because getJSONObject throws instead of returning
	                    						// null, every earlier element was added, so i equals
	                    						// the list size here and this appends in array
	                    						// order.
	                    						friendList.add( i, User );
	                    					}
	                    				}
	                    				mFriendList = friendList;

	            	            		// Tell the native side how many friends we have
	                    				if( mFriendList != null )
	                    				{
	            	                		FTTJNI.getFriendsComplete( mFriendList.size() );
	                    				}
	                    				else
	                    				{
	            	                		FTTJNI.getFriendsComplete( 0 );
	                    				}
	                    			}
	                    			catch( JSONException e )
	                    			{
	            	                	Log.e( "Facebook", "Friend exception: " + e.toString() );
	                    				mFriendList = friendList;
	                    			}
	                    			TryConfirmLogin();
	                    		}
	        				}
    	            	).start();
                	}
                	else
                	{
                		// A failed friends request still ends the login, with no friends.
                		mFriendList = new ArrayList<CFacebookUser>();
                		TryConfirmLogin();
                	}
				}
            }
        );

        Bundle parameters = new Bundle();
        // These fields match the four getString calls and the picture lookup in the parser above.
        parameters.putString( "fields", "id,name,first_name,last_name,picture.width(100).height(100)" );
        // At most 100 friends come back in one response, and no further pages are requested.
        parameters.putString( "limit", "100" );
        requestFriends.setParameters( parameters );
        requestFriends.setVersion( m_sAPIVersion );

		new GraphRequestAsyncTask( requestFriends ).execute();
	}

	/**
	 * Called from both Graph callbacks, in either order and possibly from different threads. It
	 * reports the connection only once both the picture URL and the friend list have been set, so
	 * whichever callback finishes second sends areConnectedToFacebook, once per login.
	 */
	private synchronized void TryConfirmLogin()
	{
		// Check if we have the required details yet
		if( msOurPictureURL == null )
		{
			return;
		}

		if( mFriendList == null )
		{
			return;
		}

		if( mbLoginConfirmed )
		{
			return;
		}
		mbLoginConfirmed = true;

		// Both requests are back, so report the connection if we have a token
		String sToken = GetAccessToken();
		// An empty token counts as a lost session. Logout runs, which nulls the friend list and
		// picture again, and code -2 is reported.
		if( sToken.length() > 0 )
		{
			FTTJNI.areConnectedToFacebook( sToken );
			FTTDeviceManager.SendToastMessage( "Facebook Sign-in Complete", Toast.LENGTH_LONG );
		}
		else
		{
			Logout();
			FTTJNI.failedToConnectToFacebook( "Missing token", -2 );
		}
	}

	/**
	 * Logs out of the SDK only while the token is valid, but always clears local state: both
	 * publish flags, the friend and score lists, and the picture URL. With the picture null, a
	 * callback still in flight cannot confirm a login.
	 */
	public void Logout()
	{
		if( LoggedIn() )
		{
			LoginManager.getInstance().logOut();
		}

		pendingPublishReauthorization = false;
	    this.completedPublishAuthorization = false;

	    // Cleared before it is nulled, so any caller still holding the old list reference sees it
	    // empty.
	    if( mFriendList != null )
	    {
	    	mFriendList.clear();
	    	mFriendList = null;
	    }

		if( mScoresList != null )
	    {
			mScoresList.clear();
			mScoresList = null;
	    }

		msOurPictureURL = null;
	}

	/**
	 * A token that exists but has expired counts as logged out here, while GetAccessToken would
	 * still return its string.
	 */
	public boolean LoggedIn()
	{
		AccessToken token = AccessToken.getCurrentAccessToken();
		return token != null && !token.isExpired();
	}

	/**
	 * Static, so it needs no instance. Unlike Logout it ignores expiry and leaves the cached lists
	 * and flags alone.
	 */
	public static void DeleteAccessToken()
	{
		if( AccessToken.getCurrentAccessToken() != null )
		{
			LoginManager.getInstance().logOut();
		}
	}
	
	/**
	 * Looks up the Facebook app's package. An installed but disabled app counts as unavailable,
	 * and NameNotFoundException, thrown when the package is absent, also gives false.
	 */
	public boolean IsFacebookAppInstalled()
	{
    	PackageManager pm = mActivity.getPackageManager();
    	String packageName = "com.facebook.katana";
    	boolean isFacebookAvailable;

    	try
		{
            ApplicationInfo facebookInfo = pm.getApplicationInfo( packageName, 0 );
            isFacebookAvailable = facebookInfo.enabled ? true : false;
            if( !isFacebookAvailable )
            {
                Log.d( "Facebook", "Facebook app not enabled" );
            }
    	}
    	catch( PackageManager.NameNotFoundException e )
    	{
            isFacebookAvailable = false;
    	}
    	
    	return isFacebookAvailable;
	}
	
	/**
	 * Results are dropped unless logged in or logging in, so the login and share callbacks see
	 * results only while a session exists or is being made.
	 */
	public void OnActivityResult( int requestCode, int resultCode, Intent data )
	{
		if( LoggedOrLoggingIn() )
		{
			m_callbackManager.onActivityResult( requestCode, resultCode, data );
		}
	}
	
	public void onSaveInstanceState( Bundle outState )
	{
	}
	
	/**
	 * Does nothing unless logged in and the share dialog can show photo content. sImageURL is read
	 * as a local file path by BitmapFactory.decodeFile, which returns null when it cannot decode.
	 * sToURL becomes the content URL of the post.
	 */
	public void Post( final String sCaption, final String sImageURL, final String sToURL )
	{
		if( LoggedIn() )
		{
			mActivity.runOnUiThread
			(
				new Thread
				(
					new Runnable()
					{
						@Override
						public void run()
						{
							if( ShareDialog.canShow( SharePhotoContent.class ) )
							{
								// A new dialog and callback are made for each post; the result
								// reaches the callback through OnActivityResult and the shared
								// callback manager.
								ShareDialog shareDialog = new ShareDialog( mActivity );

								shareDialog.registerCallback
								(
									m_callbackManager,
							        new FacebookCallback<Sharer.Result>()
							        {
								        @Override
								        public void onSuccess( Sharer.Result result )
								        {
											if( mbIsTesthook )
											{
												FTTDeviceManager.SendToastMessage( "Story published: " + result.getPostId(), Toast.LENGTH_SHORT );
											}

											FTTJNI.facebookPostSucceeded();
								        }

								        // A cancelled share reports nothing to the native side.
								        @Override
								        public void onCancel()
								        {
								        }

								        @Override
								        public void onError( FacebookException error )
								        {
								            // Errors show a toast whether or not testhook is set,
								            // and nothing is reported to the native side.
								            FTTDeviceManager.SendToastMessage( "Failed to share to Facebook, error: " + error.toString(), Toast.LENGTH_LONG );
								        }
							        }
								);

					            // Build the share
					            Bitmap bitmap = BitmapFactory.decodeFile( sImageURL );
				    			SharePhoto photo = new SharePhoto.Builder()
					                .setBitmap( bitmap )
					                .setCaption( sCaption )
					                .build();
					    	
				    			SharePhotoContent content = new SharePhotoContent.Builder()
					    			.addPhoto( photo )
					    			.setContentUrl( Uri.parse( sToURL ) )
					    			.build();

					    		shareDialog.show( content );
							}
	        			}
	        		}
				)
			);
		}
	}

	/**
	 * This getter and the three name getters below read the SDK's cached profile, not the me
	 * request, and return null while there is no current profile.
	 */
	public String GetFacebookID()
	{
		Profile profile = Profile.getCurrentProfile();
		if( profile != null )
		{
			return profile.getId();
		}
		
		return null;
	}

	public String GetFacebookName()
	{
		Profile profile = Profile.getCurrentProfile();
		if( profile != null )
		{
			return profile.getName();
		}
		
		return null;
	}

	public String GetFacebookFirstName()
	{
		Profile profile = Profile.getCurrentProfile();
		if( profile != null )
		{
			return profile.getFirstName();
		}
		
		return null;
	}

	public String GetFacebookLastName()
	{
		Profile profile = Profile.getCurrentProfile();
		if( profile != null )
		{
			return profile.getLastName();
		}
		
		return null;
	}

	/**
	 * Maps both the pending null and an empty string to null, so callers test for one value only.
	 */
	public String GetOurPictureURL()
	{
		if( ( msOurPictureURL != null ) && ( !msOurPictureURL.isEmpty() ) )
		{
			return msOurPictureURL;
		}
		
		return null;
	}

	public int GetNumberOfFriends()
	{
		if( mFriendList != null )
		{
			return mFriendList.size();
		}
		
		return 0;
	}
	
	/**
	 * Returns null when there is no list or the index is at or past the end.
	 */
	public String GetFriendID( int iIndex )
	{
		if( ( mFriendList != null ) && ( iIndex < mFriendList.size() ) )
		{
			return mFriendList.get( iIndex ).sID;
    	}
		
		return null;
	}

	/**
	 * Linear search by ID that returns the first match, or -1 when there is no list or no match.
	 */
	public int GetFriendPosition( String sID )
	{
		if( mFriendList != null )
		{
			for( int i = 0; i < mFriendList.size(); i++ )
			{
				if( mFriendList.get( i ).sID.equals( sID ) )
				{
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Also returns null when the friend's picture URL is empty, so callers see a single value for
	 * no picture.
	 */
	public String GetFriendPictureURL( int iIndex )
	{
		if( ( mFriendList != null ) && ( iIndex < mFriendList.size() ) )
		{
			CFacebookUser User = mFriendList.get( iIndex );
			if( User.sPictureURL.length() > 0 )
			{
				return User.sPictureURL;
			}
    	}
		
		return null;
	}

	/**
	 * Checks the player's own ID first, so asking with our ID returns our picture URL. Otherwise
	 * it scans the friends, and a match with an empty URL lets the scan continue.
	 */
	public String GetFriendPictureURLFromID( String sID )
	{
		// Check if it's us first
		Profile profile = Profile.getCurrentProfile();
		if( profile != null && sID.equals( profile.getId() ) )
		{
			return GetOurPictureURL();
		}

		// So it's a friend
		if( mFriendList != null )
		{
			for( int i = 0; i < mFriendList.size(); i++ )
			{
				CFacebookUser User = mFriendList.get( i );
				if( sID.equals( User.sID ) )
				{
					if( User.sPictureURL.length() > 0 )
					{
						return User.sPictureURL;
					}
				}
			}
		}

		return null;
	}

	public String GetFriendName( int iIndex )
	{
		if( mFriendList != null )
		{
			return mFriendList.get( iIndex ).sName;
    	}
		
		return null;
	}

	public String GetFriendFirstName( int iIndex )
	{
		if( mFriendList != null )
		{
			return mFriendList.get( iIndex ).sFirstName;
    	}
		
		return null;
	}

	public String GetFriendLastName( int iIndex )
	{
		if( mFriendList != null )
		{
			return mFriendList.get( iIndex ).sLastName;
    	}
		
		return null;
	}
	
	public void ReadScore()
	{
		// Override me for leaderboards
	}

	public void ReadFriendScores()
	{
		// Override me for leaderboards
	}
	
	public void ReadFriendScore( int iFriendIndex )
	{
		// Override me for leaderboards
	}
	
	public void UpdateScore( int iScore )
	{
		// Override me for leaderboards
	}
	
	public void DeleteScore()
	{
		// Override me for leaderboards
	}
	
	public void Shutdown()
	{
		// Override me for leaderboards
	}

	/**
	 * Inserts before the first entry with a higher score, keeping the list in ascending order with
	 * ties placed after existing equal scores. Example: with 10, 20, 30, a new 20 fails at index 0
	 * and 1 and goes in at index 2. If no entry is higher, it is appended. mScoresList must be
	 * non-null.
	 */
	private void StoreScore( String sID, int iScore, int iPosition )
	{
		CFacebookUser aUser = new CFacebookUser();
		aUser.sID = sID;
		aUser.iScore = iScore;
		aUser.iPosition = iPosition;

		int iAdded;
		int iListLength = mScoresList.size();

		if( iListLength == 0 )
		{
			mScoresList.add( 0, aUser );
		}
		else
		{
			// Add in our score, increasing order
			iAdded = 0;
			for( int ii = 0; ii < mScoresList.size(); ii++ )
			{
				CFacebookUser bUser = mScoresList.get( ii );
				if( iScore < bUser.iScore )
				{
					mScoresList.add( ii, aUser );
					iAdded = 1;
					break;
				}
			}
			
			if( iAdded == 0 )
			{
				mScoresList.add( iListLength, aUser );
			}
		}
	}

	/**
	 * Copies each score entry's name and picture from our profile or the matching friend, and
	 * copies the score and position back onto that friend. Entries that match neither keep their
	 * values, and nothing happens without a profile or a score list.
	 */
	private void SetMissingValuesInScoresList()
	{
		// Fill in names and pictures for the scores from our profile and the friends list
		Profile profile = Profile.getCurrentProfile();
		if( ( profile == null ) || ( mScoresList == null ) )
		{
			return;
		}

		for( int ii = 0; ii < mScoresList.size(); ii++ )
		{
			CFacebookUser aScoreUser = mScoresList.get( ii );
			if( aScoreUser.sID.equals( profile.getId() ) )
			{
				// Set it to us
				aScoreUser.sName = profile.getName();
				aScoreUser.sPictureURL = GetOurPictureURL();
			}
			else if( mFriendList != null )
			{
				// Possibly set it to a friend
				for( int iii = 0; iii < mFriendList.size(); iii++ )
				{
					CFacebookUser aFriend = mFriendList.get( iii );
					if( aFriend.sID.equals( aScoreUser.sID ) )
					{
						aScoreUser.sName = aFriend.sName;
						aScoreUser.sPictureURL = aFriend.sPictureURL;
						aFriend.iScore = aScoreUser.iScore;
						aFriend.iPosition = aScoreUser.iPosition;
					}
				}
			}
    	}
	}

	public int GetNumOfScores()
	{
		if( mScoresList == null )
		{
			return 0;
		}
		else
		{
			return mScoresList.size();
		}
	}
	
	/**
	 * Unlike the friend getters, the score getters reject negative indexes and return -1 or null.
	 */
	public int GetScoresPosition( int iIndex )
	{
		if( mScoresList == null )
		{
			return -1;
		}
		
		if( ( mScoresList.size() <= iIndex ) || ( iIndex < 0 ) )
		{
			return -1;
		}

		return mScoresList.get( iIndex ).iPosition;
	}

	/**
	 * Our own entry returns the full profile name, uncut. A friend's name comes from the friend
	 * list rather than from the score entry and is cut to at most iNumChars characters:
	 * "Alexandra" with iNumChars 4 has length 9, which is over 4, so substring(0, 4) gives "Alex".
	 */
	public String GetScoresName( int iIndex, int iNumChars )
	{
		if( mScoresList == null )
		{
			return null;
		}
		
		if( ( mScoresList.size() <= iIndex ) || ( iIndex < 0 ) )
		{
			return null;
		}

		// Try to grab the name from friends
	    CFacebookUser aFriend = mScoresList.get( iIndex );
		if( aFriend == null )
		{
			return null;
		}

		String sID = aFriend.sID;

		// Check if it's us first
		if( sID.equals( Profile.getCurrentProfile().getId() ) )
		{
			return GetFacebookName();
		}

		// So it's not us, grab from friends
		for( int ii = 0; ii < mFriendList.size(); ii++ )
		{
			CFacebookUser bFriend = mFriendList.get( ii );
			if( sID.equals( bFriend.sID ) )
			{
				int iNameLength;
				if( bFriend.sName.length() <= iNumChars )
				{
					iNameLength = bFriend.sName.length();
				}
				else
				{
					iNameLength = iNumChars;
				}
				
				return bFriend.sName.substring( 0, iNameLength );
			}
		}
		
		return null;
	}

	/**
	 * Same lookup as GetScoresName but with first names; our own first name is not cut either.
	 */
	public String GetScoresFirstName( int iIndex, int iNumChars )
	{
		if( mScoresList == null )
		{
			return null;
		}
		
		if( ( mScoresList.size() <= iIndex ) || ( iIndex < 0 ) )
		{
			return null;
		}

		// Try to grab the name from friends
	    CFacebookUser aFriend = mScoresList.get( iIndex );
		if( aFriend == null )
		{
			return null;
		}

		String sID = aFriend.sID;

		// Check if it's us first
		if( sID.equals( Profile.getCurrentProfile().getId() ) )
		{
			return GetFacebookFirstName();
		}

		// So it's not us, grab from friends
		for( int ii = 0; ii < mFriendList.size(); ii++ )
		{
			CFacebookUser bFriend = mFriendList.get( ii );
			if( sID.equals( bFriend.sID ) )
			{
				int iNameLength;
				if( bFriend.sFirstName.length() <= iNumChars )
				{
					iNameLength = bFriend.sFirstName.length();
				}
				else
				{
					iNameLength = iNumChars;
				}
				
				return bFriend.sFirstName.substring( 0, iNameLength );
			}
		}
		
		return null;
	}

	public int GetScoresValue( int iIndex )
	{
		if( mScoresList == null )
		{
			return -1;
		}
		
		if( ( mScoresList.size() <= iIndex ) || ( iIndex < 0 ) )
		{
			return -1;
		}

		return mScoresList.get( iIndex ).iScore;
	}

	public String GetScoresID( int iIndex )
	{
		if( mScoresList == null )
		{
			return null;
		}

		if( ( mScoresList.size() <= iIndex ) || ( iIndex < 0 ) )
		{
			return null;
    	}
		
		return mScoresList.get( iIndex ).sID;
	}

	/**
	 * First index whose ID matches, or -1 when there is no list or no match.
	 */
	public int GetScoreIndexFromID( String sID )
	{
		if( mScoresList != null )
		{
			for( int i = 0; i < mScoresList.size(); i++ )
			{
				if( mScoresList.get( i ).sID.equals( sID ) )
				{
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Checks the token for every entry in PERMISSIONS. With enablePosting set and the permission
	 * missing, it starts a publish-permission login and returns false at once; the outcome arrives
	 * later on the pending path of OnLoginCompletion. A positive answer is cached until Logout.
	 */
	public boolean HavePermissions( boolean enablePosting )
	{
	    // If we've completed our authorization, just return true
	    if( completedPublishAuthorization )
	    {
	        return true;
	    }

	    boolean hasPermissions = false;
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
	    // With no token it returns false without asking, even when enablePosting is set.
	    if( accessToken == null )
	    {
	    	return false;
	    }

    	Set<String> accessTokenPermissions = accessToken.getPermissions();
    	if( accessTokenPermissions.containsAll( PERMISSIONS ) )
    	{
    		hasPermissions = true;
    		completedPublishAuthorization = true;
    	}
    	else if( enablePosting && !completedPublishAuthorization )
    	{
    		// If we don't, and we haven't completed our authorization, let's ask for full authorization now
            pendingPublishReauthorization = true;

			// The flag above is set before this is posted, so the login callback, whenever it
			// fires, takes the publish path.
			mActivity.runOnUiThread
			(
				new Thread
				(
					new Runnable()
					{
						@Override
						public void run()
						{
		            		LoginManager.getInstance().logInWithPublishPermissions
		            		(
		            			mActivity,
		            			PERMISSIONS
		            		);
						}
	        		}
				)
			);
    	}

		return hasPermissions;
	}

	/**
	 * Only the five cases below send an event, and any other value falls to default and sends
	 * nothing. Since the name is picked by ordinal, reordering the enum or this array changes
	 * which name is sent. A new logger is built from mActivity on each call.
	 */
	public void LogFacebookEvent( EFacebookPredefinedEvent eEvent, String sValueToSum, double fCustomValue, String sContentType, String sContentID )
	{
		// App Events, indexed by the event's ordinal
		final String sFBEventNames[] = new String[] 
		{
			"fb_mobile_tutorial_completion",			// EFACEBOOK_PREDEFINED_EVENT_TUTORIALCOMPLETE
			"fb_mobile_level_achieved",					// EFACEBOOK_PREDEFINED_EVENT_LEVELACHIEVED
			"fb_mobile_spent_credits",					// EFACEBOOK_PREDEFINED_EVENT_CREDITSPEND
			"fb_mobile_achievement_unlocked",			// EFACEBOOK_PREDEFINED_EVENT_ACHIEVEMENTUNLOCKED
			"fb_mobile_add_payment_info",
			"fb_mobile_add_to_cart",
			"fb_mobile_add_to_wishlist",
			"fb_mobile_complete_registration",			// EFACEBOOK_PREDEFINED_EVENT_COMPLETEREGISTRATION
			"fb_mobile_initiated_checkout",
			"fb_mobile_rate",
		};

		final AppEventsLogger logger = AppEventsLogger.newLogger( mActivity );
		final Bundle parameters = new Bundle();

		String sTemp;

		switch( eEvent )
		{
			case EFACEBOOK_PREDEFINED_EVENT_TUTORIALCOMPLETE:
			{
				// The content ID is optional here, and success is always recorded as 1.
				if( sContentID != null )
					parameters.putString( AppEventsConstants.EVENT_PARAM_CONTENT_ID, sContentID );
				parameters.putInt( AppEventsConstants.EVENT_PARAM_SUCCESS, 1 );
				logger.logEvent( sFBEventNames[eEvent.ordinal()], parameters );
				break;
			}

			case EFACEBOOK_PREDEFINED_EVENT_LEVELACHIEVED:
			{
				// The level is sent as text made from the double, so 5.0 becomes "5.0", not "5".
				sTemp = Double.valueOf( fCustomValue ).toString();
				parameters.putString( "fb_level", sTemp );
				logger.logEvent( sFBEventNames[eEvent.ordinal()], parameters );
				break;
			}

			case EFACEBOOK_PREDEFINED_EVENT_CREDITSPEND:
			{
				parameters.putString( AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, sContentType );
				parameters.putString( AppEventsConstants.EVENT_PARAM_CONTENT_ID, sContentID );
				// fCustomValue is passed as the value to sum, so credits spent add up across
				// events; content type and ID are put in the bundle even when null.
				logger.logEvent( sFBEventNames[eEvent.ordinal()], fCustomValue, parameters );
				break;
			}

			case EFACEBOOK_PREDEFINED_EVENT_ACHIEVEMENTUNLOCKED:
			{
				// sValueToSum is sent as the level parameter here, not as a value to sum.
				parameters.putString( AppEventsConstants.EVENT_PARAM_LEVEL, sValueToSum );
				logger.logEvent( sFBEventNames[eEvent.ordinal()], parameters );
				break;
			}

			case EFACEBOOK_PREDEFINED_EVENT_COMPLETEREGISTRATION:
			{
				// sValueToSum carries the registration method for this event.
				parameters.putString( AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, sValueToSum );
				logger.logEvent( sFBEventNames[eEvent.ordinal()], parameters );
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Each LogEvent overload builds a fresh logger from mActivity; the others use generic keys,
	 * event_attribute0 to 3 for strings and event_metric0 to 3 for numbers.
	 */
	public void LogEvent( final String sEventName )
	{
		final AppEventsLogger logger = AppEventsLogger.newLogger( mActivity );
		logger.logEvent( sEventName );
	}

	public void LogEvent( final String sEventName, String s0 )
	{
		final AppEventsLogger logger = AppEventsLogger.newLogger( mActivity );
		final Bundle parameters = new Bundle();

		parameters.putString( "event_attribute0", s0 );
		logger.logEvent( sEventName, parameters );
	}

	public void LogEvent( final String sEventName, double f0 )
	{
		final AppEventsLogger logger = AppEventsLogger.newLogger( mActivity );
		final Bundle parameters = new Bundle();

		parameters.putDouble( "event_metric0", f0 );
		logger.logEvent( sEventName, parameters );
	}
	
	/**
	 * Null strings are put as they are, and all four metrics are always sent, zeros included.
	 */
	public void LogEvent( final String sEventName, String s0, String s1, String s2, String s3, double f0, double f1, double f2, double f3 )
	{
		final AppEventsLogger logger = AppEventsLogger.newLogger( mActivity );
		final Bundle parameters = new Bundle();

		parameters.putString( "event_attribute0", s0 );
		parameters.putString( "event_attribute1", s1 );
		parameters.putString( "event_attribute2", s2 );
		parameters.putString( "event_attribute3", s3 );
		parameters.putDouble( "event_metric0", f0 );
		parameters.putDouble( "event_metric1", f1 );
		parameters.putDouble( "event_metric2", f2 );
		parameters.putDouble( "event_metric3", f3 );

		logger.logEvent( sEventName, parameters );
	}
	
	/**
	 * sPrice is parsed as the amount, such as "0.99", and a non-numeric string throws
	 * NumberFormatException. The currency comes from the device's configured locale, and a locale
	 * with no country makes Currency.getInstance throw.
	 */
	public void LogPurchase( String sPrice )
	{
		final AppEventsLogger logger = AppEventsLogger.newLogger( mActivity );
        Currency currency = Currency.getInstance( mActivity.getApplicationContext().getResources().getConfiguration().locale );

        logger.logPurchase( new BigDecimal( sPrice ), currency );
	}

	/**
	 * sPriceLocale goes to Currency.getInstance, which expects an ISO 4217 currency code such as
	 * "USD"; any other string throws IllegalArgumentException.
	 */
	public void LogPurchase( double fPrice, String sPriceLocale )
	{
		final AppEventsLogger logger = AppEventsLogger.newLogger( mActivity );

		logger.logPurchase( BigDecimal.valueOf( fPrice ), Currency.getInstance( sPriceLocale ) );
	}

	/**
	 * Affects only Graph requests built after the call; requests already sent keep the version
	 * they had.
	 */
	public void SetAPIVersion( String sVersion )
	{
		m_sAPIVersion = sVersion;
	}

}
