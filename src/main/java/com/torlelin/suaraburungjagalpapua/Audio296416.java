/*
 * Shows a list of audio tracks with play, pause, seek, skip, shuffle and repeat controls, and
 * mirrors the state of a bound AudioService and AudioCacheService in those controls. onCreate
 * either builds the playlist straight from resource arrays or asks a PlaylistManager service to
 * load or expand a saved one. The manager's reply arrives as a broadcast that replaces the shared
 * playlist field and hands it to the playback service. onStart binds both services and registers
 * three receivers, and onStop saves the playlist, unbinds and unregisters, so both calls must stay
 * paired. Shuffle and repeat choices live in a shared preferences file and are reapplied to every
 * playlist that gets loaded. Setting a track as a ringtone, notification or alarm sound passes
 * through a write-settings check, then a storage-permission check, before SetRingtoneService is
 * started.
 */
package com.torlelin.suaraburungjagalpapua;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the adapter's listener for
 * row taps and row context menus. TrackListAdapter therefore calls back into onTrackSelected and
 * onCreateTrackMenu, and the menu items built there come back through onContextItemSelected.
 */
public class Audio296416 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance shares one checker; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * -1 means not yet resolved; onCreate swaps in the default name id, which the share actions
     * use for their fallback text.
     */
    int appNameId = -1;
    /**
     * Set only from a light swatch color in onToolbarSwatchReady, then painted on the music
     * controls background.
     */
    private int toolbarColor;      // toolbar background color
    /**
     * applyColors overwrites both foreground colors, and the shuffle and repeat indicators choose
     * between them according to the current mode.
     */
    private int activeColor = 0xDFFFFFFF;  // default foreground color
    private int inactiveColor = 0xDFFFFFFF;  // default foreground color
    private boolean ringtoneAllowed = true; // If true, context menu will include "set as ringtone"
    private boolean notificationAllowed = true; // If true, context menu will include "set as notification sound"
    private boolean alarmAllowed = true; // If true, context menu will include "set as alarm sound"
    private boolean shareAllowed = true; // If true, context menu will include "share song"
    private boolean showShareAction = true; // If true, options menu will show the share action

    // Shared state
    private String statusText; // Status text set to allow restoring it following a configuration change
    /**
     * -1 means no request is pending. Each path that ends a request (grant, denial, dialog cancel,
     * unknown result) puts both fields back to -1.
     */
    private int pendingItemIndex = -1; // Remembered so we can set ringtone when WRITE_EXTERNAL_STORAGE permission is granted
    private int pendingRequestCode = -1; // Remembered so we can set ringtone when WRITE_EXTERNAL_STORAGE permission is granted
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleText;
    protected RecyclerView recyclerView;       // The list
    protected LinearLayoutManager layoutManager; // Its layout
    /**
     * This field is replaced wholesale whenever PlaylistManager broadcasts a loaded or expanded
     * playlist. onServiceConnected may also swap in the service's own instance when it is the same
     * playlist, so the adapter and the service then share one object.
     */
    private Playlist playlist;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM; // preferred player type to construct player(s)
    /**
     * Cleared in onCreate. Whenever it is true, onServiceConnected or setupList plays track 0 and
     * then resets it, so it fires at most once.
     */
    private boolean startFromFirstTrack;
    private View trackInfoView;
    /**
     * Created lazily by showToast and reused; later messages only change its text before it is
     * shown again.
     */
    private Toast toast = null;
    /**
     * A new task is started each time the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True from showTrackInfo until the track info dialog's OK or cancel. It is saved across
     * recreation so the dialog content can be rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description in the track info dialog. It is read back in
     * onSaveInstanceState and reapplied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while track info is being fetched for dialog 3. onSaveInstanceState stores it, and
     * onCreate treats a restored value as an interrupted fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch task for the track info. It is cancelled from the progress dialog's cancel listener
     * and from onDestroy, and cleared by showTrackInfo when the results arrive.
     */
    TrackInfoLoadTask trackInfoTask;
    /**
     * Volatile so that a write made on another thread is visible to isNewBadHtml. While it equals
     * a live item's url, the track info dialog skips the stream-stats request.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that PlaylistManager must expand. It gates
     * the refresh on onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    // Service and its state
    private boolean serviceBound = false; // When we're bound
    private AudioService service; // Audio service if bound
    private boolean bindRequested = false; // When bind request is pending
    private boolean needRefresh; // True if refresh need to be enabled
    private MenuItem refreshItem; // Not null if needRefresh, is null if !needRefresh
    private boolean startProgressWhenReady; // True to start progress indicator when refresh action is ready (onCreateOptionsMenu)
    private SeekBar seekBar;       // SeekBar that shows current position in stream
    /**
     * Flipped on every blinker tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity. Track info callbacks use it to post dialog
     * changes back to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheConnectionListener cacheListener;

    private int rotation = -1;  // display rotation recorded in onCreate()

    // Background service that automatically caches songs and podcasts
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. The context menu's download and delete actions fall
     * back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;

    // Broadcast receiver that receives updates from AudioService
    private AudioServiceReceiver serviceReceiver;

    // Broadcast receiver that receives updates from SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;

    // Broadcast receiver that receives updates from PlaylistManager
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Builds the text used for sharing a track: the title, then album, artist and year in
     * parentheses, then the url. For example, title "Song", no album, artist "Band", year "1999"
     * and url "u" give "Song (Band, 1999) u", which is then wrapped in the listening_to string. A
     * null item contributes an empty string to that format.
     */
    private String nowPlayingText(final AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null) {
                title = "";
            }
            if (title.length() > 0) {
                // Build a more complete "now playing" string including album, artist and year
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one detail is present, and the
                // details are comma-separated in album, artist, year order.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The url follows the closing parenthesis, separated by one space.
                if (item.hasUrl()) {
                    if (title.length() > 0) title += " ";
                    title += item.url;
                }
            } else {
                // Without a title the url stands alone, or the empty string if there is no url
                // either.
                title = item.url;
                if (title == null) {
                    title = "";
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * On connect, the service is taken from the binder's serviceRef, and the controls and playlist
     * are reconciled with whatever the service is already doing.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder binder) {
            // Assumes the binder is a ServiceBinder, which is what AudioService hands back in this
            // program.
            ServiceBinder b = (ServiceBinder) binder;
            service = (AudioService) b.serviceRef.get();
            serviceBound = true;
            // Called right away so the seek bar, times and buttons match a service that was
            // already playing before this screen bound to it.
            updateSeekBar();
            if (service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Service is paused
                if (progressBlinker != null) progressBlinker.start();
            }
            // If the service has no playlist or an empty one, it is given ours with resume reset.
            // If it already holds the same playlist, we adopt the service's instance instead, so
            // its current index and state show in the rows. Any other playlist is left alone.
            if (playlist != null && service != null) {
                // If the service doesn't have a playlist, give it ours
                Playlist servicePlaylist = service.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.resumeAt = 0;
                    service.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        service.resumeAt = 0;
                        service.setAutoResume(false);
                        // The adapter is pointed at the service's instance as well, otherwise the
                        // list would keep drawing the object we just stopped using.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Deferred first-track start: setupList leaves the flag set while no service is
                // bound, so the start happens here.
                if (startFromFirstTrack) {
                    playTrack(0);
                    startFromFirstTrack = false;
                }
            }

            // The indicators come from saved preferences rather than from the service, keeping
            // them consistent with the options menu check marks.
            updateShuffleIndicator(savedShuffleMode());
            updateRepeatIndicator(savedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            // Only the flag is cleared; the service field keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache file for this screen is queued on the cache service, and a
     * CacheSyncTask then reconciles cache statuses with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            cacheService.queueCache("Audio296416_cache.dat");
            // A fresh task is made on every connection; it reaches the playlist and the services
            // through the activity field, set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio296416.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            // The listener is dropped together with the binding.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick toggles the visibility of the current-time text. It is started when playback is
     * paused and stopped for playing, stopped or preparing, and every stop also forces the text
     * back to visible.
     */
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
        @Override
        public void run() { // Blinks the text that shows current time
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second and shows it on the seek bar and in the
     * current-time text. It reposts itself only while the service reports playing, so the loop
     * ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() { // Updates seekBar to show current time
            if (service != null) {
                if (seekBar != null) {
                    int pos = service.getPosition();
                    // A position of -1 means the service has none; the text falls back to "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (service.isPlaying()) {
                        // postDelayed on the seek bar runs the next tick on the UI thread 1000 ms
                        // later.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass over the playlist that brings the cache service's per-item flags and
     * statuses in line with the cache settings and the current playback. It returns whether
     * anything was changed, so the list is redrawn at most once.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Assigned by the creator before execute; doInBackground reads this activity's fields from
         * the worker thread.
         */
        Audio296416 activity;

        @Override
        protected final Boolean doInBackground(final Void... unused) {
            // Brings the cache status of every playlist item in line with the player and cache settings
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                AudioCacheService cacheService = activity.cacheService;
                // Both settings are read once per run, so a change made during a run applies from
                // the next run.
                boolean keepPartials = CacheSettings.keepFiles();
                boolean autoCache = CacheSettings.autoDownload();
                if (activity.service != null) {
                    // nowPlaying is AudioItem.empty() when the service is on another playlist.
                    // isNowPlaying only has an effect together with currentPlaylist.
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.service.getPlaylist());
                    AudioItem nowPlaying = currentPlaylist ? activity.service.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    // The loop also stops early when the task is cancelled, which onStop does.
                    for (int position = 0; position < len && !isCancelled(); ++position) {
                        AudioItem item = activity.playlist.itemAt(position);
                        if (item != null) {
                            String uri = item.url;
                            boolean isNowPlaying = item.isSameTrack(nowPlaying);
                            // Only urls the cache service already knows are examined; other items
                            // are left untouched.
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    // A completed entry stays complete only when keeping files is
                                    // enabled and its file exists at getPath(uri). For example,
                                    // with keepFiles false, every complete entry is marked
                                    // incomplete and changed becomes true.
                                    boolean cacheFileExists = (keepPartials &&
                                            activity.cacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getPath(uri)).exists());
                                    if (!cacheFileExists) {
                                        cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, a QUEUED item starts downloading if it is
                                // cacheable and not live. The same download arguments are used by
                                // the save-without-playing menu action.
                                if (autoCache && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        cacheService.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!currentPlaylist || !isNowPlaying)) {
                                    cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // Update playing/streaming item in case caching has changed since they were started
                            if (currentPlaylist && isNowPlaying) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.service.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the completion check is run; play
                    // statuses are left as they are.
                    int len = activity.playlist.size();
                    for (int position = 0; position < len && !isCancelled(); ++position) {
                        AudioItem item = activity.playlist.itemAt(position);
                        if (item != null) {
                            String uri = item.url;
                            if (cacheService.contains(uri)) {
                                if (cacheService.getItem(uri).complete) {
                                    boolean cacheFileExists = (keepPartials &&
                                            activity.cacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getPath(uri)).exists());
                                    if (!cacheFileExists) {
                                        cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // Runs on the UI thread. A cancelled run or an unchanged result skips the redraw.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache updates need no handling here
        }
    }

    /**
     * Turns a RingtoneManager type into the display name used in the failure toasts. Any value
     * other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String typeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setAsWithPermission(int requestCode, int index) {
        // The pending request and item are stored before anything else, because the grant may
        // arrive later through onRequestPermissionsResult or a dialog button.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        // Without storage permission, a rationale dialog is shown first when the system asks for
        // one; otherwise the permission is requested at once. The request code passed to the
        // system is the same 1 to 3, so onRequestPermissionsResult can map it back to a ringtone
        // type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*.  After the
                // user sees the explanation, request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, because the dialog
                                        // outlives this method call.
                                        ActivityCompat.requestPermissions(Audio296416.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // Permission already granted: the item is set right away and the pending values are
            // cleared. A code other than 1 to 3 does nothing.
            switch (requestCode) {
                case 1:
                    setItemAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks PlaylistManager to load the saved playlist JSON, passing maxAgeMillis as the age limit.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second of these
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent msgIntent = new Intent("com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.action.LOAD", null,
                this, Audio296416_PlaylistManager.class);
        msgIntent.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.FILENAME",
                "Audio296416_playlist.json");
        msgIntent.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }

    /**
     * Asks PlaylistManager to expand the playlist from the track resource arrays and then save it.
     * It also starts the refresh indicator, which stops on PLAYLIST_EXPANDED or on an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio296416_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.namespace = "Audio296416/playlist_778642_245788_296416";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The saved shuffle and repeat modes are placed on the expander, so the expanded playlist
        // starts with the user's modes.
        expander.shuffleMode = savedShuffleMode();
        expander.repeatMode = savedRepeatMode();
        expander.className = getClass().getName();
        // Stored through the static setter before the intent is sent, since the intent carries
        // only resource ids and the file name, not the playlist.
        Audio296416_PlaylistManager.setPlaylist(expander.build());
        msgIntent.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio296416_track_files);
        msgIntent.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio296416_track_titles);
        msgIntent.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio296416_track_descriptions);
        msgIntent.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio296416_track_types);
        msgIntent.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.FILENAME",
                "Audio296416_playlist.json");
        msgIntent.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        startProgress();
    }

    // Used by TrackInfoLoadTask to display trackInfoItem
    void showTrackInfo(final AudioItem item, final IcecastStats stats) {
        // Cleared at once, so onSaveInstanceState stops saving a pending fetch and the progress
        // dialog's cancel listener has nothing left to cancel.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Dialog work is posted to the handler, so callers on other threads never touch views
            // directly.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog entirely so onCreateDialog builds it again the
                    // next time track info is requested.
                    removeDialog(3);
                    final String newLine = System.getProperty("line.separator");
                    // IcecastStats.empty() is compared by reference; only real stats fill the
                    // stats section.
                    if (stats != null && stats != IcecastStats.empty()) {
                        // A stream title from the stats is placed under the item title after a
                        // blank line.
                        if (stats.getTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + stats.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stats text has five lines: online or offline (status 0 means
                        // offline), current and unique listeners, peak, max and bitrate, joined
                        // with the platform line separator.
                        trackInfoShoutcast =
                                ((stats.status != 0) ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + newLine +
                                        getString(R.string.metadata_current_listeners, stats.currentListeners,
                                                stats.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so a newly shown dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing dialog 2 goes through onPrepareDialog, which copies these fields
                    // into the dialog's views.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url gives false, so no stats
     * request is made for it.
     */
    private boolean isNewBadHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Follows the service's broadcasts, but only while the service holds this playlist; broadcasts
     * about another playlist are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.torlelin.suaraburungjagalpapua.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.STATE");
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateString);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        // No state, or a name that is not a PlaybackState: nothing to follow.
                        return;
                    }
                    switch (state) {
                        // Playing shows the pause button, refreshes the seek bar, which restarts
                        // the progress updater, and stops the blinker.
                        case Playing:
                            // Playing
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeText != null) {
                                progressBlinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            // Stopped
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeText != null) {
                                progressBlinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            // The status text is cleared unless it already shows the no-track
                            // message, which is kept as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setNowPlaying("");
                            }
                            break;
                        case Paused:
                            // Paused
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) progressBlinker.start();
                            break;
                        case Preparing:
                            // Seeking or Buffering
                            if (service != null) {
                                setNowPlaying(service.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeText != null) {
                                progressBlinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows, so each row's play state follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.torlelin.suaraburungjagalpapua.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Missing extras count as position 0.
                        int position = intent.getIntExtra("com.torlelin.suaraburungjagalpapua.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.torlelin.suaraburungjagalpapua.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes the no-track message. A non-empty title that arrives
                    // while the service is stopped and the status shows something other than
                    // no-track is blanked. For example, stopped with the status "Song" gives "".
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (service != null &&
                                service.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setNowPlaying(title);
                } else if ("com.torlelin.suaraburungjagalpapua.broadcast.TRACK_CHANGED".equals(action)) {
                    // Do nothing
                } else if ("com.torlelin.suaraburungjagalpapua.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title line; a missing message leaves it
                    // unchanged.
                    String message = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setNowPlaying(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        // Receiver for SetRingtoneService; results need no handling here
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the load, expand, save and error broadcasts from PlaylistManager for this screen's
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Receiver for PlaylistManager
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean serviceUsesPlaylist;
            Playlist newlyLoadedPlaylist;

            String action = intent.getAction();
            if ("com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Playlist has been loaded
                if (service == null) {
                    serviceUsesPlaylist = false;
                } else {
                    Playlist servicePlaylist = service.getPlaylist();
                    serviceUsesPlaylist = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }
                // The saved modes are read before replacement and applied to the new playlist, so
                // a loaded file cannot override the user's shuffle and repeat choice.
                final Playlist.RepeatMode previousRepeatMode = savedRepeatMode();
                final Playlist.PlaylistMode previousShuffleMode = savedShuffleMode();
                newlyLoadedPlaylist = Audio296416_PlaylistManager.getPlaylist();
                if (newlyLoadedPlaylist != null) {
                    playlist = newlyLoadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.playlistMode = previousShuffleMode;
                    // The service is synced before the list is rebuilt, so the current index
                    // carried over from the service is in place before the rows are drawn.
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(savedShuffleMode());
                    updateRepeatIndicator(savedRepeatMode());
                    // Only the loaded path saves again; the expand request already asked the
                    // manager to save after expanding.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        service.setPlaylist(playlist);
                        service.resumeAt = 0;
                    }
                    updateSeekBar();
                    // When the service is paused on this playlist, the time text blinks as it does
                    // in the service receiver's Paused case.
                    if (service != null && isPlayingThisPlaylist()
                            && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Playback is paused, so blink the time text until the user presses play
                        if (progressBlinker != null) progressBlinker.start();
                    }
                }
            } else if ("com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Playlist has not been loaded, so start expanding
                expandPlaylist();
            } else if ("com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Playlist has been expanded and loaded by PlaylistManager
                if (service == null) {
                    serviceUsesPlaylist = false;
                } else {
                    Playlist servicePlaylist = service.getPlaylist();
                    serviceUsesPlaylist = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }
                final Playlist.RepeatMode previousRepeatMode = savedRepeatMode();
                final Playlist.PlaylistMode previousShuffleMode = savedShuffleMode();
                newlyLoadedPlaylist = Audio296416_PlaylistManager.getPlaylist();
                if (newlyLoadedPlaylist != null) {
                    playlist = newlyLoadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.playlistMode = previousShuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(savedShuffleMode());
                    updateRepeatIndicator(savedRepeatMode());
                    if (serviceUsesPlaylist) {
                        service.setPlaylist(playlist);
                        service.resumeAt = 0;
                    }
                }

                // Runs even when the manager had no playlist to hand over, so the refresh
                // indicator never stays on after expansion.
                stopProgress();
            } else if ("com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Playlist has been saved by PlaylistManager
            } else if ("com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect, which is to stop the refresh indicator.
                String status = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus currentStatus = PlaylistStatus.valueOf(status);
                    switch (currentStatus) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Gives the newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            // A service without a playlist skips the reconciliation below and simply receives the
            // new one.
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service holds neither this screen's playlist nor one that is the same
                // as the new one, the method returns and the service keeps its own playlist.
                if (!servicePlaylist.isEquivalent(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is used if it still points at the service's
                    // current item. Otherwise the item is searched in the new playlist, first as
                    // an item and then by its url. For example, if the current item now sits at
                    // index 2 of the new list, index 2 becomes current.
                    int selectedIndex = servicePlaylist.currentIndex();
                    if (selectedIndex == -1
                            || !AudioItem.areSameTrack(servicePlaylist.itemAt(selectedIndex), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            selectedIndex = newPlaylist.indexOf(currentItem);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // The playback state is copied so the new rows show whether the track is playing
                // or paused.
                newPlaylist.playbackState = service.getPlaybackState();
            }
            service.setPlaylist(newPlaylist);
            service.resumeAt = 0;
        }
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // Applies the active and inactive foreground colors to the music controls
    private void applyColors(final int bgColor) {
        // If the parameter color is -1, restore the default active color for the current theme
        if (bgColor == -1) {
            // A color of -1 restores the toolbar theme's color. A theme attribute that resolves to
            // 0 leaves activeColor as it was.
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.colorOf(ThemeUtils.themeOf(this, theme));
            }
        } else {
            activeColor = bgColor;
        }

        // The inactive color starts equal to the active one and becomes a tint of it only when the
        // toolbar theme resolves.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.tint(ThemeUtils.themeOf(this, theme), activeColor);
        }

        ImageView view;
        TextView textView;
        // Play, pause, title, times, previous and next take the active color. The two indicators
        // take the inactive color here, and the indicator update methods switch them to active for
        // an enabled mode.
        view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Validates before starting SetRingtoneService: external storage must be mounted, a playlist
     * must exist, the index must be valid and the item must not be a live stream. Each failure
     * shows a long toast instead. The service receives the item, the playlist folder and the
     * ringtone type.
     */
    private void setItemAs(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.itemAt(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is refused on devices without a phone radio; notification and
                        // alarm sounds are allowed on any device.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // Start a service that copies the item to external storage and sets it
                            Intent intent = new Intent(Audio296416.this, SetRingtoneService.class);
                            intent.putExtra("com.torlelin.suaraburungjagalpapua.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.torlelin.suaraburungjagalpapua.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.torlelin.suaraburungjagalpapua.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    typeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String timeString) {
        // The view is looked up lazily and cached; a layout without it makes the call do nothing.
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    /**
     * Sets the playlist's current index, reads the item through the adapter, then hands the
     * playlist to the service and sends a play intent carrying the index. Without a bound service
     * only the index changes.
     */
    private void playTrack(int trackIndex) {
        AudioItem item;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.resumeAt = 0;
            service.setAutoResume(false);
            Intent serviceIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
            serviceIntent.putExtra("com.torlelin.suaraburungjagalpapua.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Clearing titleText makes updateSeekBar show the service's track title again, because
            // it only does that while titleText is null.
            titleText = null;
            // Binds again when the connection has dropped; updateSeekBar then runs from
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(final String timeString) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296416_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private void setNowPlaying(final String text) {
        // statusText is kept for restoring after recreation and for the Stopped and no-track
        // checks in the service receiver.
        statusText = text;
        if (titleText == null) {
            titleText = findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. When writing settings is now allowed,
        // the chain continues to the storage-permission step with the stored request; otherwise
        // the pending values are cleared.
        if (requestCode == 50) {
            // User may have allowed or denied us permission to change settings
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setAsWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) return;
        final int id = view.getId();
        switch (id) {
            case R.id.play:
                // Clicked play button
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.resumeAt = 0;
                    Intent serviceIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    int index = (playlist != null ? playlist.currentIndex() : 0);
                    serviceIntent.putExtra("com.torlelin.suaraburungjagalpapua.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.torlelin.suaraburungjagalpapua.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
                break;
            case R.id.pause:
                // Clicked pause button
                if (service != null) {
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
                break;
            case R.id.stop:
                // Clicked stop button
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                break;
            case R.id.prev:
                // Clicked skip-previous button
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(service.getPrevAction(), null, this, service.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                // Clicked skip-next button
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(service.getNextAction(), null, this, service.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Clicked shuffle indicator
                if (savedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Clicked repeat indicator
                final Playlist.RepeatMode repeatMode = savedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Context menu has been selected for a track; the group id tells which action
        final int index = item.getItemId();
        if (index != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Set as ringtone
                    if (ringtoneAllowed) {
                        // Two permission steps: on Android 6 and later the write-settings screen
                        // comes first if needed, then the storage permission through
                        // setAsWithPermission.
                        if (canWriteSettings()) {
                            setAsWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(index);
                            if (audioItem != null) {
                                String text = nowPlayingText(audioItem);
                                // An empty text falls back to listening_to with the app name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            // Stores the item and shows progress dialog 3; onPrepareDialog then
                            // starts the fetch for this item.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Stream and save
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            // Only cacheable, non-live items are downloaded. A bound cache service
                            // is called with a last argument of true here and false for save-only,
                            // matching the AUTOPLAY extra of the fallback intent used when no
                            // cache service is bound.
                            if (audioItem.isCacheable()) {
                                if (!audioItem.source.isLive()) {
                                    // Cache item
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.url, false, true);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.torlelin.suaraburungjagalpapua.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI",
                                                audioItem.url);
                                        downloadIntent.putExtra("com.torlelin.suaraburungjagalpapua.extra.AUTOPLAY",
                                                true);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Save without playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.source.isLive()) {
                                    // Cache item
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.url, false, false);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.torlelin.suaraburungjagalpapua.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI",
                                                audioItem.url);
                                        downloadIntent.putExtra("com.torlelin.suaraburungjagalpapua.extra.AUTOPLAY",
                                                false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one the action does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            // Cancel downloading item
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 19:
                    // Delete saved file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletes through the bound cache service, or through a DELETE
                                // intent when it is not bound.
                                cacheService.deleteDownload(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.torlelin.suaraburungjagalpapua.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI",
                                        audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case 14:
                    // Play in streaming mode
                    playTrack(index);
                    break;
                case 15:
                    // Play in streaming mode without saving
                    playTrack(index);
                    break;
                case 16:
                    // Pause current track
                    if (service != null && playlist != null &&
                            playlist.isSameAs(service.getPlaylist()) && playlist.isCurrent(index)) {
                        service.resumeAt = 0;
                        service.setAutoResume(false);
                        startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                    }
                    break;
                case 17:
                    // Stop current track
                    if (service != null && playlist != null &&
                            playlist.isSameAs(service.getPlaylist()) && playlist.isCurrent(index)) {
                        service.resumeAt = 0;
                        service.setAutoResume(false);
                        startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                    }
                    break;
                case 18:
                    // Reset status of track
                    if (service != null && playlist != null) {
                        boolean changed = false;
                        // The current track is seeked to 0 and its cached progress reset. For any
                        // other track only the cached progress is reset, which needs a bound cache
                        // service.
                        if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrent(index)) {
                            service.resumeAt = 0;
                            service.setAutoResume(false);
                            service.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            // Update display, to remove cached icon and status text from list item
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; every handled group returns true.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        setToolbarTitle(R.string.Audio296416_activity_title);

        // "Inflate" the music controls layout so it can become visible and usable
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached. updatePlayPauseButtons also finds them lazily if
        // they are still null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Later methods call recyclerView without null checks, so audio_main must provide this
        // view.
        recyclerView = findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the recyclerView size.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            // Resolved only once per instance.
            appNameId = AppInfo.getDefaultNameId(this);
        }

        // Restore state if savedState is non-null
        boolean gettingTrackInfo = false;
        if (savedState != null) {
            // Restore value of members from saved state
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            trackInfoItem = savedState.getParcelable("GettingTrackInfo");
            // A restored trackInfoItem means a track info fetch was interrupted by recreation.
            gettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                // Restores the status line before any service broadcast arrives.
                setNowPlaying(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        startFromFirstTrack = false;

        // While the manager is idle, the resource arrays decide whether the playlist needs
        // expansion.
        if (!Audio296416_PlaylistManager.isLoading(this)) {
            // Playlist is not currently loading, so
            // check if it contains a code to expand it
            playlistExpandable = Playlist.matchesResources(this,
                    R.array.Audio296416_track_types,
                    R.array.Audio296416_track_files);
            // An expandable playlist first tries the saved copy; a PLAYLIST_NOT_LOADED reply then
            // leads to expansion.
            if (playlistExpandable) {
                needRefresh = true;
                // One day, the same figure onRestart passes. While track info is showing or being
                // fetched, the max age is 0 instead.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built directly from the resource arrays, with the
                // saved modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.namespace = "Audio296416/playlist_778642_245788_296416";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Audio296416_track_files,
                        R.array.Audio296416_track_titles,
                        R.array.Audio296416_track_descriptions,
                        R.array.Audio296416_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = savedShuffleMode();
                tracks.repeatMode = savedRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                setupList();
            }
        } else {
            // Playlist is currently loading, so
            if (savedState == null) {
                // Find out if the playlist is expandable so we can manage its progress indicator
                needRefresh = playlistExpandable = Playlist.matchesResources(this,
                        R.array.Audio296416_track_types,
                        R.array.Audio296416_track_files);
            }
            if (Audio296416_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Setup this activity to use volume controls for music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad in the AdView, if there is one
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

        // Record the current rotation
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Rotation is read from the default display; without a display it stays -1.
            rotation = defaultDisplay.getRotation();
        }

        // Runs last so the views inflated from the stub exist when they are colored.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        // Dialog 3 is the indeterminate progress shown while track info loads, and dialog 2 is the
        // track info itself.
        switch (id) {
            case 3:
                // Getting track info
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs cancels the task, clears the pending item
                        // and removes the dialog so it is rebuilt next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio296416.this.removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear the flag, so the dialog is not rebuilt
                                // after a configuration change.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add "share" option
        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Add "refresh" action if needed
        if (needRefresh) {
            // refreshItem is set only when a refresh action exists. A progress start deferred
            // before the menu existed begins now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a fetch still running and drops the service reference after the superclass has
        // run.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        service = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items return false so the superclass also handles them.
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's track title and url, then the playlist's
                // current item, then listening_to with the app name.
                String nowPlaying = "";
                if (service != null && service.hasTrack()) {
                    String title = service.getTrackTitle();
                    // The no-track message is not worth sharing, so it is skipped.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = service.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += audioItem.url;
                    }
                } else if (playlist != null) {
                    if (playlist.currentIndex() != -1) {
                        AudioItem audioItem = playlist.currentItem();
                        nowPlaying = nowPlayingText(audioItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // Save the list position
                saveListState();
                // Then refresh
                expandPlaylist();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state to the activity preferences each time the
        // screen pauses.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Need to update text each time the dialog is shown
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View view;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                view = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would have no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for trackInfoItem. Results come back through listeners
            // that call showTrackInfo.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams ask for stream stats unless their url matches lastBadHtml, in which
                // case empty stats are shown at once.
                if (item.source.isLive()) {
                    // Prefer Icecast2 server stats
                    if (isNewBadHtml(item.url)) {
                        IcecastStatsTask task = new IcecastStatsTask(new Audio296416_StreamStatsListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, IcecastStats.empty());
                    }
                } else {
                    // Prefer ID3 tags
                    // The callback replaces the progress dialog with the track info once tags have
                    // loaded.
                    Audio296416_TrackTagsListener callback = new Audio296416_TrackTagsListener(this, item);

                    // Assets are opened under the playlist folder when one is set. For example,
                    // folder "a" and url "t.mp3" give the path "a/t.mp3".
                    if (item.isAsset()) {
                        // Load data from ID3 tags
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + '/' + path;
                            }
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending fetch is cleared and the
                            // item is shown without tag data.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // If we can't find asset, then display item without getting any ID3 data
                            if (handler != null) {
                                handler.post(new Audio296416_TrackInfoFailedRunnable(this, item));
                            }
                        }
                    } else {
                        UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // Nothing to get info for, so close the progress dialog
                if (handler != null) {
                    // With no item, the posted runnable closes the progress dialog.
                    handler.post(new Audio296416_NoTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the checkbox for the currently selected shuffle mode.
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                // The checked shuffle item follows the saved preference: SEQUENTIAL checks "off",
                // anything else checks "on".
                MenuItem selectedItem = subMenu.findItem(savedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // Check the checkbox for the currently selected repeat mode.
        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = savedRepeatMode();
                int itemId;
                // Any unexpected mode checks the "off" item.
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check which request we're responding to
        switch (requestCode) {
            // The codes 1 to 3 match those passed by setAsWithPermission and map to ringtone,
            // notification and alarm. An empty result array means the request was cancelled.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending values are cleared after every result, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart, and the ad is refreshed along with
        // them.
        if (playlistExpandable) {
            AdLoader.refresh();
            // See if there is a saved playlist
            PlaylistStatus status = Audio296416_PlaylistManager.readStatus(this);
            // Only expandable playlists are refreshed. Status EXPANDED triggers a new expansion,
            // and SAVED a reload with a one-day max age.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Is getting track info dialog showing?
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Is track info dialog showing?
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the last
        // stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the dialog's Y position, so if it was scrolled, we can scroll
            // it to the same position when re-created
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Restored in onCreate through setNowPlaying.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Don't start playing until user explicitly presses play button.
        // Just bind service and set all variables and controls as they would be if/when it starts.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.torlelin.suaraburungjagalpapua.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.torlelin.suaraburungjagalpapua.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound whenever it is not bound; its connection starts the cache
            // sync.
            bindService(new Intent("com.torlelin.suaraburungjagalpapua.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register to receive changes from service
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlelin.suaraburungjagalpapua.broadcast.STATE_CHANGED");
            filter.addAction("com.torlelin.suaraburungjagalpapua.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torlelin.suaraburungjagalpapua.broadcast.POSITION_CHANGED");
            filter.addAction("com.torlelin.suaraburungjagalpapua.broadcast.TRACK_CHANGED");
            filter.addAction("com.torlelin.suaraburungjagalpapua.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }
        // Register to receive updates from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlelin.suaraburungjagalpapua.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torlelin.suaraburungjagalpapua.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Register to receive updates from PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls for a service that may already be bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only if it is expandable and no save is already running.
        if (playlistExpandable && !Audio296416_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before unbinding, so it stops touching the cache service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is cleared together with serviceBound, allowing onStart to bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after restart, and the refresh
        // indicator is stopped.
        titleText = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchLightColor, int swatchDarkColor) {
        // A light swatch of -1 leaves the controls' background unchanged, but the foreground
        // colors are still reapplied.
        if (swatchLightColor != -1) {
            toolbarColor = swatchLightColor;

            // Change color of media controls to match color extracted from album art
            LinearLayout view = findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        // Change color of play button, text and indicators to match color extracted from album art
        applyColors(swatchDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter once and only swaps its playlist afterwards. It then scrolls to the
     * saved list position and, if requested, starts the first track.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio296416));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // The position saved by saveListState; 0 when nothing was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (startFromFirstTrack && playlist != null) {
                // Without a service the flag stays set, so onServiceConnected can start the track
                // later.
                if (service != null) {
                    boolean currentPlaylist = playlist.isSameAs(service.getPlaylist());
                    // Start from the first track if playback is stopped, or paused on another playlist
                    if (service.isStopped() ||
                            (service.isPaused() && !currentPlaylist)) {
                        playTrack(0);
                    }
                    startFromFirstTrack = false;
                }
            }
        }
    }

    /**
     * Reads the repeat mode from the shared AudioActivity preferences, defaulting to OFF when no
     * value is stored. The stored name must be a RepeatMode constant for valueOf to accept it.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode modeValue = null;
        SharedPreferences prefs = getSharedPreferences("com.torlelin.suaraburungjagalpapua.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            modeValue = Playlist.RepeatMode.valueOf(mode);
        }
        if (modeValue == null) {
            if (playlist != null) {
                modeValue = playlist.repeatMode;
            } else if (service != null) {
                modeValue = service.getRepeatMode();
            } else {
                modeValue = Playlist.RepeatMode.OFF;
            }
        }

        return modeValue;
    }

    /**
     * Reads the shuffle mode from the same preferences file, defaulting to SEQUENTIAL when no
     * value is stored.
     */
    private Playlist.PlaylistMode savedShuffleMode() {
        Playlist.PlaylistMode modeValue = null;
        SharedPreferences prefs = getSharedPreferences("com.torlelin.suaraburungjagalpapua.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            modeValue = Playlist.PlaylistMode.valueOf(mode);
        }
        if (modeValue == null) {
            if (playlist != null) {
                modeValue = playlist.playlistMode;
            } else if (service != null) {
                modeValue = service.getPlaylistMode();
            } else {
                modeValue = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return modeValue;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Uses the first fully visible row; when no row is fully visible, 0 is stored.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Save the first visible item, so when the user next sees the list,
                    // scrolling will be in the same position.
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, shuffling each
     * when SHUFFLE is chosen. It then updates the indicator, stores the mode, and toasts the
     * message when one is given.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            // The service's playlist is not shuffled again when it matches ours, which was just
            // shuffled above.
            if (mode == Playlist.PlaylistMode.SHUFFLE &&
                    (playlist != null ? (!servicePlaylist.matches(playlist)) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(
                "com.torlelin.suaraburungjagalpapua.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();

            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and to the playlist, updates the indicator, stores the mode
     * name and toasts the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (service != null) {
            service.setRepeat(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.torlelin.suaraburungjagalpapua.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();

            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any
            // other mode reset the icon and tint it inactive.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this one, so activeColor is what
                    // shows.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // ONE_TRACK uses the repeat-one icon.
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; the which argument tells them apart.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True when the service holds the same playlist as this screen, whether or not it is playing
     * at the moment.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (service != null && playlist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible: pause only while playing this playlist, play
        // otherwise.
        boolean visibleFlag = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visibleFlag) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visibleFlag) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True unless the device has no phone radio
    private boolean hasTelephony() {
        // A missing TelephonyManager also counts as having a phone radio.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action view. Before the menu exists the start is deferred through
     * startProgressWhenReady, which onCreateOptionsMenu checks.
     */
    private void startProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Indicate that we are ready once the refresh action is created
            startProgressWhenReady = true;
        }
    }

    private void stopProgress() {
        if (refreshItem != null) {
            // The deferred flag is cleared as well, so a menu created later does not start the
            // indicator.
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        // Before Android 6 writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending request, then offers the system's write-settings screen for this package.
     * The result comes back to onActivityResult under request code 50.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.torlelin.suaraburungjagalpapua"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    private void updateSeekBar() {
        // Looked up on every call because onStop nulls the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service holds this playlist; otherwise it is
            // disabled and left as it is.
            if (service != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    // The bar's range is the track duration, and positions from the service use
                    // the same unit.
                    int max = service.getDuration();
                    seekBar.setMax(max);
                    if (titleText == null) {
                        setNowPlaying(service.getTrackTitle());
                    }
                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = service.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second updater, which stops by itself once playback ends.
                    if (service.isPlaying()) {
                        // Continuously update while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only on this playlist's playback; the time
                        // text follows the drag either way.
                        if (fromUser && service != null) {
                            boolean currentPlaylist = isPlayingThisPlaylist();
                            if (currentPlaylist) {
                                // Seek to new position
                                service.seekTo(progress);
                            }
                            // Update the current-playback-position display
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause visibility follows the service's current playing state.
                updatePlayPauseButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        // Save the playlist so it can be reloaded if the activity is restarted.
        Intent saveIntent = new Intent("com.torlelin.suaraburungjagalpapua.Audio296416.PlaylistManager.action.SAVE", null,
                this, Audio296416_PlaylistManager.class);
        saveIntent.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.FILENAME",
                "Audio296416_playlist.json");
        // The playlist is passed through the static setter because the intent carries only the
        // file name.
        Audio296416_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each item uses the action as its group id and the position as its item id, which
        // onContextItemSelected decodes. Track info is offered only for a real item, and the
        // ringtone entry only on devices with a phone radio.
        if (playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

}
