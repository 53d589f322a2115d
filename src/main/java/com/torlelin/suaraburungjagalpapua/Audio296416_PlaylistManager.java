/*
 * Runs playlist loading, expansion from string-array resources and saving as queued intents on the
 * IntentService worker thread, one at a time, and announces each outcome with a broadcast in the
 * default category. The last loaded or expanded playlist lives in a static field shared with the
 * rest of the process, and each success updates it before broadcasting. Every status change is
 * also written as a name to private SharedPreferences, which the static query methods read back
 * from any context. A cancel intent is intercepted in onStartCommand on the main thread, which
 * sets a flag and cancels the active loader or expander while the worker may still be busy.
 */
package com.torlelin.suaraburungjagalpapua;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the playlist on a background thread and reports
 * the results through broadcasts.
 */
public class Audio296416_PlaylistManager extends IntentService {

    /**
     * Preference file and key under which setStatus records the latest status, so readStatus can
     * see it without a running service instance.
     */
    private static final String PREFERENCES_FILE_PLAYLIST_MANAGER =
            "com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Actions handled in onHandleIntent; CANCEL is acted on earlier, in onStartCommand, and
     * ignored once it reaches the queue.
     */
    private static final String ACTION_LOAD =
            "com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.action.CANCEL";

    /**
     * The ERROR broadcast always carries EXTRA_STATUS, plus whichever of filename or playlist id
     * the failing step knew.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.broadcast.ERROR";

    /**
     * The filename extra serves LOAD, SAVE and the optional save after EXPAND; the four resource
     * id extras must name string arrays.
     */
    private static final String EXTRA_FILENAME =
            "com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum age for LOAD when no EXTRA_MAX_AGE_MILLISECS is given: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;
    
