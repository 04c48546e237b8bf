/*
 * Connects the app to Google Play Games and Drive, opens the achievement and leaderboard screens,
 * fetches player-centred scores for native code to read one entry at a time, and keeps one named
 * cloud save in step with local profile files. Sign-in runs through the GoogleApiClient callbacks,
 * and requests made while signed out are remembered in flags and replayed by onConnected. Save
 * data moves between a snapshot and the three paths given to setProfileFilename: LoadTask opens
 * the snapshot and writes it to the download files, SaveGame copies the upload file into it and
 * SaveTask commits it, ResolveTask settles conflicts and DeleteTask removes the save. The tasks
 * share mSnapshot, mConflictSnapshot and mResolveResult, and the mbLoadingGame, mbSavingGame and
 * mbDeleting flags stop one task from starting while another is working. Save, delete and
 * successful plain resolve tasks end by starting a fresh load, so a snapshot is open again for the
 * next save.
 */
package com.lannotro.ftt;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Random;

public class FTTGooglePlusManager implements
   GoogleApiClient.ConnectionCallbacks,
   GoogleApiClient.OnConnectionFailedListener
{
	protected FTTMainActivity mActivity;
	
	/**
	 * Request codes passed to startActivityForResult for the Games screens; OnActivityResult
	 * matches on them to react to a screen closing.
	 */
	private final int REQUEST_ACHIEVEMENTS = 1001;
	private final int REQUEST_LEADERBOARD = 1002;
	private final int REQUEST_ALL_LEADERBOARDS = 1003;

	protected final String TAG  = "GooglePlusManager";
	/**
	 * Request code for the sign-in resolution intent; it differs from 1001 to 1003 so
	 * OnActivityResult can tell a sign-in result from a Games screen result.
	 */
	private static final int RC_SIGN_IN           = 0;
	
	protected GoogleApiClient  mGoogleApiClient   = null;
	protected ConnectionResult mConnectionResult  = null;
	/**
	 * Set just before the resolution intent is sent and cleared in OnActivityResult, or at once if
	 * the intent cannot be sent; onConnectionFailed leaves mConnectionResult alone while it is
	 * set.
	 */
	private boolean m_bIntentInProgress  = false;
	/**
	 * Set when the player asks to sign in through Login; it decides whether a failure opens the
	 * resolution screen and whether onConnected shows the completion toast.
	 */
	protected boolean m_bSignInClicked   = false;
	
	private String    m_strLeaderboardIDs[];
	private int       m_iIconResID;
	private String    mCurrentSaveName;
	private String    mProfileFilenameDownloadBase;
	private String    mProfileFilenameDownloadConflict;
	private String    mProfileFilenameUpload;

	/**
	 * The snapshot open for writing, set by LoadTask or ResolveTask and cleared after a commit or
	 * delete; SaveGame can only write its bytes when this is non-null.
	 */
	private Snapshot        mSnapshot         = null;
	/**
	 * The other side of an unresolved conflict; while it is non-null, DeleteGame resolves first
	 * instead of deleting.
	 */
	private Snapshot        mConflictSnapshot = null;
	/**
	 * Result of the last open or resolve; ResolveConflict reads its conflict id to decide whether
	 * the server still reports a conflict.
	 */
	private Snapshots.OpenSnapshotResult mResolveResult = null;
	/**
	 * Set while a delete, including the resolve that precedes one, is under way; LoadTask and
	 * SaveTask stop early while it is set.
	 */
	private boolean         mbDeleting        = false;
	/**
	 * Set when DeleteGame cannot reach the server in safe mode; LoadTask's onPostExecute runs
	 * DeleteGame again after the next load.
	 */
	private boolean         mbForceDelete     = false;
	
	protected LeaderboardScoreBuffer mScores;
	protected boolean       mbLeaderboardPublic;
	protected int           miLeaderboardForScores;  //keep track of which leaderboard is currently being fetched so we don't display others

	/**
	 * Consecutive INTERNAL_ERROR failures, reset by Init and by each successful connect; it sets
	 * the retry delay and caps the number of retries.
	 */
	private int miInternalErrorCount = 0;
	private boolean mbDisplayAchievements = false;
	/**
	 * Index of a leaderboard to open once connected; the value m_strLeaderboardIDs.length means
	 * nothing is pending, and -1 means the all-leaderboards screen.
	 */
	private int miDisplayLeaderboards = 0;
	/**
	 * Set when setProfileFilename is called before sign-in, so onConnected starts the first load.
	 */
	private boolean mbLoadGame = false;
	/**
	 * Set from the start of a load until the snapshot has opened; SaveTask and DeleteTask refuse
	 * to run while it is set.
	 */
	private boolean mbLoadingGame = false;
	/**
	 * Set for the duration of the commit in SaveTask; LoadTask and DeleteGame stay out while it is
	 * set.
	 */
	private boolean mbSavingGame = false;
	/**
	 * Records that onStop disconnected a live client, so onStart reconnects only that client and
	 * never one the player had not signed into.
	 */
	private boolean mbDisconnectedOnStop = false;
	/**
	 * Inside the anonymous Runnable the keyword this refers to the Runnable, so the retry code
	 * registers the callbacks through this field instead.
	 */
	private FTTGooglePlusManager mThis = null;
	
	public FTTGooglePlusManager()
	{
	}

	//basic init for when we don't have the google play services stuff compiled against
	public void Init(FTTMainActivity activity)
	{
		// No client is built here, so mGoogleApiClient stays null, LoggedIn returns false and the
		// Games calls below are skipped.
		mActivity = activity;
	}
	
	//special one, only for when we do have the google play services stuff compiled against
	protected void Init(FTTMainActivity activity, String strLeaderboardIDs[], String strCurrentSaveName, int iIconResID)
	{
		mActivity = activity;
		mThis = this;   //kept for use inside the login retry runnables
		miInternalErrorCount = 0;
		
		// When GetIsAmazon() is true no client is built and the manager behaves as permanently
		// signed out.
		if (!FTTMainActivity.GetIsAmazon())
		{
			m_iIconResID = iIconResID;
			mCurrentSaveName = strCurrentSaveName;
			if (strLeaderboardIDs != null)
			{
				m_strLeaderboardIDs = strLeaderboardIDs;
				miDisplayLeaderboards = m_strLeaderboardIDs.length;  //nothing pending to show, ShowLeaderboards() changes this when it has to log in first
			}
			else
			{
				m_strLeaderboardIDs = null;
			}
			
			// Both the Games scope and the Drive app-folder scope are requested because saved-game
			// snapshots live in the app folder; if building throws, the client stays null and the
			// manager behaves as signed out.
			try {
    			mGoogleApiClient = new GoogleApiClient.Builder(activity)
    				.addConnectionCallbacks(this)
    				.addOnConnectionFailedListener(this)
    				.addApi(Games.API).addScope(Games.SCOPE_GAMES)
        			.addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER)
    				.build();
			}
			catch (Exception e)
			{
				Log.d(TAG, "Exception from GoogleApiClient.Builder, error = " + e.toString());
				e.printStackTrace();
				mGoogleApiClient = null;
			}
		}
		else
		{
			mGoogleApiClient = null;
		}
	}

	public void onStart() 
	{
		if (!FTTMainActivity.GetIsAmazon())
		{
			// Google Play Games
			if (mGoogleApiClient != null && mbDisconnectedOnStop)
			{
				// A client that was never connected before onStop is left alone here and waits for
				// Login.
				mGoogleApiClient.connect();
				mbDisconnectedOnStop = false;
			}
		}
	}
	
	public void onStop() 
	{
		// Google Play Games
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
		{
			// Disconnecting releases the connection while the activity is hidden;
			// mbDisconnectedOnStop lets onStart restore it.
			mGoogleApiClient.disconnect();
			mbDisconnectedOnStop = true;
		}
	}
	
	public void onConnected(Bundle connectionHint) 
	{
	    Log.d(TAG, "Connected to Google Play Services");
	    
	    //fetch cloud save
	    mbLoadingGame = true;
	    miInternalErrorCount = 0;
        // Native code learns of the connection before any replayed screen or load starts.
        FTTJNI.areConnectedToGoogle(true);
	    
        // At most one pending screen is replayed and achievements take precedence; for example
        // ShowLeaderboards(-1) while signed out leaves -1 in miDisplayLeaderboards, which is below
        // the length, so ShowLeaderboards(-1) opens the all-leaderboards screen here and the
        // sentinel is restored.
        if (mbDisplayAchievements)
    	{
    		ShowAchievements();
    		mbDisplayAchievements = false;
    	}
    	else if (m_strLeaderboardIDs != null)
    	{
    		if (miDisplayLeaderboards < m_strLeaderboardIDs.length)
    		{
    			ShowLeaderboards(miDisplayLeaderboards);
    			miDisplayLeaderboards = m_strLeaderboardIDs.length;
    		}
    	}
    	
	    // mbLoadingGame was set above so that a save or delete starting in between waits; it stays
	    // set when a queued load is started and is cleared when none is queued.
	    if (mbLoadGame)
	    {
	    	mbLoadGame = false;
	    	LoadGame(null, false);
	    }
	    else
	    {
	    	mbLoadingGame = false;
	    }
	    
    	// The toast appears only for a sign-in the player started, not for silent reconnects from
    	// onStart, onConnectionSuspended or the retry thread.
    	if (m_bSignInClicked)
    	{
    		FTTDeviceManager.SendToastMessage("Google Sign-in Complete", Toast.LENGTH_LONG);
    		m_bSignInClicked = false;
    	}
	}
	
	/**
	 * Stores the three paths that every save, load, resolve and delete uses, then loads at once
	 * when connected or leaves the load for onConnected.
	 */
	public void setProfileFilename(String sFilenameDownloadBase, String sFilenameDownloadConflict, String sFilenameUpload) {
		Log.d(TAG, "setProfileFilename sFilenameDownloadBase = " + sFilenameDownloadBase);
		Log.d(TAG, "setProfileFilename sFilenameDownloadConflict = " + sFilenameDownloadConflict);
		Log.d(TAG, "setProfileFilename sFilenameUpload = " + sFilenameUpload);
		mProfileFilenameDownloadBase     = sFilenameDownloadBase;
		mProfileFilenameDownloadConflict = sFilenameDownloadConflict;
		mProfileFilenameUpload           = sFilenameUpload;

        if (LoggedIn())
    	{
    		LoadGame(null, false);
    	}
    	else
		{
    		mbLoadGame = true;
		}
	}

	/**
	 * Sends the resolution intent from the last stored failure on the UI thread; its result comes
	 * back through OnActivityResult with RC_SIGN_IN. Without a stored resolution nothing happens.
	 */
	private void resolveSignInError() 
	{
	    if (mConnectionResult != null && mConnectionResult.hasResolution())
	    {
	    	mActivity.runOnUiThread(new Thread(new Runnable() {
	 			public void run() {
			    	try {
			    		// Set before sending so that failures reported while the screen is up do
			    		// not overwrite mConnectionResult.
			    		m_bIntentInProgress = true;
			    		mActivity.startIntentSenderForResult(mConnectionResult.getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
			    	} catch (IntentSender.SendIntentException e) {
			    		m_bIntentInProgress = false;
			    		// The intent was canceled before it was sent.  Return to the default
			    		// state and attempt to connect to get an updated ConnectionResult.
			    		mGoogleApiClient.connect();
			    	}
	 			}
	    	}));
	    }
	}

	public void onConnectionFailed(ConnectionResult result) 
	{
		Log.d(TAG, "Failed to connect to Google Plus: " + result);
	    boolean bShowMessage = true;
		
	    // Only a failure that arrives outside a sign-in screen is stored and may lead to a retry
	    // or a resolution screen.
	    if (!m_bIntentInProgress)
	    {
	    	// Save the result and resolve the connection failure upon a user click.
		    mConnectionResult = result;
	    	if (mConnectionResult.getErrorCode() == ConnectionResult.INTERNAL_ERROR)  //retry with a fresh client up to 4 times
	    	{
	    		miInternalErrorCount++;
	    		if (miInternalErrorCount < 5)
	    		{
		    		// The sleep runs on a background thread to keep the UI thread free; the
		    		// replacement client is then built and connected on the UI thread.
		    		new Thread("Login Thread") { // run it in the background
	                   public void run() {
	                	   try {
	    	    			   Random rand = new Random();
	    	    			   // Backoff doubles with the count plus up to 1000 ms of jitter:
	    	    			   // count 1 sleeps 2000 to 3000 ms, 2 sleeps 4000 to 5000, 3 sleeps
	    	    			   // 8000 to 9000 and 4 sleeps 16000 to 17000; a fifth consecutive
	    	    			   // failure gets no retry until onConnected or Init resets the count.
	    	    			   Thread.sleep((1<<miInternalErrorCount)*1000 + rand.nextInt(1001));
	                	   } catch(InterruptedException e) {
	                		   Log.e(TAG, "Sleep error: " + e.toString());
	                	   }

	    	    		   mActivity.runOnUiThread(new Thread(new Runnable() {
	    	     				public void run() {
    	    	    				// Builds a replacement client with the same callbacks, APIs
    	    	    				// and scopes as Init and drops the failed one.
    	    	    				mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
    	    	    					.addConnectionCallbacks(mThis)
    	    	    					.addOnConnectionFailedListener(mThis)
    	    	    					.addApi(Games.API).addScope(Games.SCOPE_GAMES)
    	    	    	        			.addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER)
    	    	    					.build();
		    	     				// Reconnects without marking a sign-in the player asked for.
		    	     				mGoogleApiClient.connect();
	    	     				}
	    	    		   }));
	                   }
    	    		}.start();
	    		}
	    	}
		    // Only a player-started sign-in goes on to the resolution screen; a silent failure
		    // just leaves the player signed out.
		    if (m_bSignInClicked)
		    {
		    	resolveSignInError();
		    }
		    else
		    {
		    	bShowMessage = false;
		    }
	    }
	    else   //this is actually returning from google+ sign in if we're already in the process, so nothing to do here
	    {
	    	bShowMessage = false;
	    }
	    
	    // When no screen is shown, pending achievement and leaderboard requests are dropped so
	    // that a later connection does not open them unasked.
	    if (!bShowMessage)
	    {
	    	mbDisplayAchievements = false;
	    	if (m_strLeaderboardIDs != null)
	    	{
	    		miDisplayLeaderboards = m_strLeaderboardIDs.length;
	    	}
	    }
	}

	public void onConnectionSuspended(int cause) 
	{
		//re-connect if it gets lost for some reason
	    if (mGoogleApiClient != null)
	    {
	    	mGoogleApiClient.connect();
	    }
	}

	public void Login()
	{
		if (mGoogleApiClient != null)
		{
		    // While a connect is already running only the flag is set, and onConnected then shows
		    // the completion toast.
		    if (mGoogleApiClient.isConnecting())
		    {
		      // set the flag to true so that when onConnected() is
		      // called it behaves as if the user clicked on login button
		      m_bSignInClicked = true;
		    }
		    else if (!mGoogleApiClient.isConnected())
		    {
		    	m_bSignInClicked = true;
			    // A stored failure that has a resolution goes straight to the resolution screen
			    // instead of another plain connect.
			    if (mConnectionResult != null && mConnectionResult.hasResolution())
			    {
			        // a resolution is available, so show dialog to user and if they "accept", onActivityResult() is called after result
			    	resolveSignInError();
			    }
			    else
			    {
				    // no resolution available so go ahead and connect
			    	mGoogleApiClient.connect();
			    }
		    }
		}
	}

	/**
	 * Only disconnects the client; native code is not told here, and LoggedIn returns false
	 * afterwards.
	 */
	public void Logout()
	{
		if (mGoogleApiClient != null)
		{
		    if (mGoogleApiClient.isConnected())
		    {
		    	mGoogleApiClient.disconnect();
		    }
		}
	}

	public boolean LoggedIn()
	{
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	public boolean LoggingIn()
	{
		return mGoogleApiClient != null && mGoogleApiClient.isConnecting();
	}

    public void OnActivityResult(int requestCode, int responseCode, Intent intent)
    {
	    if (requestCode == RC_SIGN_IN)
	    {
	    	// A cancelled sign-in clears m_bSignInClicked so a following failure does not reopen
	    	// the screen; in both cases a connect is tried unless one is already running.
	    	if (responseCode != Activity.RESULT_OK)
	    	{
	    		m_bSignInClicked = false;
	    	}
	    	m_bIntentInProgress = false;
			if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting())
			{
				mGoogleApiClient.connect();
			}
	    }
	    else if (requestCode == REQUEST_ACHIEVEMENTS || requestCode == REQUEST_LEADERBOARD || requestCode == REQUEST_ALL_LEADERBOARDS)
	    {
	        if (mGoogleApiClient != null)
	        {
	        	if (mGoogleApiClient.isConnected())
	        	{
	        		// A response code of 10001 from any of the three Games screens disconnects the
	        		// client and tells native code it is no longer connected.
	        		if (responseCode == 10001)
	        		{
					    mGoogleApiClient.disconnect();
				        FTTJNI.areConnectedToGoogle(false);
	        		}
	        	}
	        }
	    }
    }

	public void RequestStoragePermission()
	{
		FTTMainActivity.RequestStoragePermission(2);
	}

    public void UnlockAchievement(String achievementID)
    {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
        {
        	Games.Achievements.unlock(mGoogleApiClient, achievementID);
        }
    }
    
    /**
     * Returns true only when the screen was opened; otherwise it queues the request in
     * mbDisplayAchievements and starts Login, and onConnected opens the screen after sign-in.
     */
    public boolean ShowAchievements()
    {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
        {
        	mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
        	return true;
        }
        else
        {
        	mbDisplayAchievements = true;
        	Login();
    	}
		
    	return false;
    }

    /**
     * iLeaderboardNumber indexes m_strLeaderboardIDs and must be within its range; nothing is sent
     * while disconnected.
     */
    public void SubmitScore(int iLeaderboardNumber, int iScore)
    {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && m_strLeaderboardIDs != null)
        {
            Games.Leaderboards.submitScore(mGoogleApiClient, m_strLeaderboardIDs[iLeaderboardNumber], iScore);
        }
    }
    
    /**
     * Releases any previous buffer first, then records the requested board so
     * HaveOrWaitingForScores returns true before results arrive. The buffer is filled later by the
     * callback, so the GetScores getters return null until then.
     */
    public void LoadScores(int iLeaderboardNumber, boolean bPublic, int iNumDisplayed)
    {
    	if (mScores != null) mScores.release();
    	mScores = null;  //get rid of old scores if there are any
    	miLeaderboardForScores = iLeaderboardNumber;
    	mbLeaderboardPublic = bPublic;
    	
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && m_strLeaderboardIDs != null)
        {
        	// bPublic picks the public collection, otherwise the social collection; both fetch
        	// all-time scores around the current player.
        	if (bPublic)
        	{
        		// iNumDisplayed caps the number of entries around the player. The final true forces
        		// a fresh fetch over cached scores.
        		Games.Leaderboards.loadPlayerCenteredScores(mGoogleApiClient, m_strLeaderboardIDs[iLeaderboardNumber], LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, iNumDisplayed, true)
        		.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
        			@Override
        			public void onResult(final Leaderboards.LoadScoresResult r) {
        				final LeaderboardScoreBuffer b = r.getScores();
        				// A non-OK status or an empty buffer sets miLeaderboardForScores to -1 and
        				// releases the buffer; otherwise the buffer is kept in mScores until the
        				// next LoadScores releases it.
        				if (r.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK || b.getCount() <= 0)
        				{
	    	            	miLeaderboardForScores = -1;
	    	            	mScores = null;
	    	            	if (b != null) b.release();
        				}
        				else
        				{
	    	                mScores = b;
        				}
    	            }
			    });
        	}
        	else
        	{
        		Games.Leaderboards.loadPlayerCenteredScores(mGoogleApiClient, m_strLeaderboardIDs[iLeaderboardNumber], LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_SOCIAL, iNumDisplayed, true)
        		.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
        			@Override
        			public void onResult(final Leaderboards.LoadScoresResult r) {
        				final LeaderboardScoreBuffer b = r.getScores();
        				if (r.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK || b.getCount() <= 0)
        				{
	    	            	miLeaderboardForScores = -1;
	    	            	mScores = null;
	    	            	if (b != null) b.release();
        				}
        				else
        				{
	    	                mScores = b;
        				}
    	            }
			    });
        	}
        }
    }
    
    /**
     * A negative index opens the screen for every leaderboard. While disconnected the index is
     * stored in miDisplayLeaderboards for onConnected, Login is started and false is returned;
     * with no leaderboard IDs nothing happens at all.
     */
    public boolean ShowLeaderboards(int iLeaderboardNumber)
    {
    	if (m_strLeaderboardIDs != null)
    	{
	        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
	        {
	        	if (iLeaderboardNumber >= 0)
	        	{
	        		mActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient,m_strLeaderboardIDs[iLeaderboardNumber]), REQUEST_LEADERBOARD);
	        	}
	        	else
	        	{
	        		mActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), REQUEST_ALL_LEADERBOARDS);
	        	}
	        	return true;
	        }
	        else
	        {
	        	miDisplayLeaderboards = iLeaderboardNumber;
	        	Login();
        	}
    	}
		
		return false;
    }
    
    /**
     * Commits the open snapshot with the prepared metadata on a worker thread and reloads after a
     * successful commit. The manager is held through a WeakReference, so a task outliving it ends
     * in the early-exit branch.
     */
    private static class SaveTask extends AsyncTask<Void, Void, String> {
    	private SnapshotMetadataChange mMetadataChange;
    	private String msDesc;
    	private WeakReference<FTTGooglePlusManager> managerReference;
    	
    	SaveTask(FTTGooglePlusManager manager, SnapshotMetadataChange metaDataChange, String strDesc) {
    	    managerReference = new WeakReference<FTTGooglePlusManager>(manager);
    	    mMetadataChange = metaDataChange;
    	    msDesc = strDesc;
    	}
    	
    	/**
    	 * Set only after a successful commit; onPostExecute reloads when it is set.
    	 */
    	private Boolean bLoadGame = false;
    	
        protected String doInBackground (Void... params) {
        	FTTGooglePlusManager manager = managerReference.get();
        	
        	try {
	        	//try and get the current snapshot and write our data to it if it's open

	        	if (manager != null && manager.mGoogleApiClient != null && manager.mSnapshot != null && mMetadataChange != null)
	        	{
	        		// A load or delete in progress wins: the bytes already written into mSnapshot
	        		// stay uncommitted and this save is dropped.
	        		if (manager.mbLoadingGame || manager.mbDeleting)
	        		{
	        			//don't save while a load or delete is in progress
		        		return "SaveTask early exit";
	        		}
	        		
	        		manager.mbSavingGame = true;
		        	// await blocks the worker thread until the commit finishes; commitAndClose
		        	// closes the snapshot whatever the status, which is why mSnapshot is cleared
		        	// below and a later save needs a new load.
		        	Snapshots.CommitSnapshotResult commitResult =
		        		Games.Snapshots.commitAndClose(manager.mGoogleApiClient, manager.mSnapshot, mMetadataChange)
		        		.await();

		        	manager.mSnapshot = null;
		        	manager.mConflictSnapshot = null;
		        	manager.mbSavingGame = false;

		        	if (commitResult.getStatus().isSuccess())
		        	{
	    	    	    Log.d(manager.TAG, "Wrote snapshot successfully - " + msDesc);
	    	    	    bLoadGame = true;
		        	}
		        	else
		        	{
	    	    	    Log.e(manager.TAG, "Error or conflict writing snapshot");
		        	}
	        	}
	        	else
	        	{
	        		return "SaveTask early exit";
	        	}
        	}
        	catch (Exception e)
	    	{
        		Log.e(manager.TAG, "Error in SaveTask(), error = " + e.toString());
	    	}

        	return "Save task finished";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
         
            // The follow-up looks the manager up through FTTMainActivity on the UI thread instead
            // of through the weak reference.
            FTTGooglePlusManager manager = (FTTGooglePlusManager)FTTMainActivity.GetGooglePlusManager();
    	    if (manager != null && bLoadGame)
    	    {
    	    	// Reopening after the commit leaves a snapshot ready for the next SaveGame.
    	    	manager.LoadGame(msDesc, false);
    	    }
        }
    }

    public void ResolveConflict(boolean bBase, boolean bManualResolve, String strDesc)
    {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
        {
       		// A conflict id on the last result means the server still reports a conflict, so
       		// ResolveTask settles it. Without one, a manual resolve saves the local upload file,
       		// and otherwise native code is handed the base file when bBase is true or the conflict
       		// file when it is false.
       		if (mResolveResult.getConflictId() != null)
    		{
        		new ResolveTask(this, bBase, bManualResolve, strDesc).execute();
    		}
    	    else if (bManualResolve)
    	    {
	    		mConflictSnapshot = null;
	    		mbDeleting = false;
	        	SaveGame(strDesc);
    	    }
    	    else
    	    {
		    	mConflictSnapshot = null;
		    	mbDeleting = false;
		    	if (bBase)
		    	{
		    		FTTJNI.haveLoadedGoogleSavedGame(false, mProfileFilenameDownloadBase);
		    	}
		    	else
		    	{
		    		FTTJNI.haveLoadedGoogleSavedGame(false, mProfileFilenameDownloadConflict);
		    	}
    	    }
        }
    }

    /**
     * Resolves the recorded conflict on a worker thread with either the base or the conflicting
     * snapshot, then picks a follow-up for onPostExecute from the resulting status and from
     * whether a delete, a manual resolve or a plain resolve is running.
     */
    private static class ResolveTask extends AsyncTask<Void, Void, String> {
    	/**
    	 * At most one of these is set in a run, and onPostExecute checks them in this order.
    	 */
    	private boolean mbResolveConflict = false;
    	private boolean mbDeleteGame = false;
    	private boolean mbSaveGame = false;
    	private boolean mbLoadGame = false;
    	
    	private boolean mbBase;
    	private boolean mbManualResolve;
    	private String msDesc;
    	private WeakReference<FTTGooglePlusManager> managerReference;
    	
    	ResolveTask(FTTGooglePlusManager manager, boolean bBase, boolean bManualResolve, String strDesc) {
    	    managerReference = new WeakReference<FTTGooglePlusManager>(manager);
    	    
    		mbBase = bBase;
	    	mbManualResolve = bManualResolve;
	    	msDesc = strDesc;
	    }
    	
        protected String doInBackground (Void... params) {
	        //resolve the conflict with either the base or the conflicting snapshot
        	FTTGooglePlusManager manager = managerReference.get();
    		try {
    			// bBase makes mSnapshot the winner, otherwise mConflictSnapshot wins; the new
    			// result replaces mResolveResult and its snapshot becomes mSnapshot.
    			if (mbBase)
    			{
    				manager.mResolveResult = Games.Snapshots.resolveConflict(manager.mGoogleApiClient, manager.mResolveResult.getConflictId(), manager.mSnapshot).await();
    			}
    			else
    			{
    				manager.mResolveResult = Games.Snapshots.resolveConflict(manager.mGoogleApiClient, manager.mResolveResult.getConflictId(), manager.mConflictSnapshot).await();
    			}
    	    	manager.mSnapshot = manager.mResolveResult.getSnapshot();
    	    	
	        	int iResult = manager.mResolveResult.getStatus().getStatusCode();
	        	// During a delete, OK clears the conflict so DeleteGame, run again from
	        	// onPostExecute, gets past its conflict check; a new conflict loops through
	        	// ResolveConflict; any other status abandons the delete.
	        	if (manager.mbDeleting)
	        	{
		        	if (iResult == GamesStatusCodes.STATUS_OK)
		        	{
		        		manager.mConflictSnapshot = null;
	        			mbDeleteGame = true;
		        	}
		        	else if (iResult == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT)
		        	{
		        		manager.mConflictSnapshot = manager.mResolveResult.getConflictingSnapshot();
	        			mbResolveConflict = true;
		        	}
		        	else
		        	{
		        		// The delete is dropped, and saves and loads may run again.
		        		manager.mbDeleting = false;
		        	}
	        	}
	    	    else if (mbManualResolve)
	    	    {
		        	// For a manual resolve, OK leads to SaveGame, which writes the local upload
		        	// file into the resolved snapshot; a new conflict loops through
		        	// ResolveConflict.
		        	if (iResult == GamesStatusCodes.STATUS_OK)
		        	{
	    	    		manager.mConflictSnapshot = null;
		    	    	mbSaveGame = true;
		        	}
		        	else if (iResult == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT)
		        	{
		        		manager.mConflictSnapshot = manager.mResolveResult.getConflictingSnapshot();
	        			mbResolveConflict = true;
		        	}
		    	}
	    	    else if (iResult == GamesStatusCodes.STATUS_OK)
	    	    {
		    		// After a plain resolve the conflict file is no longer needed, and the reload
		    		// reports the resolved data to native code.
		    		try {
		    			File fDelete = new File(manager.mProfileFilenameDownloadConflict);
		    			if (fDelete.exists())
		    			{
		    				fDelete.delete();
		    			}
		    		} catch (Exception e) {
		    			Log.e(manager.TAG, "Exception deleting file mProfileFilenameDownloadConflict, error = " + e.toString());
		    			e.printStackTrace();
		    		}
	    			mbLoadGame = true;
	    	    }
	    	    else if (iResult == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT)
	    	    {
	    	    	// A new conflict on a plain resolve writes both sides to their files again and
	    	    	// tells native code a conflict exists, as LoadTask does.
	    	    	manager.mConflictSnapshot = manager.mResolveResult.getConflictingSnapshot();
	    	    	
	    	        manager.WriteConflictingSnapshots();
	    	        FTTJNI.haveLoadedGoogleSavedGame(true, null);
			   }	
    		}
        	catch (Exception e)
	    	{
        		Log.e(manager.TAG, "Error in ResolveTask(), error = " + e.toString());
        		// An exception abandons any delete in progress so that loads and saves can run
        		// again.
        		manager.mbDeleting = false;
	    	}

        	return "Resolve task finished";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
         
            // The follow-ups run on the UI thread with the manager taken from FTTMainActivity.
            FTTGooglePlusManager manager = (FTTGooglePlusManager)FTTMainActivity.GetGooglePlusManager();
    	    if (mbResolveConflict)
    	    {
    	    	manager.ResolveConflict(mbBase, mbManualResolve, msDesc);
    	    	mbResolveConflict = false;
    	    }
    	    else if (mbDeleteGame)
    	    {
    	    	manager.DeleteGame();
    	    	mbDeleteGame = false;
    	    }
    	    else if (mbSaveGame)
    	    {
    	    	manager.SaveGame(msDesc);
    	    	mbSaveGame = false;
    	    }
    	    else if (mbLoadGame)
    	    {
    	    	manager.LoadGame(msDesc, false);
    	    	mbLoadGame = false;
    	    }
        }
    }

    public void SaveGame(String strDesc)
    {
        //try and get the current snapshot and write our data to it if it's open
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
        {
    		// The whole upload file is read into one buffer sized by the file length; any read
    		// failure abandons the save before the snapshot is touched.
    		File f = new File(mProfileFilenameUpload);
    		byte[] data = new byte[(int) f.length()];
    		
			try {
	    		FileInputStream fin = new FileInputStream(f);
	    		fin.read(data);
	    		fin.close();
			} catch (Exception e) {
				Log.e(TAG, "Error reading from saved file for snapshot, stopping now. error: " + e.toString());
				e.printStackTrace();
				return;
			}
			
			// With no open snapshot a forced load opens it, and LoadTask then calls SaveGame
			// again, so the file is read a second time.
			if (mSnapshot == null)
			{
	    	    Log.d(TAG, "Snapshot not open so cannot save");
	            LoadGame(strDesc,true);  //will save on load
	            return;
			}
	    	
    	    Snapshot snapshot = mSnapshot;
    	    SnapshotContents snapshotContents = snapshot.getSnapshotContents();
    	    if (snapshotContents == null)
    	    {
    	    	// no contents handle, so just early exit
    	    	return;
    	    }
    	    
    		// The bytes go into the snapshot contents now, but nothing reaches the server until
    		// SaveTask commits them.
    		snapshotContents.writeBytes(data);    	    

            SnapshotMetadataChange metadataChange;
    	    // The cover image is decoded from m_iIconResID only when the snapshot has none yet, so
    	    // later saves change only the description.
    	    if (snapshot.getMetadata().getCoverImageUri() == null)
    	    {
				Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(), m_iIconResID);
				metadataChange = new SnapshotMetadataChange.Builder().setCoverImage(bitmap).setDescription(strDesc).build();
    	    }
    	    else 
    	    {
    	    	metadataChange = new SnapshotMetadataChange.Builder().setDescription(strDesc).build();
    	    }
	    	    
	    	// save in the background
    	    new SaveTask(this, metadataChange, strDesc).execute();
        }
    }
    
    public void LoadGame(String strDesc, boolean bForceSave)
    {
		// An empty save name turns cloud saves off: the loading flag set by onConnected is cleared
		// and no task starts. Otherwise bForceSave makes the load save once the snapshot is open.
		if (mCurrentSaveName.length() == 0)
		{
		   	mbLoadingGame = false;
		   	return;
		}
		
    	//normal load
    	new LoadTask(this, strDesc, bForceSave).execute();
    }
    
	private static class LoadTask extends AsyncTask<Void, Void, String> {
    	private String msDesc;
    	private boolean mbForceSave = false;
    	private WeakReference<FTTGooglePlusManager> managerReference;
    	
    	LoadTask(FTTGooglePlusManager manager, String strDesc, boolean bForceSave) {
    	    managerReference = new WeakReference<FTTGooglePlusManager>(manager);
    	    msDesc = strDesc;
    	    mbForceSave = bForceSave;
    	}
    	
        protected String doInBackground (Void... params) {
        	FTTGooglePlusManager manager = managerReference.get();
	    	try {
		    	// Gives up unless connected, online and free of any running save or delete.
		    	if (manager.mGoogleApiClient == null || !manager.mGoogleApiClient.isConnected() || FTTDeviceManager.GetInternetConnectivity() == 0 || manager.mbSavingGame || manager.mbDeleting)
		    	{
		    		// Clears the flag that onConnected set for this load.
		    		manager.mbLoadingGame = false;
		    		return "Load task early exit";
		    	}
		    	
		    	manager.mbLoadingGame = true;
			    // The final true makes Games.Snapshots.open create the save when it is missing, so
			    // a first load gets an empty snapshot rather than an error; mbLoadingGame is held
			    // only around this call.
			    manager.mResolveResult = Games.Snapshots.open(manager.mGoogleApiClient, manager.mCurrentSaveName, true).await();
		    	manager.mSnapshot = manager.mResolveResult.getSnapshot();
		    	manager.mbLoadingGame = false;
		    	
        		int iResult = manager.mResolveResult.getStatus().getStatusCode(); 
	        	// On a conflict both versions go to their files and native code is told with true
	        	// and no path; the choice later comes back through ResolveConflict. If a write
	        	// fails nothing is reported.
	        	if (iResult == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT)
	        	{
	        		//keep the conflicting snapshot and write both versions out to files
	        		manager.mConflictSnapshot = manager.mResolveResult.getConflictingSnapshot();
	        		
    				Log.d(manager.TAG, "Loaded snapshot but need to resolve conflict");
	    	        if (manager.WriteConflictingSnapshots())
	    	        {
	    	        	FTTJNI.haveLoadedGoogleSavedGame(true, null);
	    	        	return "Load task finished";
	    	        }
	    	        else
	    	        {
    	    	    	return "Load task early exit";
	    	        }
	        	}
	        	else if (iResult == GamesStatusCodes.STATUS_OK)
    		    {
    			    Log.d(manager.TAG, "Snapshot open was success");
    			    manager.mConflictSnapshot = null;

	    		    try {
		    			// A stale conflict file is removed so only the base file holds the cloud
		    			// data after a clean load.
		    			File fDelete = new File(manager.mProfileFilenameDownloadConflict);
		    			if (fDelete.exists())
		    			{
		    				fDelete.delete();
		    			}

		    			File f = new File(manager.mProfileFilenameDownloadBase);
		        	    byte[] data = manager.mSnapshot.getSnapshotContents().readFully();
		    		    int iData = data.length;
		    		    // Non-empty data overwrites the base file and its path is reported; zero
		    		    // bytes, as in a newly created save, delete the base file and report a
		    		    // null path.
		    		    if (iData > 0)
		    		    {
		    		    	FileOutputStream fout = new FileOutputStream(f);
		        	    	if (!f.exists()) {
		        	    		f.createNewFile();
		        	    	}
		        	    	try { fout.write(data, 0, iData); } finally { fout.close(); }
		        	    	
		    				// bForceSave is set when SaveGame found no open snapshot; the load
		    				// then saves instead of reporting, calling SaveGame from this worker
		    				// thread.
		    				if (mbForceSave)
		    				{
		    					Log.d(manager.TAG, "Loaded snapshot, no conflict, force save");
		    					manager.SaveGame(msDesc);
		    				}
		    				else
		    				{
			    				Log.d(manager.TAG, "Loaded snapshot, no conflict");
		        	    		FTTJNI.haveLoadedGoogleSavedGame(false, manager.mProfileFilenameDownloadBase);
		    				}
		        	    	
	        				return "Load task finished";
		    		    }
		    		    else
		    		    {
			    			try {
			    				f.delete();
			    		    } catch (Exception e) {
			    				Log.e(manager.TAG, "Exception deleting cloud save file, error = " + e.toString());
			    		    }
		    		    	
		    		    	if (mbForceSave)
		    				{
		    					Log.d(manager.TAG, "Loaded snapshot without data, force save");
		    					manager.SaveGame(msDesc);
		    				}
		    				else
		    				{
			    				Log.d(manager.TAG, "Loaded snapshot without data");
			    				FTTJNI.haveLoadedGoogleSavedGame(false, null);
		    				}
		        	    	
	        				return "Load task finished";
		    		    }
	    		    } catch (Exception e) {
	    		    	Log.e(manager.TAG, "Exception writing file mProfileFilenameDownloadBase, error = " + e.toString());
	    		    	e.printStackTrace();
	    		    	return "Load task error";
	    		    }
    		    }
	        	else
	        	{
	    	    	// Any other status is only logged and native code is not called; mSnapshot
	    	    	// keeps whatever snapshot the result carried.
	    	    	Log.e(manager.TAG, "Error loading snapshot: " + iResult);
		
    	    		return "Load task finished";
	        	}
	    	}
	    	catch (Exception e)
	    	{
	    		Log.e(manager.TAG, "Error loading snapshot, error = " + e.toString());
	    		manager.mbLoadingGame = false;
	    	}

        	return "Load task finished";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
         
            FTTGooglePlusManager manager = (FTTGooglePlusManager)FTTMainActivity.GetGooglePlusManager();
    	    // A delete put off by DeleteGame in safe mode runs after each load, whatever the
    	    // load's outcome.
    	    if (manager != null && manager.mbForceDelete)
    	    {
    	    	manager.DeleteGame();
    	    	manager.mbForceDelete = false;
    	    }
        }
    }

    /**
     * Base data goes to the base path and conflicting data to the conflict path; a side with no
     * bytes leaves its file as it was. Any failure clears mbLoadingGame and returns false, and
     * LoadTask then skips the conflict report.
     */
    private boolean WriteConflictingSnapshots()  //write the base and the conflicting snapshot data out to their own files
    {
    	try {
	    	File fBase = new File(mProfileFilenameDownloadBase);
	    	byte[] b = mSnapshot.getSnapshotContents().readFully();
	    	int iLen = b.length;
	    	
	    	if (iLen > 0)
	    	{
	    	   	FileOutputStream fout = new FileOutputStream(fBase);
		    	if (!fBase.exists()) {
		    		fBase.createNewFile();
		    	}
		    	try { fout.write(b, 0, iLen); } finally { fout.close(); }
	    	}
	    	
	    	File fConflict = new File(mProfileFilenameDownloadConflict);
	    	b = mConflictSnapshot.getSnapshotContents().readFully();
	    	iLen = b.length;
	    	
	    	if (iLen > 0)
	    	{
	    	   	FileOutputStream fout = new FileOutputStream(fConflict);
		    	if (!fConflict.exists()) {
		    		fConflict.createNewFile();
		    	}
		    	try { fout.write(b, 0, iLen); } finally { fout.close(); }
	    	}
	    	
    	} catch (Exception e) {
    		Log.d(TAG, "Exception writing file mProfileFilenameDownloadBase or mProfileFilenameDownloadConflict, error = " + e.toString());
    		e.printStackTrace();
    		mbLoadingGame = false;
    		
    		return false;
    	}
    	
    	return true;
    }

    /**
     * Deletes the open save on the server and then reloads; because open creates missing saves,
     * the reload leaves a new empty save under the same name.
     */
    private static class DeleteTask extends AsyncTask<Void, Void, String> {
    	private Boolean mbLoadGame = false;

    	private WeakReference<FTTGooglePlusManager> managerReference;
    	
    	DeleteTask(FTTGooglePlusManager manager) {
    	    managerReference = new WeakReference<FTTGooglePlusManager>(manager);
    	}
    	
        protected String doInBackground (Void... params) {
        	FTTGooglePlusManager manager = managerReference.get();
	    	try {
		    	// Refuses to run while a load or save is in progress.
		    	if (manager.mbLoadingGame || manager.mbSavingGame)
		    	{
	        		return "Delete task early exit";
		    	}
		    	manager.mbDeleting = true;
		    	
		        // The save is removed by the metadata of mSnapshot; success and failure each show
		        // a toast, and in both cases mSnapshot is cleared and a reload follows.
		        Snapshots.DeleteSnapshotResult res = Games.Snapshots.delete(manager.mGoogleApiClient, manager.mSnapshot.getMetadata()).await();
		        
		        if (res.getStatus().isSuccess())
		        {
		        	Log.d(manager.TAG, "Deleted base Snapshot");
	    	    	FTTDeviceManager.SendToastMessage("Deleted base Snapshot", Toast.LENGTH_LONG);
		        }
		        else
		        {
		        	Log.d(manager.TAG, "Failed to delete base Snapshot");
	    	    	FTTDeviceManager.SendToastMessage("Failed to delete base Snapshot", Toast.LENGTH_LONG);
		        }
		        
		        manager.mSnapshot = null;
		    	manager.mbDeleting = false;
		    	mbLoadGame = true;
	    	}
    		catch (Exception e)
	    	{
    			Log.e(manager.TAG, "Error in DeleteTask(), error = " + e.toString());
	    	}
	    	
        	return "Delete task finished";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
         
    		// The reload is skipped only when the delete threw.
    		if (mbLoadGame)
    		{
    			FTTGooglePlusManager manager = (FTTGooglePlusManager)FTTMainActivity.GetGooglePlusManager();
    			if (manager != null)
    			{
    				manager.LoadGame(null, false);
    			}
    		}
        }
    }
    
    public void DeleteGame()
    {   	
		// An unresolved conflict is first resolved in favour of the base with mbDeleting set;
		// ResolveTask calls DeleteGame again once the conflict has cleared.
		if (mConflictSnapshot != null)
		{
	    	mbDeleting = true;
			ResolveConflict(true, false, "");
			return;
		}

		// Both local download files are removed even when the cloud delete below cannot run.
		try {
    		File fDelete = new File(mProfileFilenameDownloadBase);
    		if (fDelete.exists())
			{
				fDelete.delete();
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception deleting file mProfileFilenameDownloadBase, error = " + e.toString());
			e.printStackTrace();
		}	    	
		try {
    		File fDelete = new File(mProfileFilenameDownloadConflict);
    		if (fDelete.exists())
			{
				fDelete.delete();
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception deleting file mProfileFilenameDownloadConflict, error = " + e.toString());
			e.printStackTrace();
		}
	   	
        // While disconnected, loading or saving, the cloud delete is skipped; in safe mode
        // mbForceDelete makes LoadTask retry it after the next load.
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected() || mbLoadingGame || mbSavingGame)
        {
	    	mbDeleting = false;
	    	if (FTTMainActivity.ms_bEnterSafeMode)
	    	{
	    		mbForceDelete = true;
	    	}
        	return;
        }
    	
    	// Without an open snapshot there is no metadata to delete by, so a load is started to open
    	// one.
    	if (mSnapshot != null)
	    {
	    	new DeleteTask(this).execute();
	    }
	    else
	    {
	    	mbDeleting = false;
    	    LoadGame(null, false);
	    }
    }
    
    /**
     * Returns the stable player ID, or null when disconnected or when no current player is
     * available.
     */
    public String GetOurID()
    {
    	if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
    	{
	    	Player currentPlayer = Games.Players.getCurrentPlayer(mGoogleApiClient);
	    	if (currentPlayer != null)
	    	{
	    		return currentPlayer.getPlayerId();
	    	}
    	}
    	
    	return null;
    }

    /**
     * Returns the player's display name, or null under the same conditions as GetOurID.
     */
    public String GetGamerID()
    {
    	if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
    	{
	    	Player currentPlayer = Games.Players.getCurrentPlayer(mGoogleApiClient);
	    	if (currentPlayer != null)
	    	{
	    		return currentPlayer.getDisplayName();
	    	}
    	}
    	
    	return null;
    }
    
    //keep track of when it should show the scores
    public boolean HaveOrWaitingForScores()
    {
    	// True from a LoadScores call until a failed or empty result sets -1, even before any
    	// scores have arrived.
    	return miLeaderboardForScores >= 0;
    }
    
    /**
     * Each getter takes an index into the buffer from LoadScores and returns null when there is no
     * buffer or the index is past its end.
     */
    public String GetScoresRank(int i)
    {
    	if (mScores != null && mScores.getCount() > i)
    	{		
    		return mScores.get(i).getDisplayRank();
    	}
    	
    	return null;
    }
    
    /**
     * Names longer than iCharNum are cut to that many characters; for example "PlayerOne" with
     * iCharNum 6 gives "Player".
     */
    public String GetScoresName(int i, int iCharNum)
    {
    	if (mScores != null && mScores.getCount() > i)
    	{
    		String s = mScores.get(i).getScoreHolderDisplayName();

    		if (s.length() > iCharNum)
    		{
    			return s.substring(0,iCharNum);
    		}
    		
    		return s;
    	}
    	
    	return null;
    }
    
    public String GetScoresValue(int i)
    {
    	if (mScores != null && mScores.getCount() > i)
    	{
    		return mScores.get(i).getDisplayScore();
    	}
    	
    	return null;
    }
    
    /**
     * Returns the player ID of the score holder at index i, which can be compared with GetOurID to
     * find the player's own entry.
     */
    public String GetScorePlayerID(int i)
    {
    	if (mScores != null && mScores.getCount() > i)
    	{
    		return mScores.get(i).getScoreHolder().getPlayerId();
    	}
    	
    	return null;
    }
}
