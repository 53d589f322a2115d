/*
 * Loads, expands and saves a single Playlist on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. The working playlist lives in the static
 * currentPlaylist. LOAD sets it, EXPAND reads and then replaces it, and SAVE writes it out, so
 * EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist. Each status change is also
 * committed to a private SharedPreferences file, so other components can poll it through getStatus
 * and the isX helpers. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * running loader or expander, which the worker checks after each step.
 */
package com.torlelin.suaraburungjagalpapua;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio296414_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read them and change their state from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile = null;
	private volatile Playlist.PlaylistExpander expandTask = null;
	/**
	 * Only onStartCommand sets this, and only to true, so once set it stays set for the life of
	 * this service instance.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The field and the stored preference are updated together. broadcastError reads the field, so
	 * callers set the status before broadcasting. commit writes synchronously, so a poller sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager",
				MODE_PRIVATE);
    	if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name()); 
				edit.commit();
			}
    	}
	}
	
	/**
	 * The current status name tells receivers which failure occurred; the filename and id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent i = new Intent();
		i.setAction("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
	        i.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.FILENAME", filename);
		}
	    if(playlistId != null) {
	        i.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
        sendBroadcast(i);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager",
				MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
    	}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus result = getStatus(context);
		// EXPANDING counts as both loading and saving, so either check reports busy during an
		// expansion.
		return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus result = getStatus(context);
		return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns a playlist only on the FRESH path and null otherwise. The status is left as STALE,
	 * NOT_FOUND or ERROR_LOADING, or unchanged when the loader was cancelled. The loader is kept
	 * in playlistFile so that CANCEL and onDestroy can reach it while load runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
    	playlistFile = new Playlist.PlaylistLoader();
    	if(playlistFile != null) {
    		try {
		    	// The time is taken before loading, so the load's own duration does not add to the
		    	// file's age.
		    	final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled loader leaves the status unchanged; a failed one is an ERROR_LOADING.
				if(playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if(playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				long age = now - playlistFile.timestamp;
				// A maxAgeMillis of zero or less disables the age check, and a timestamp in the
				// future counts as stale. Example: with the one-day default, a file saved two days
				// ago becomes STALE and yields null.
				if(maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
					result = playlistFile.getPlaylist(this);
					// Conversion can itself mark the loader failed, which then reports
					// ERROR_LOADING instead of FRESH.
					setStatus(playlistFile.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return result;
	}

	/**
	 * Creates the service; the name is used for the worker thread.
	 */
	public Audio296414_PlaylistManager() {
		super("Audio296414_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
    	// A running or pending load is cancelled by forcing the loader state. While SAVING, the
    	// loader is a save in progress and is left alone.
    	if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if(expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
    		expandTask.cancel();
    	}
		super.onDestroy();
	}
	
	/**
	 * this method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to
	 *            {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
    		final String action = intent.getAction();
    		if("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.action.LOAD".equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.FILENAME");
    			// When the intent has no extra, the age limit is one day.
    			final long maxAgeMillis = intent.getLongExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
    			final Playlist playlist;
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			playlist = loadPlaylist(filename, maxAgeMillis);
    			// Cancellation is checked first, so a playlist that did load is discarded and
    			// reported as CANCELLED_LOADING.
    			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    			} else if (playlist != null) {
    			    if (playlist != null) {
    			        Intent i = new Intent();
    					i.setAction("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.broadcast.PLAYLIST_LOADED");
    			        i.addCategory(Intent.CATEGORY_DEFAULT);
    			        // currentPlaylist is set before the broadcast, so receivers calling
    			        // getCurrentPlaylist see the new playlist.
    			        currentPlaylist = playlist;
    			        i.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.FILENAME", filename);
    			        sendBroadcast(i);
    			    }
    			} else {
				    // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
				    // ERROR_LOADING, so receivers can tell why nothing loaded.
				    Intent i = new Intent();
					i.setAction("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			        i.addCategory(Intent.CATEGORY_DEFAULT);
			        i.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.STATUS", status.name());
			        i.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.FILENAME", filename);
			        sendBroadcast(i);
    			}
    		} else if("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
		    	// Takes a local snapshot so a concurrent setCurrentPlaylist cannot change the
		    	// playlist mid-expansion.
		    	Playlist playlist = currentPlaylist;
				if(playlist != null) {
	    			final String playlistId = playlist.id;
	    			// Any missing resource id extra defaults to 0, which Resources.getStringArray
	    			// rejects with NotFoundException.
	    			final int filesResourceId = intent.getIntExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.FILES_RES_ID", 0);
	    			final int titlesResourceId = intent.getIntExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			final int descriptionsResourceId = intent.getIntExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			final int trackTypesResourceId = intent.getIntExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    			final String filename = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.FILENAME");
	    			// A null filename passes this check, and savePlaylist then reports
	    			// ERROR_SAVING.
	    			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if(playlist != null) {
	    				final Resources resources = getResources();
	    				if(resources != null) {
	    					// The expander copies the current playlist's metadata and builds a new
	    					// playlist from the four parallel string arrays.
	    					expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	    					if(expandTask != null) {
			    				final String[] files = resources.getStringArray(filesResourceId);
			    				final String[] titles = resources.getStringArray(titlesResourceId);
			    				final String[] descriptions = resources.getStringArray(descriptionsResourceId);
			    				final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
				    			expandTask.description = playlist.description;
				    			expandTask.artwork = playlist.artwork;
					    	  	expandTask.author = playlist.author;
					    	  	expandTask.genre = playlist.genre;
					    	  	playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
	    					} else {
	    						playlist = null;
	    					}
	    				} else {
	    					playlist = null;
	    				}
					}
  					// A cancelled expander overrides any result it returned.
  					if(expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
    				} else if(playlist != null) {
    					setStatus(PlaylistStatus.EXPANDED);
	    			    if (playlist != null) {
	    			        Intent i = new Intent();
	    					i.setAction("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    			        i.addCategory(Intent.CATEGORY_DEFAULT);
	    			        currentPlaylist = playlist;
	    			        i.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    			        sendBroadcast(i);
	    			    }
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if(!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
    			} else {
    				// Reached when no playlist has been loaded or set.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		} else if("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.action.SAVE".equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			savePlaylist(currentPlaylist, intent.getStringExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.FILENAME"));
    		} else if("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
    		}
    	}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread as soon as the intent arrives, so the running task is
    	// flagged right away instead of after the queued work. The CANCEL intent still goes to
    	// super and is queued, and it reaches onHandleIntent, which does nothing with it.
    	if(intent != null && "com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		cancelled = true;
    		if(playlistFile != null) {
    			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if(expandTask != null) {
    			expandTask.cancel();
    		}
    		stopSelf();
    	}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Wraps the playlist in a new loader stored in playlistFile. With the status SAVING, onDestroy
	 * leaves that loader alone. An IOException falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
    	setStatus(PlaylistStatus.SAVING);
    	if((playlistFile = new Playlist.PlaylistLoader(playlist)) != null) {
    		try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
			    Intent i = new Intent();
				i.setAction("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        i.addCategory(Intent.CATEGORY_DEFAULT);
		        i.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.FILENAME", filename);
		        sendBroadcast(i);
    			return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
