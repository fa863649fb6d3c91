package com.sollezo.laylay.joker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// PlaylistManager
// service used to asynchronously load, expand and save playlists
// from and to the local file system
public class Audio606971_PlaylistManager extends IntentService
{
	// the playlist handed between the service and its clients
	private static Playlist cachedPlaylist;
	// remember the last stage of the playlist loading/expansion process
	// used to determine whether or not a particular stage has been
	// completed
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// set to true when cancel PlaylistManager operation
	private volatile boolean cancelled;
	// used to send local broadcasts
	private LocalBroadcastManager broadcastManager;
	// for loading/saving playlist files
	private volatile Playlist.PlaylistLoader loader;
	// for expanding playlists after they are loaded
	private volatile Playlist.PlaylistExpander expander;
	
	// create a PlaylistManager LOAD action Intent
	static Intent createLoadIntent (Context context, String filename)
	{
		// Requests built without a MAX_AGE_MS extra get an 86400000 ms (24 hour) limit in
		// onHandleIntent. This one always sends 0, so any saved age is accepted.
		Intent intent = new Intent (ACTION_LOAD, null,
				context, Audio606971_PlaylistManager.class);
		intent.putExtra (FILENAME, filename);
		// a maximum age of 0 means no age limit
		intent.putExtra (MAX_AGE_MS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. NOT_FOUND,
	 * ERROR_LOADING and STALE are recorded in status. Cancelled or failed reads leave the status
	 * as the caller set it.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMs)
	{
		Playlist playlist = null;
		PlaylistStatus status;
		this.loader = new Playlist.PlaylistLoader (); 
		try
		{
			// The time is taken before reading, so the time spent reading does not count
			// toward the age.
			long now = System.currentTimeMillis ();
			this.loader.load (this, filename);
			if (!this.loader.isCancelled () && !this.loader.hasFailed ())
			{
				// For example, with maxAgeMs 86400000, a file saved 25 hours ago has age
				// 90000000 and is STALE. A saved time later than now gives a negative age,
				// which is also STALE.
				long age = now - this.loader.savedAtMillis;
				if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs))
				{
					this.setStatus (PlaylistStatus.STALE);
					return null;
				}
				// On success the playlist is also passed to AudioService. The caller still has
				// to publish it through cachedPlaylist.
				playlist = this.loader.toPlaylist (this);
				this.setStatus (PlaylistStatus.FRESH);
				AudioService.notifyPlaylistLoaded (playlist);
			}
			return playlist;
		}
		catch (FileNotFoundException e)
		{
			// The catch for this exception must stay ahead of the IOException catch because it
			// is a subclass. A missing file is reported as NOT_FOUND, not ERROR_LOADING.
			status = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e)
		{
			e.printStackTrace ();
			status = PlaylistStatus.ERROR_LOADING; 
		}
		this.setStatus (status);
		return playlist;
	}
	
	// get the last stage the playlist loading process reached
	static PlaylistStatus getStatus (ContextWrapper contextWrapper)
	{
		// Reads the persisted copy, so callers without a service instance can see the stage. An
		// unset key gives UNKNOWN. A stored name that is not a PlaylistStatus constant makes
		// valueOf throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences
			(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains (STATUS_NAME))
			{
				String name = prefs.getString (STATUS_NAME, status.name ());
				status = PlaylistStatus.valueOf (name);
			}					
		}
		return status;
	}
	// prefix for playlist preference names
	// has additional text appended to form preference names
	public static String getPrefsPrefix ()
	{
		return SHARED_PREFS + ".";
	}
	
	/**
	 * The field is static and shared by all callers. EXPAND and SAVE operate on whatever it holds
	 * at that moment.
	 */
	static void setCachedPlaylist (Playlist playlist)
	{
		cachedPlaylist = playlist;
	}
	
	private void savePlaylist (Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals (filename))
		{
			// Status is set before broadcastError because the broadcast copies the current status
			// into its STATUS extra.
			this.setStatus (PlaylistStatus.ERROR_SAVING);
			this.broadcastError (filename, null);			
		}
		else
		{
			this.setStatus (PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader (playlist);
			try
			{
				this.loader.save (this, filename);
				this.setStatus (PlaylistStatus.SAVED);
				Intent intent = new Intent ();
				intent.setAction (PLAYLIST_SAVED);
				intent.addCategory (Intent.CATEGORY_DEFAULT);
				intent.putExtra (FILENAME, filename);
				this.broadcastManager.sendBroadcast (intent);					
			}
			catch (IOException e)
			{
				e.printStackTrace ();
				this.setStatus (PlaylistStatus.ERROR_SAVING);
				this.broadcastError (filename, null);
			} 
		}
	}
	
	// save to persistent storage the playlist loading progress
	private void setStatus (PlaylistStatus status)
	{
		// commit writes synchronously, so getStatus sees the new stage as soon as this returns.
		this.status = status;
		SharedPreferences prefs =
			this.getSharedPreferences
			(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null)
			{
				editor.putString (STATUS_NAME, status.name ());				
				editor.commit ();
			}
		}
	}
	// error loading, expanding or saving playlist
	private void broadcastError (String filename, String id)
	{
		// Callers set status first. Filename and id are added only when they are non-null.
		Intent intent = new Intent ();
		intent.setAction (ERROR);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (STATUS, this.status.name ());
		if (filename != null)
		{
			intent.putExtra (FILENAME, filename);
		}
		if (id != null)
		{
			intent.putExtra
				(PLAYLIST_ID, id);
		}
		this.broadcastManager.sendBroadcast (intent);
	}
	
	static Playlist getCachedPlaylist ()
	{
		return cachedPlaylist;
	}
	
	static boolean isExpanding (ContextWrapper contextWrapper)
	{
		return getStatus (contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus (contextWrapper);
		// EXPANDING counts as loading here, and as saving in isSaving.
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus (contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	public Audio606971_PlaylistManager ()
	{
		super ("Audio606971_PlaylistManager");
	}
	
	@Override
	public void onCreate ()
	{
		super.onCreate ();
		// Every broadcast goes through this manager. It is created here, before any intent is
		// handled.
		this.broadcastManager =
			LocalBroadcastManager.getInstance (this);
	}
	
	@Override
	public void onDestroy ()
	{
		// While SAVING, the loader is not flagged, so a write in progress is not marked cancelled.
		// Otherwise any read or write in progress is set to CANCELLED.
		if (this.status != PlaylistStatus.SAVING && this.loader != null)
		{
			if (this.loader.isStarted () || this.loader.isRunning ())
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null)
		{
			if (this.expander.isStarted () || this.expander.isRunning ())
			{
				this.expander.cancel ();
			}
		}
		super.onDestroy ();
	}
	
	@Override
	protected void onHandleIntent (Intent intent)
	{
		// IntentService runs this on its worker thread, one intent at a time. Cancellation arrives
		// on the main thread through onStartCommand, hence the volatile fields.
		if (intent != null)
		{
			final String action = intent.getAction ();
			if (ACTION_LOAD.equals (action))
			{
				// LOADING is persisted before the filename is checked, so a rejected request still
				// passes through LOADING to ERROR_LOADING.
				this.setStatus (PlaylistStatus.LOADING);
				String filename = intent.getStringExtra (FILENAME);
				long maxAgeMs = intent.getLongExtra (MAX_AGE_MS, 86400000L);
				if (filename == null || "".equals (filename))
				{
					this.setStatus (PlaylistStatus.ERROR_LOADING);
					this.broadcastError (filename, null);
				}
				else
				{
					Playlist playlist = this.loadPlaylist (filename, maxAgeMs);
					// Cancellation is checked before the result. A late cancel reports
					// CANCELLED_LOADING even though loadPlaylist may already have handed the
					// playlist to AudioService.
					if (this.cancelled ||
						(this.loader != null && this.loader.isCancelled ()) ||
						(this.expander != null && this.expander.isCancelled ()))
					{
						this.setStatus (PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError (filename, null);
					}
					else if (playlist != null)
					{
						Intent broadcast = new Intent ();
						broadcast.setAction (PLAYLIST_LOADED);
						broadcast.addCategory (Intent.CATEGORY_DEFAULT);
						// The cache is set before the broadcast so receivers calling
						// getCachedPlaylist see the new playlist.
						cachedPlaylist = playlist;
						broadcast.putExtra
							(FILENAME, filename);
						broadcast.putExtra
							(PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast (broadcast);					
					}
					else
					{
						// playlist is not loaded -- not an error
						Intent broadcast = new Intent ();
						// This is reached for STALE, NOT_FOUND and ERROR_LOADING, and after a
						// failed read. The STATUS extra tells receivers which one.
						broadcast.setAction (PLAYLIST_NOT_LOADED);
						broadcast.addCategory (Intent.CATEGORY_DEFAULT);
						broadcast.putExtra
							(STATUS, this.status.name ());
						broadcast.putExtra
							(FILENAME, filename);
						this.broadcastManager.sendBroadcast (broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals (action))
			{
				this.setStatus (PlaylistStatus.EXPANDING);
				// The playlist to expand comes from cachedPlaylist, so a LOAD or setCachedPlaylist
				// must come first. Otherwise ERROR_EXPANDING is broadcast with no id.
				Playlist input = cachedPlaylist;
				Playlist output = null;
				if (input != null)
				{
					String id = input.id;
					String filename = "";
					Resources resources = null;
					// All four resource ids are required. A missing extra leaves 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesId = 0, titlesId = 0, descriptionsId = 0, typesId = 0;
					boolean save = false;
					filesId = intent.getIntExtra (FILES_RES_ID, filesId);
					titlesId = intent.getIntExtra (TITLES_RES_ID, titlesId);
					descriptionsId = intent.getIntExtra (DESCRIPTIONS_RES_ID, descriptionsId);
					typesId = intent.getIntExtra (TRACK_TYPES_RES_ID, typesId);
					filename = intent.getStringExtra (FILENAME);
					// Saving needs SAVE_AFTER_EXPANDING set to true. A null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					save = !("".equals (filename)) &&
						intent.getBooleanExtra
							(SAVE_AFTER_EXPANDING, false);
					if (this.cancelled)
					{
						this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError (null, input.id);
					}
					else if ((resources = this.getResources ()) != null)
					{
						// The expander is kept in the field before build runs, so onStartCommand
						// and onDestroy can cancel it mid-run.
						this.expander = new Playlist.PlaylistExpander (input.id, input.name);
						String[] files = resources.getStringArray (filesId);
						String[] titles = resources.getStringArray (titlesId);
						String[] descriptions = resources.getStringArray (descriptionsId);
						String[] types = resources.getStringArray (typesId);
						this.expander.description = input.description;
						this.expander.imageUrl = input.imageUrl;
						this.expander.author = input.author;
						this.expander.category = input.category;
						output = this.expander.addTracks (files, titles, descriptions, types).build ();
					}
					// Cancellation takes precedence over any output.
					if (this.expander != null && this.expander.isCancelled ())
					{
						this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError (null, id);
					}
					else if (output != null)
					{
						this.setStatus (PlaylistStatus.EXPANDED);
						// The unexpanded input goes to AudioService before cachedPlaylist is
						// replaced by the output.
						AudioService.notifyPlaylistExpanded (input);						
						Intent broadcast = new Intent ();
						broadcast.setAction (PLAYLIST_EXPANDED);
						broadcast.addCategory (Intent.CATEGORY_DEFAULT);					
						cachedPlaylist = output;
						broadcast.putExtra
							(PLAYLIST_ID, output.id);
						this.broadcastManager.sendBroadcast (broadcast);					
						if (save)
						{
							// This runs after the EXPANDED broadcast. The status then moves on to
							// SAVING, then SAVED or ERROR_SAVING.
							this.savePlaylist (output, filename);
						}
					}
					else if (!this.cancelled)
					{
						// A cancel already reported CANCELLED_EXPANDING above.
						this.setStatus (PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError (null, id);
					}		
				}
				else
				{
					// no cached playlist to expand
					this.setStatus (PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError (null, null);
				}
			}
			else if (ACTION_SAVE.equals (action))
			{
				this.setStatus (PlaylistStatus.SAVING);
				String filename =
					intent.getStringExtra (FILENAME);
				// Saves whatever cachedPlaylist holds when this intent is reached in the queue.
				this.savePlaylist (cachedPlaylist, filename);
			}            
            else if (ACTION_CANCEL.equals (action))
            {
            	// handled in onStartCommand
            }
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction ();
            if (ACTION_CANCEL.equals (action))
            {
				// This runs on the main thread while onHandleIntent may be busy. The flags set
				// here are read by the worker thread.
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel ();
				}
				this.stopSelf ();
            }
		}
		// The intent is still queued for onHandleIntent, where CANCEL does nothing.
		return super.onStartCommand (intent, flags, startId);
	}
	
	/**
	 * Used both as the preferences file name and as the prefix of every action and broadcast name.
	 * Renaming it changes all of them and drops the stored status.
	 */
	static final String SHARED_PREFS =
		"com.sollezo.laylay.joker.Audio606971.PlaylistManager";
	// request to load a playlist act
	static final String ACTION_LOAD =
		SHARED_PREFS + ".action.LOAD";
	// request to expand a playlist act
	static final String ACTION_EXPAND =
		SHARED_PREFS + ".action.EXPAND";
	// request to save a playlist act
	static final String ACTION_SAVE =
		SHARED_PREFS + ".action.SAVE";
	// request to cancel a load/save act
    static final String ACTION_CANCEL =
        SHARED_PREFS + ".action.CANCEL";
	
	// broadcast when playlist loaded successfully
	static final String PLAYLIST_LOADED =
		SHARED_PREFS + ".broadcast.PLAYLIST_LOADED";
	
	// broadcast when playlist not loaded -- not error
	static final String PLAYLIST_NOT_LOADED =
		SHARED_PREFS + ".broadcast.PLAYLIST_NOT_LOADED";
	
	// broadcast when playlist expanded successfully
	static final String PLAYLIST_EXPANDED =
		SHARED_PREFS + ".broadcast.PLAYLIST_EXPANDED";
	
	// broadcast when playlist saved successfully
	static final String PLAYLIST_SAVED =
		SHARED_PREFS + ".broadcast.PLAYLIST_SAVED";
	
	// broadcast when an error occurs
	static final String ERROR =
		SHARED_PREFS + ".broadcast.ERROR";
	
	// status of the playlist loading/saving process sent with broadcasts
	static final String STATUS =
		"com.sollezo.laylay.joker.PlaylistManager.extra.STATUS";
	// id of the playlist
	static final String PLAYLIST_ID =
		"com.sollezo.laylay.joker.PlaylistManager.extra.PLAYLIST_ID";
	// filename used for loading and/or saving a playlist
	static final String FILENAME =
		"com.sollezo.laylay.joker.PlaylistManager.extra.FILENAME";
	// maximum age in milliseconds of a playlist cache
	static final String MAX_AGE_MS =
		"com.sollezo.laylay.joker.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// resource ID for a string array of filenames
	static final String FILES_RES_ID =
		"com.sollezo.laylay.joker.PlaylistManager.extra.FILES_RES_ID";
	// resource ID for a string array of titles
	static final String TITLES_RES_ID =
		"com.sollezo.laylay.joker.PlaylistManager.extra.TITLES_RES_ID";
	// resource ID for a string array of descriptions
	static final String DESCRIPTIONS_RES_ID =
		"com.sollezo.laylay.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// resource ID for a string array of track types
	static final String TRACK_TYPES_RES_ID =
		"com.sollezo.laylay.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// whether to save the expanded playlist; defaults to false
	static final String SAVE_AFTER_EXPANDING =
		"com.sollezo.laylay.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// status key in persistent storage
	static final String STATUS_NAME =
		"STATUS";	
}