    /**
     * Static, so the playlist outlives this service instance; getPlaylist, SAVE and EXPAND all
     * read it, and each successful load or expansion replaces it.
     */
    private static Playlist  playlist    = null;
    /**
     * Set to true on the main thread by a cancel and never reset within this instance, so every
     * later intent still queued here also sees it; volatile because the worker thread reads it.
     */
    private volatile boolean cancelled   = false;
    /**
     * Latest expander and loader, held in fields so onStartCommand and onDestroy on the main
     * thread can cancel what the worker is doing; a save also replaces loader.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader   loader = null;
    /**
     * In-memory copy of the status last passed to setStatus; onDestroy, broadcastError and the
     * NOT_LOADED broadcast read it.
     */
    private volatile PlaylistStatus      status = PlaylistStatus.UNKNOWN;
    
    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio296416_PlaylistManager() {
        super("Audio296416_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread when the service stops; a running or pending load is cancelled only
     * if the status is not SAVING, because loader then holds the save, while a pending or running
     * expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
        // See if we should cancel a load activity.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // See if we should cancel an expand activity.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    

    /**
     * Runs on the worker thread for each queued intent in turn, so a LOAD, EXPAND and SAVE sent
     * together execute in that order, each reading the static playlist the previous one left.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String   action              = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoading answers true while the file is read.
                this.setStatus(PlaylistStatus.LOADING);
                final String  filename             = intent.getStringExtra(
                                                        EXTRA_FILENAME);
                // A missing extra means one day; a zero or negative value turns off the age check
                // in loadPlaylist.
                final long    maxAgeMillisecs      = intent.getLongExtra(
                                                        EXTRA_MAX_AGE_MILLISECS,
                                                        ONE_DAY_IN_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, without touching the loader.
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = this.loadPlaylist(filename,
                                                                maxAgeMillisecs);
                    // Cancellation takes precedence over any result: the flag, or a cancelled
                    // loader or expander still in the fields from this or an earlier intent of
                    // this instance, discards the loaded playlist without storing it.
                    if (cancelled || (loader!= null && loader.isCancelled()) ||
                                (expander!= null && expander.isCancelled())) {
                        // If cancelled, then notify receiver.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent =
                                                new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so a receiver that calls getPlaylist
                            // sees the new playlist; the status is already FRESH from
                            // loadPlaylist.
                            playlist = loadedPlaylist;
                            broadcastIntent.putExtra(
                                    EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                        
                    } else {
                        // Tell any listener that no playlist was found.
                        Intent broadcastIntent =
                                            new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING. This lets a receiver
                        // tell a stale file from a missing or unreadable one.
                        broadcastIntent.putExtra(EXTRA_STATUS,
                                                 status.name());
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME, filename);
                        this.sendBroadcast(broadcastIntent);
                    }
                    
                } else {
                    // Notify any listener of error.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is recorded first, so isLoading and isSaving both report true for the
                // whole expansion.
                this.setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the expansion and the id it reports stay consistent
                // even if setPlaylist replaces the static field meanwhile.
                final Playlist sourcePlaylist = playlist;
                if (sourcePlaylist != null) {
                    final String  sourcePlaylistId    = sourcePlaylist.id;
                    // Each id defaults to 0 when its extra is absent; callers need to supply all
                    // four string-array ids, since getStringArray is called on every one.
                    final int     filesResourceId     = intent.getIntExtra(
                                    EXTRA_FILES_RES_ID, 0);
                    final int     titlesResourceId    = intent.getIntExtra(
                                    EXTRA_TITLES_RES_ID, 0);
                    final int     descriptionsResId   = intent.getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int     trackTypesResId     = intent.getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String  filename            = intent.getStringExtra(
                                                        EXTRA_FILENAME);
                    // Saving needs the flag and a name that is not empty; a null filename passes
                    // this test. Example: filename null and flag true give saveAfterExpanding
                    // true, and savePlaylist then records ERROR_SAVING and broadcasts an error.
                    final boolean saveAfterExpanding  = (!"".equals(filename)) &&
                                                    intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // See if we're {still} cancelled.
                    if (cancelled) {
                        // If cancelled, then notify receiver.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The new expander replaces the field before expanding, so a cancel
                            // arriving from now on reaches this one.
                            expander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (expander != null) {
                                final String[] files  = res.getStringArray(
                                                     filesResourceId);
                                final String[] titles = res.getStringArray(
                                                     titlesResourceId);
                                final String[] descriptions =
                                               res.getStringArray(
                                                     descriptionsResId);
                                final String[] trackTypes =
                                               res.getStringArray(
                                                     trackTypesResId);
                                // Copies the attributes the resource arrays do not supply, so the
                                // expanded playlist keeps the source's access flags, owner and
                                // description.
                                expander.readOnly = sourcePlaylist.readOnly;
                                expander.global = sourcePlaylist.global;
                                expander.userId = sourcePlaylist.userId;
                                expander.description = sourcePlaylist.description;
                                expandedPlaylist =
                                        expander.expand(files, titles,
                                                        descriptions,
                                                        trackTypes)
                                                        .build();
                            }
                        }
                    }
                    // Check if cancelled
                    if (expander != null && expander.isCancelled()) {
                        // If cancelled, then notify receiver.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        // Success path: EXPANDED is recorded, the static playlist is replaced
                        // before its id is broadcast, and only then does the optional save move
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent =
                                                new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            playlist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            this.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                        
                    } else if (!cancelled) {
                        // Notify any listener of error.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when no playlist came out of an uncancelled expansion; the
                        // !cancelled guard stops a second error broadcast after the early cancel
                        // branch already sent one.
                        this.broadcastError(null, sourcePlaylistId);
                    }
                    
                } else {
                    // Notify any listener of error.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no playlist to expand, the error broadcast carries neither filename nor
                    // playlist id.
                    this.broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String  filename  = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds at this point; a null playlist or a null
                // or empty filename ends in ERROR_SAVING.
                this.savePlaylist(playlist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // handled before starting intent (see below).
            }
        }
    }
    
    /**
     * Called on the main thread for every start before the intent is queued, which is why a cancel
     * can take effect while the worker is still busy with an earlier intent. The cancel intent is
     * still passed to super and queued, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set a flag and handle in onHandleIntent task.
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then repeats the cancellation of the
                // expander, and of the loader unless a save is in progress.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    
    // Function definitions
    
    /**
     * Get the playlist, if it has already been created.
     * 
     * @return  The playlist - if it has been loaded.
     */
    static Playlist getPlaylist() {
        // Null until a load or expansion has succeeded in this process or setPlaylist has been
        // called.
        return playlist;
    }

    /**
     * The status queries all go through readStatus, so they reflect the last value committed by
     * any instance, even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for LOADING or EXPANDING; a stored STALE, FRESH or UNKNOWN gives false.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus savedStatus = readStatus(context);
        return ((savedStatus == PlaylistStatus.LOADING) ||
                        (savedStatus == PlaylistStatus.EXPANDING)) ? true
                                                                   : false;
    }
    
    /**
     * True for SAVING or EXPANDING, so during an expansion isLoading and isSaving both return
     * true.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus savedStatus = readStatus(context);
        return ((savedStatus == PlaylistStatus.SAVING) ||
                        (savedStatus == PlaylistStatus.EXPANDING)) ? true
                                                                   : false;
    }

    /**
     * Replaces the shared playlist directly, without changing the stored status or sending a
     * broadcast; a later SAVE or EXPAND works on it.
     */
    static void setPlaylist(final Playlist playlist) {
        Audio296416_PlaylistManager.playlist = playlist;
    }
    
    /**
     * Load a playlist from the specified file, unless it is older than the
     * given maximum age.
     * 
     * @param filename            The name of the playlist file.
     * @param maxAgeMillisecs     The maximum age in milli-seconds, before it
     *                            expires; zero or less means it never expires.
     * @return  The loaded playlist, or null if it is stale, missing, cancelled
     *          or could not be read.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        // Stays null on every path except the fresh one; the caller reads null as stale, missing,
        // unreadable or cancelled and picks the broadcast from the status.
        Playlist loadedPlaylist = null;
        // Kept in the field rather than a local, so a cancel on the main thread can reach this
        // loader while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not add to the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Make sure we weren't cancelled.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // If cancelled, then do nothing; a failed load is an ERROR_LOADING.
                    if (loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Check the modification date
                    final long timeSinceModification = now - loader.timestamp;
                    // Stale when the file is older than the limit or its timestamp lies in the
                    // future. Example: limit 86,400,000 and a timestamp 90,000,000 ms before now
                    // give 90,000,000 > 86,400,000, so STALE; a timestamp 1,000 ms ahead gives
                    // −1,000 < 0, also STALE; a limit of 0 skips both tests.
                    if ((maxAgeMillisecs > 0) &&
                        ((timeSinceModification < 0) ||
                         (timeSinceModification > maxAgeMillisecs))) {
                        // A null playlist will trigger a new playlist creation.
                        this.setStatus(PlaylistStatus.STALE);
                        
                    } else {
                        // hasFailed is checked again after getPlaylist; when set, the status is
                        // ERROR_LOADING, yet whatever getPlaylist returned is still passed back to
                        // the caller.
                        loadedPlaylist = loader.getPlaylist(this);
                        this.setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                                          : PlaylistStatus.FRESH);
                    }
                }
                
            } catch (FileNotFoundException e) {
                // A null playlist will trigger a new playlist creation.
                this.setStatus(PlaylistStatus.NOT_FOUND);
                
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to give NOT_FOUND rather than ERROR_LOADING.
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    /**
     * Shared by SAVE and by the optional save after EXPAND; success records SAVED and sends
     * PLAYLIST_SAVED with the filename, while a failure records ERROR_SAVING and sends an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces the field; while the status is SAVING,
            // onDestroy leaves it running, though a cancel intent still marks it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is recorded before the broadcast, so receivers that query the status
                    // on receipt see it.
                    this.setStatus(PlaylistStatus.SAVED);
                    // Broadcast that the playlist has been saved.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(broadcastIntent);
                    
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        } else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the volatile field for this instance and commits the name synchronously, so a status
     * query made right afterwards from any context sees it; the write runs on the calling thread,
     * which here is the worker.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs =
                                this.getSharedPreferences(
                PREFERENCES_FILE_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The status extra comes from the field, so setStatus must run first for the broadcast to name
     * the right phase; filename and id are added only when not null.
     */
    private void broadcastError(final String filename, 
                                final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when no status has ever been written; otherwise the stored name is mapped
     * back with valueOf, which throws IllegalArgumentException for a name that is not a constant
     * of the enum.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                                context.getSharedPreferences(
                PREFERENCES_FILE_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
            savedStatus = PlaylistStatus.valueOf(
                          prefs.getString(
                                PREFERENCE_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }
    

}
