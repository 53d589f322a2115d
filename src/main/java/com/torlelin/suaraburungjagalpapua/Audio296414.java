/*
 * Shows a fixed audio playlist, drives a bound playback service and a bound cache service, and
 * keeps the on-screen controls in step with both through broadcasts. On create it either asks the
 * playlist-manager service to load a saved playlist file, or builds the playlist straight from
 * resource arrays. A load that fails leads to an expansion from those arrays. Results come back as
 * broadcasts to receivers that exist only between onStart and onStop, the same window in which
 * both services are bound. Buttons, the options menu and the per-track context menu turn into
 * intents or direct calls on the services, while a background task brings cache-entry flags into
 * line with files on disk and the live play state. Shuffle and repeat modes persist across
 * launches and are reapplied whenever a playlist is adopted.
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

public class Audio296414 extends AndromoActivity
	implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener {

	/**
	 * Handed to the cache service's queueCache each time the cache service connects, just before a
	 * CacheCheckTask is started.
	 */
	private static final String CACHE_FILENAME = "Audio296414_cache.dat";
	/**
	 * Every load, save and expand request sent to the playlist manager carries this same file
	 * name, so all three work on one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio296414_playlist.json";
	/**
	 * Shuffle and repeat modes live in this named preferences file. List position uses
	 * getPreferences(MODE_PRIVATE) instead, which is a separate store.
	 */
	private static final String PREFS_NAME = "com.torlelin.suaraburungjagalpapua.AudioActivity";
	/**
	 * Polling interval for progressUpdater and updateSeekBar: while the service reports playing,
	 * the seek bar and time label are refreshed once per 1000 ms.
	 */
	private static final int DELAY_MILLISECS = 1000;
	/**
	 * Dialog ids for the managed-dialog calls; onPrepareDialog for DIALOG_GET_TRACK_INFO starts
	 * the fetch, and showTrackInfo swaps that progress dialog for DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one object; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	/**
	 * Created and registered in onStart, unregistered and set back to null in onStop; null
	 * therefore means no registration is active.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Copies playback-service broadcasts onto the title, seek bar, time label and play/pause
	 * buttons. Every broadcast is dropped unless the service's playlist isSameAs this activity's
	 * playlist, so a different playlist playing elsewhere never moves these controls.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.torlelin.suaraburungjagalpapua.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.STATE");
					AudioService.PlaybackState state;
					try {
						// The state travels as an enum constant name and is turned back into the
						// enum here; the catch below returns early for a missing or foreign name.
						state = AudioService.PlaybackState.valueOf(stateName);
					} catch (IllegalArgumentException | NullPointerException e) {
						// No state, or a name that is not a PlaybackState: nothing to follow.
						return;
					}
					switch (state) {
					// A new track is starting: show its title, switch to the pause button, stop
					// any blinking and put both the bar and the label back at zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText(FORMATTED_ZERO);
						break;
					// On stop the title is blanked unless it currently holds the no-track text,
					// which is left in place.
					case Stopped:
						resetProgress();
						updatePlayPauseVisibility(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// updateSeekBar restarts the one-second polling loop, which ends by itself
					// once the service is no longer playing.
					case Playing:
						updateSeekBar();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					// Paused shows the play button and makes the current-time label blink until a
					// later state stops it.
					case Paused:
						updatePlayPauseVisibility(false);
						startBlinking();
						break;
					default:
						break;
					}
					// After every state change the list is redrawn so each row is drawn against
					// the service's new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.torlelin.suaraburungjagalpapua.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The extra defaults to 0 when absent, so a broadcast without a position
						// sends the bar and label back to 0:00.
						int position = intent.getIntExtra("com.torlelin.suaraburungjagalpapua.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(getTimeText(position));
					}
				} else if ("com.torlelin.suaraburungjagalpapua.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.NOW_PLAYING_TEXT");
					// A missing or empty text becomes the no-track string. A non-empty text is
					// blanked when the service is stopped and the title is not already the
					// no-track text, so a stopped player never shows a stale track name.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.torlelin.suaraburungjagalpapua.broadcast.ERROR".equals(action)) {
					// A null message leaves the current title untouched.
					String errorMessage = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Same lifetime as audioServiceReceiver: registered in onStart, unregistered and nulled in
	 * onStop.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
	 * playlist, NOT_LOADED falls back to expanding from resources, and an ERROR of ERROR_EXPANDING
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stays true only when a service is bound and it holds no playlist or this one;
			// otherwise the loaded playlist is not handed to the service here.
			boolean shouldSetServicePlaylist = true;
			String action = intent.getAction();
			if ("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// && binds tighter than ||, so this reads as: no service, or (the service has a
				// playlist and it is not this one). The comparison uses the old playlist field,
				// before it is replaced below.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					shouldSetServicePlaylist = false;
				}
				// The modes are read from preferences, so the user's saved choices override
				// whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio296414_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					// The sync runs before the list refresh, so the rows draw with the service's
					// current index and state already copied in.
					syncWithServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// Writes the playlist back after the persisted modes were applied to it.
					savePlaylist();
					if (shouldSetServicePlaylist) {
						// audioService cannot be null here, because shouldSetServicePlaylist stays
						// true only when a service is bound.
						audioService.setPlaylist(playlist);
						audioService.resumeAt = 0;
					}
					updateSeekBar();
					// The seek bar and its views were just rebuilt, so the paused blink has to be
					// started again.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is rebuilt from the resource arrays, and
				// a PLAYLIST_EXPANDED broadcast follows.
				expandPlaylist();
			} else if ("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as the LOADED branch, except that nothing is saved here (the
				// expand request already asked the manager to save after expanding) and the seek
				// bar is not refreshed.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					shouldSetServicePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio296414_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (shouldSetServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumeAt = 0;
					}
				}
				// Runs even when the manager returned no playlist, so the spinner never stays on
				// after an expansion finishes.
				stopRefreshAnimation();
			} else if ("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra must be the name of a PlaylistStatus constant; valueOf
					// throws for any other string.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					// Only a failed expansion stops the spinner; other error statuses leave it as
					// it is.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	public class SetRingtoneReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs on a background thread over every playlist item and corrects the cache service's
	 * per-item records. It returns whether anything changed, and onPostExecute uses that to decide
	 * on a redraw. owner must be set before execute, because doInBackground reads it without a
	 * null check.
	 */
	final class CacheCheckTask
		extends AsyncTask<Object, Object, Object> {

		Audio296414 owner;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed;

			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// result is false.
			if (owner.playlist != null && owner.cacheService != null) {
				boolean keepFiles = CacheSettings.keepFiles();
				boolean autoDownload = CacheSettings.autoDownload();

				if (owner.audioService != null) {
					// When the service plays another playlist, currentItem is the empty item, so
					// no row of this playlist counts as the current track.
					boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					changed = false;
					// isCancelled is checked on every pass, so cancel(true) from onStop ends the
					// loop at the next item.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.itemAt(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrentTrack = item.isSameTrack(currentItem);
							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								// a completed entry whose file is gone is no longer complete
								if (cacheItem.complete && !(keepFiles && owner.hasCachedFile(uri))) {
									owner.cacheService.setItemComplete(uri, false);
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Auto-download starts queued items, except live sources and items
								// that are not cacheable.
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										owner.cacheService.download(item.url, false, false);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!isSamePlaylist || !isCurrentTrack)) {
									owner.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// This runs even when the cache service has no entry for the URI. The
							// current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and left unchanged when stopped.
							if (isSamePlaylist && isCurrentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										owner.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service, only stale complete flags are cleared and
					// play statuses are left alone.
					int count = owner.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.itemAt(i);
						if (item != null) {
							String uri = item.url;
							if (owner.cacheService.contains(uri) && owner.cacheService.getItem(uri).complete
									&& !(keepFiles && owner.hasCachedFile(uri))) {
								owner.cacheService.setItemComplete(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast holds.
			Boolean changed = (Boolean) result;
			// Skipped after cancellation, so a task cancelled in onStop does not touch a list that
			// is being torn down.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private LinearLayoutManager layoutManager;

	/**
	 * Stores the first fully visible row in this activity's own preference file, together with the
	 * playlist's play state and current index. refreshList reads listIndex back to restore the
	 * scroll position.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, for example with an empty list;
			// it is stored as row 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						AudioService.PlaybackState state = playlist.playbackState;
						editor.putString("playerState", state.name());
						int currentIndex = playlist.currentIndex();
						editor.putInt("currentTrack", currentIndex);
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Set only in onCreateOptionsMenu when the refresh action is kept; null means there is no item
	 * to animate.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored across
	 * recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that goes through the playlist manager; it
	 * controls loading in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers a request to start the refresh spinner that arrived before the menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressWhenReady;
	/**
	 * Set true when a non-configuration instance is retained and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The pause button is shown only when the caller reports playing and the service is playing
	 * this playlist; in every other case the play button is shown. Either button is looked up
	 * lazily and skipped if absent.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		boolean playing = false;

		if (isPlaying) {
			if (isPlayingThisPlaylist()) {
				playing = true;
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	int appNameId = -1;

	/**
	 * Formats milliseconds for the time labels by delegating to TimeFormatter.
	 */
	private static String getTimeText(int msecs) {
		return TimeFormatter.format(msecs);
	}

	/**
	 * Also records the text in statusText, which is saved with instance state and compared against
	 * the no-track string by the receivers.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The last text passed to setTrackTitle; it is restored in onCreate and redisplayed.
	 */
	private String statusText;
	/**
	 * Looked up lazily. onStop and playTrack reset it to null, and updateSeekBar treats null as a
	 * cue to fetch the title from the service again.
	 */
	private TextView trackTitleView;

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private TextView currentTimeView;

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private TextView totalTimeView;

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's text, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared with a live stream's URL in isNewBadHtml. When the two are equal, no stats fetch
	 * starts and an info dialog with empty stats is shown. The value survives recreation through
	 * instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Non-null while a track-info fetch is pending. It is saved as a Parcelable, so the fetch
	 * restarts after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoLoadTask trackInfoTask;
	/**
	 * This screen's playlist. On service connect it may be replaced by the service's own instance
	 * when the two are the same playlist.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * True only when the service is bound, a playlist exists and the service's playlist isSameAs
	 * it.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * A null URL yields false, which leads onPrepareDialog to show empty stats instead of
	 * fetching.
	 */
	private boolean isNewBadHtml(String html) {
		boolean result = false;

		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				result = true;
			}
		}
		return result;
	}

	private CacheCheckTask cacheCheckTask;
	/**
	 * Initial tints only; applyThemeColors overwrites both during onCreate and again when the
	 * toolbar swatch arrives.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * These flags gate the matching context-menu entries and actions, and shareMenuEnabled decides
	 * whether the toolbar share item is kept.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist,
	 * then scrolls to the saved row. When needsPlaylistLoad is set and the service is idle, the
	 * first track starts.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
					new TrackListAdapter(
						this, this, this,
						playlist,
						R.layout.audio_list_row_audio296414
					)
				);
			} else {
				TrackListAdapter audioAdapter = (TrackListAdapter) recyclerView.getAdapter();
				if (audioAdapter != null) {
					audioAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (needsPlaylistLoad && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds first: the first track starts when the service is stopped, or when it
				// is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				// Cleared after the check, so the automatic start happens at most once per load.
				needsPlaylistLoad = false;
			}
		}
	}

	protected RecyclerView recyclerView;
	private int displayRotation = -1;

	/**
	 * SHUFFLE keeps whatever drawable is set and only applies the active tint; SEQUENTIAL and any
	 * other value reset the shuffle drawable and apply the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode mode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
	 * drawable, with ALL_TRACKS drawn in the active tint and OFF in the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(
					ThemeUtils.resolveColor(this, R.attr.colorPrimary)
				);
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Both icons follow the persisted preferences rather than the playlist fields, so they match
	 * what a reload would apply.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Applies the mode to the local playlist, then to the service's playlist, then to the icon and
	 * the preferences, and finally shows the optional message. The local playlist is shuffled when
	 * SHUFFLE is chosen.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				if (playlist != null) {
					// When the service's playlist matches the local one it is left unshuffled;
					// otherwise, or when there is no local playlist, it is shuffled on its own.
					if (!servicePlaylist.matches(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved under PLAYLIST_MODE_KEY in the named preference file that getShuffleMode
				// reads.
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		// A null or empty message shows no toast, which is how the options-menu paths stay silent.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service receives the mode through setRepeat first, then the local playlist, the icon and
	 * the REPEAT_MODE_KEY preference are updated, and the message is shown as a toast if given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeat(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Moves the playlist cursor and fetches the item through the adapter, so index must be a valid
	 * adapter position. It then hands the playlist to the service with resume disabled and sends a
	 * play intent carrying the index. With no bound service, only the cursor moves.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumeAt = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes the next updateSeekBar read the new track
				// title from the service.
				trackTitleView = null;
				// If binding has not finished yet, the intent is also used to bind, and
				// onServiceConnected refreshes the seek bar; otherwise it is refreshed right away.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Always looks the seek bar up again, because onStop drops the cached view. It is enabled only
	 * while the service plays this playlist, with max set to the track duration. A position or
	 * duration of -1 is shown as 0:00, and polling starts while playing.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText(FORMATTED_ZERO);
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText(FORMATTED_ZERO);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DELAY_MILLISECS);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Reinstalled on every call. Only user drags seek, and only while this playlist is
				// playing; the time label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
							if (fromUser && audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(getTimeText(progress));
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar bar) {
						}

						@Override
						public final void onStopTrackingTouch(SeekBar bar) {
						}
					}
				);
				// The buttons follow the service's real playing state, not the state a broadcast
				// last reported.
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				// Disabled whenever there is no service or another playlist is playing, so a drag
				// cannot seek someone else's track.
				seekBar.setEnabled(false);
			}
		}
	}

	private SeekBar seekBar;

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText(FORMATTED_ZERO);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the source is not live, and on the first failure shows a toast. A ringtone is also refused
	 * on a device without a phone. Otherwise SetRingtoneService receives the item, the playlist
	 * folder and the sound type.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.itemAt(index);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						boolean allowed = true;
						if (!hasPhone()) {
							if (type == RingtoneManager.TYPE_RINGTONE) {
								allowed = false;
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							}
						}
						if (allowed) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.torlelin.suaraburungjagalpapua.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.torlelin.suaraburungjagalpapua.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.torlelin.suaraburungjagalpapua.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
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
						getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used by the context menu; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name = "";
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private AudioService audioService;
	/**
	 * Set in onServiceConnected, cleared on disconnect or unbind.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested, so onStart does not bind twice while a connection is still
	 * pending; onStop clears it.
	 */
	private boolean serviceBinding = false;
	/**
	 * On connect it takes the service from the binder, refreshes the controls and reconciles
	 * playlists. If the service holds a non-empty playlist that isSameAs ours, this activity
	 * adopts the service's instance, so both share one index and state; if the service has no
	 * playlist or an empty one, it is given ours.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumeAt = 0;
						audioService.setAutoResume(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumeAt = 0;
					audioService.setAutoResume(false);
				}
				// A pending first-track start waits for the service and runs here if refreshList
				// could not run it earlier.
				if (needsPlaylistLoad) {
					playTrack(0);
					needsPlaylistLoad = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private boolean blinkOn = false;
	private final Handler uiHandler = new Handler();
	/**
	 * Each tick flips the current-time label between visible and invisible; the timing of the
	 * ticks belongs to ProgressBlinker.
	 */
	private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private void startBlinking() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	/**
	 * Does nothing until the time label has been looked up. It leaves the label visible, so
	 * blinking never ends with the time hidden.
	 */
	private void stopBlinking() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reposts itself every DELAY_MILLISECS while the service reports playing and stops by not
	 * reposting. A -1 position shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(getTimeText(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText(FORMATTED_ZERO);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DELAY_MILLISECS);
					}
				}
			}
		}

	};

	/**
	 * On connect it loads this screen's cache file into the service and starts a fresh
	 * CacheCheckTask against it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.queueCache(CACHE_FILENAME);
			cacheCheckTask = new CacheCheckTask();
			cacheCheckTask.owner = Audio296414.this;
			cacheCheckTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// cacheService keeps its reference; only the bound flag and the listener are cleared.
			cacheServiceBound = false;
			cacheSource = null;
		}
	};

	private CacheConnectionListener cacheSource;

	/**
	 * The playlist is handed over through the manager's static holder before the service starts,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.action.SAVE", null,
				this, Audio296414_PlaylistManager.class);
		intent.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio296414_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the path the
	 * cache service gives for it.
	 */
	private boolean hasCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * With real stream stats, the title becomes the item title, two line breaks and the stream
	 * title, and a five-line block describes status, listeners, peak, max and bitrate. Status 0
	 * reads as offline. Artist, album and year are always blanked, so those dialog sections stay
	 * hidden.
	 */
	private void setTrackInfo(AudioItem item, IcecastStats stats) {
		// empty() is compared by reference, so only that exact object counts as no stats.
		if (stats != null && stats != IcecastStats.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (stats.getTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getTitle();
			} else {
				trackInfoTitle = item.title;
			}
			String online = stats.status != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline);
			trackInfoShoutcast = online + lineSeparator
				+ getString(R.string.metadata_current_listeners,
					stats.currentListeners, stats.uniqueListeners) + lineSeparator
				+ getString(R.string.metadata_peak_listeners,
					stats.peakListeners) + lineSeparator
				+ getString(R.string.metadata_max_listeners,
					stats.maxListeners) + lineSeparator
				+ getString(R.string.metadata_bitrate,
					stats.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Callable from fetch listeners; the dialog work is posted to the UI handler. The task and
	 * pending item are cleared first, so a later save or destroy does not restart or cancel a
	 * finished fetch.
	 */
	void showTrackInfo(final AudioItem item, final IcecastStats stats) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(
				new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GET_TRACK_INFO);
						setTrackInfo(item, stats);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				}
			);
		}
	}

	// Adopts the service's track position when the service plays an equivalent playlist.
	private void syncWithServicePlaylist(Playlist loaded) {
		// Hands the loaded playlist to the service. A service playlist that isSameAs the loaded
		// one, but is not equivalent to the current one, lends its track position; an equivalent
		// one leaves the index alone and only copies the play state.
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.isEquivalent(playlist)) {
					if (!servicePlaylist.isSameAs(loaded)) {
						// The service is playing some other playlist; the loaded playlist is not
						// given to it at all.
						return;
					}
					int playlistIndex = servicePlaylist.currentIndex();
					// The service's index is trusted only if the item at that index is the
					// service's current item. Otherwise the current item is searched in the loaded
					// playlist, first as an item and then by URL. Example: the service's index 5
					// no longer holds its current item, which is found at 3 in the loaded list, so
					// 3 becomes current.
					if (playlistIndex == -1
							|| !AudioItem.areSameTrack(servicePlaylist.itemAt(playlistIndex), audioService.getCurrentItem())) {
						AudioItem audioServiceItem = audioService.getCurrentItem();
						if (audioServiceItem != null) {
							playlistIndex = loaded.indexOf(audioServiceItem);
							if (playlistIndex == -1) {
								playlistIndex = loaded.indexOf(audioServiceItem.url);
							}
						} else {
							playlistIndex = -1;
						}
					}
					// An index of -1 or one outside the loaded list leaves its current index as it
					// was.
					if (loaded.isValidIndex(playlistIndex)) {
						loaded.setCurrentIndex(playlistIndex);
					}
				}
				loaded.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist, which makes the loaded playlist the
			// service's playlist.
			audioService.setPlaylist(loaded);
			audioService.resumeAt = 0;
		}
	}

	private boolean needsPlaylistLoad;

	/**
	 * Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as phoneless; a missing
	 * TelephonyManager is treated as having a phone.
	 */
	private boolean hasPhone() {
		boolean result = false;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}
		return result;
	}

	/**
	 * Builds the text inside the listening_to template. With a title, any of artist, album and
	 * year are added in brackets joined by commas, followed by the URL if the item has one: title
	 * Song, artist A, album B gives "Song (A, B)" plus the URL. Without a title the URL alone is
	 * used, with no extras.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackTitle = "";

		if (item != null) {
			trackTitle = item.title;
			if (trackTitle == null || trackTitle.length() <= 0) {
				trackTitle = item.url;
				if (trackTitle == null || trackTitle.length() <= 0) {
					trackTitle = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				boolean hasAlbum = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				boolean hasYear = false;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += artist;
						if (hasAlbum) {
							trackTitle += ", " + album;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasAlbum) {
						trackTitle += album;
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				if (item.hasUrl()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.url;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * The stored preference wins, with OFF as its default. The playlist and then the service are
	 * consulted only when no preferences object is available. A stored name that is not a
	 * RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the service's playlist mode
	 * as the last fallback.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.PlaylistMode.valueOf(
				prefs.getString(PLAYLIST_MODE_KEY, Playlist.PlaylistMode.SEQUENTIAL.name())
			);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Routes the control-bar buttons. Pause, stop and play talk to the service through intents.
	 * Prev and next go to the service only when it plays this playlist; otherwise they only move
	 * the local cursor and redraw, without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between the two modes from the persisted value, not from the icon.
				Playlist.PlaylistMode mode = getShuffleMode();
				if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			case R.id.play:
				if (audioService != null) {
					// Play always hands this playlist to the service first, so the button takes
					// playback over from whatever the service held, starting at the playlist's
					// current index.
					audioService.setPlaylist(playlist);
					audioService.resumeAt = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.currentIndex();
					}
					intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.TRACK_INDEX", index);
					intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
				break;
			}
		}
	}

	/**
	 * A context-menu item's group id selects the action and its item id carries the track index.
	 * Groups 1 to 3 equal the PERMISSION_STORE_* codes, so a menu group passes straight through as
	 * the permission request code.
	 */
	private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_AS_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_AS_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE_THIS_SONG = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_CACHE_THIS_SONG = 11;
	private static final int CONTEXT_MENU_PLAY_THIS_SONG = 12;
	private static final int CONTEXT_MENU_CANCEL_CACHE_THIS_SONG = 13;
	private static final int CONTEXT_MENU_START_THIS_SONG = 14;
	private static final int CONTEXT_MENU_RESUME_THIS_SONG = 15;
	private static final int CONTEXT_MENU_PAUSE_THIS_SONG = 16;
	private static final int CONTEXT_MENU_STOP_THIS_SONG = 17;
	private static final int CONTEXT_MENU_RESTART_THIS_SONG = 18;
	private static final int CONTEXT_MENU_DELETE_THIS_SONG = 19;

	/**
	 * An item id of -1 is never treated as a track index and goes to super instead.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			case CONTEXT_MENU_SET_AS_RINGTONE:
				if (ringtoneAllowed) {
					// Setting a sound is a chain: the write-settings permission first (API 23 and
					// later), then the storage permission, then setAsSound. Each step records the
					// pending action and position so the next one can resume it.
					if (canWriteSettings()) {
						handleStoragePermission(CONTEXT_MENU_SET_AS_RINGTONE, index);
					} else {
						handleSettingsPermission(CONTEXT_MENU_SET_AS_RINGTONE, index);
					}
				}
				break;
			case CONTEXT_MENU_SET_AS_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(CONTEXT_MENU_SET_AS_NOTIFICATION, index);
					} else {
						handleSettingsPermission(CONTEXT_MENU_SET_AS_NOTIFICATION, index);
					}
				}
				break;
			case CONTEXT_MENU_SET_AS_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(CONTEXT_MENU_SET_AS_ALARM, index);
					} else {
						handleSettingsPermission(CONTEXT_MENU_SET_AS_ALARM, index);
					}
				}
				break;
			case CONTEXT_MENU_SHARE_THIS_SONG:
				if (shareAllowed) {
					String subject = null;
					Intent intent = null;
					if (playlist != null) {
						AudioItem thisItem = playlist.itemAt(index);
						if (thisItem != null) {
							// An empty built text falls back to the template filled with the app
							// name.
							subject = buildNowPlayingText(thisItem);
							if (subject.length() == 0) {
								String appName = AppInfo.getName(this, appNameId);
								subject = getString(R.string.listening_to, appName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, subject);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem thisItem = playlist.itemAt(index);
					if (thisItem != null) {
						// The pending item is read by onPrepareDialog, which starts the fetch as
						// the progress dialog appears.
						pendingTrackItem = thisItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_CACHE_THIS_SONG:
				if (playlist != null) {
					AudioItem thisItem = playlist.itemAt(index);
					if (thisItem != null && thisItem.isCacheable()) {
						if (!thisItem.source.isLive()) {
							if (cacheService != null) {
								// When the cache service is not bound, an intent carries the same
								// request, with AUTOPLAY true matching the last argument passed
								// here.
								cacheService.download(thisItem.url, false, true);
							} else {
								Intent intent = new Intent("com.torlelin.suaraburungjagalpapua.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI", thisItem.url);
								intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;
			case CONTEXT_MENU_PLAY_THIS_SONG:
				if (playlist != null) {
					AudioItem thisItem = playlist.itemAt(index);
					if (thisItem != null && thisItem.isCacheable()) {
						if (!thisItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(thisItem.url, false, false);
							} else {
								Intent intent = new Intent("com.torlelin.suaraburungjagalpapua.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI", thisItem.url);
								intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_CACHE_THIS_SONG:
				if (playlist != null && cacheService != null) {
					AudioItem thisItem = playlist.itemAt(index);
					if (thisItem != null) {
						cacheService.cancelDownload(thisItem.url);
					}
				}
				break;
			case CONTEXT_MENU_START_THIS_SONG:
				// Start and resume both go through playTrack, which replays the track from the
				// service's side with resume disabled.
				playTrack(index);
				break;
			case CONTEXT_MENU_RESUME_THIS_SONG:
				playTrack(index);
				break;
			case CONTEXT_MENU_PAUSE_THIS_SONG:
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing.
					if (playingThisPlaylist && playlist.isCurrent(index)) {
						audioService.resumeAt = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_STOP_THIS_SONG:
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (playingThisPlaylist && playlist.isCurrent(index)) {
						audioService.resumeAt = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_RESTART_THIS_SONG:
				if (audioService != null && playlist != null) {
					boolean restarted;
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// The current track seeks to 0 and its cache progress is reset; any other
					// track only has its cache progress reset, and only when the cache service is
					// bound. The list redraws whenever something was reset.
					if (playingThisPlaylist && playlist.isCurrent(index)) {
						audioService.resumeAt = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.uriAt(index), 0);
						}
						restarted = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.uriAt(index), 0);
						restarted = true;
					} else {
						restarted = false;
					}
					if (restarted) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_DELETE_THIS_SONG:
				if (playlist != null) {
					AudioItem thisItem = playlist.itemAt(index);
					if (thisItem != null) {
						if (cacheService != null) {
							cacheService.deleteDownload(thisItem.url);
						} else {
							Intent intent = new Intent("com.torlelin.suaraburungjagalpapua.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI", thisItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * These values equal the three sound-setting menu groups and come back as request codes in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_STORE_RINGTONE = 1;
	private static final int PERMISSION_STORE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_STORE_ALARM_SOUND = 3;

	/**
	 * Stores the action and position first, because the permission result arrives later in a
	 * separate callback. If storage is already granted, the action runs at once and the pending
	 * values are cleared.
	 */
	private void handleStoragePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestValue = position;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, a confirm dialog comes first; declining or
			// cancelling it clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio296414.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode
								);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRequestValue = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode
				);
			}
		} else {
			switch (requestCode) {
			case PERMISSION_STORE_RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_STORE_NOTIFICATION_SOUND:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_STORE_ALARM_SOUND:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}

	/**
	 * Kept apart from the 1 to 3 storage codes so onActivityResult can recognise a return from the
	 * system settings screen.
	 */
	private static final int PERMISSION_WRITE_SETTINGS = 50;
	/**
	 * -1 in either field means no sound-setting action is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this reports true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Opens the system screen for granting this package write-settings access. onActivityResult
	 * picks up the pending action once the user comes back.
	 */
	private void handleSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestValue = position;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					Intent intent;
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.torlelin.suaraburungjagalpapua"));
						startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestValue = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRequestValue = -1;
				}
			}
		);
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After returning from the settings screen, a granted permission moves the pending action
		// on to the storage step; a refusal drops it.
		if (requestCode == PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestValue != -1) {
					handleStoragePermission(pendingRequestCode, pendingRequestValue);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Also clears progressWhenReady, so a stopped refresh is not replayed when the menu is next
	 * built.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * With no menu item yet, the request is remembered and onCreateOptionsMenu starts the spinner
	 * later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Publishes a seed playlist carrying the current shuffle and repeat modes through the
	 * manager's static holder. The service then fills it from the four resource arrays, saves it,
	 * and answers with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio296414_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.namespace = "Audio296414/playlist_778642_245788_296414";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio296414_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio296414_track_files);
		intent.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio296414_track_titles);
		intent.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio296414_track_descriptions);
		intent.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio296414_track_types);
		intent.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED when the saved file is usable within maxAgeMillis,
	 * or PLAYLIST_NOT_LOADED otherwise.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.action.LOAD", null,
				this, Audio296414_PlaylistManager.class);
		intent.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.torlelin.suaraburungjagalpapua.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, the share item is pinned to the toolbar with its icon; otherwise it is
		// removed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays a spinner start requested before the menu existed.
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private View trackInfoView;

	/**
	 * Inflates the controls, wires the buttons, sets up the list and restores saved state. It then
	 * picks a playlist source: wait for a load already in progress, ask the manager to load the
	 * saved file, or build the playlist directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio296414_activity_title);
		ViewStub moreControls = findViewById(R.id.music_controls);
		if (moreControls != null) {
			moreControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			moreControls.setInflatedId(View.NO_ID);
			View controls = moreControls.inflate();
			if (controls == null) {
				moreControls.setVisibility(View.GONE);
			}
		}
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
		ImageButton button = findViewById(R.id.prev);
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

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name as not yet resolved; it feeds the share-text fallback.
		if (appNameId == -1) {
			appNameId = AppInfo.getDefaultNameId(this);
		}
		boolean isDialogOn = false;
		if (savedInstanceState != null) {
			// Restored first, because the max-age choice below depends on showingTrackInfo and on
			// whether a pending item came back.
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingTrackItem != null) {
				isDialogOn = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		needsPlaylistLoad = false;
		// A manager load already running from an earlier instance is not restarted; its broadcast
		// will arrive after onStart registers the receiver.
		if (!Audio296414_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.matchesResources(this,
					R.array.Audio296414_track_types,
					R.array.Audio296414_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day is the maximum age passed to the manager for the saved playlist file.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				// A track-info dialog that is showing or pending after recreation passes 0 as the
				// maximum age instead of one day.
				if (showingTrackInfo || isDialogOn) {
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// A playlist that does not go through the manager is built synchronously here and
				// shown at once, with no broadcast round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.namespace = "Audio296414/playlist_778642_245788_296414";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
					R.array.Audio296414_track_files,
					R.array.Audio296414_track_titles,
					R.array.Audio296414_track_descriptions,
					R.array.Audio296414_track_types
				);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// After recreation these flags were already restored from saved state; only a fresh
			// start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.matchesResources(this,
						R.array.Audio296414_track_types,
						R.array.Audio296414_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			if (Audio296414_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the active tint from the theme, until
		// onToolbarSwatchReady supplies a real color.
		applyThemeColors(-1);
	}

	/**
	 * Builds the info dialog around trackInfoView, whose fields onPrepareDialog fills in, and an
	 * indeterminate progress dialog whose cancel also cancels the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}
			).setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}
			).create();
			break;
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancels with interruption and drops the pending item, so a restored
						// state does not restart the fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				}
			);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the text has been laid out;
							// scrolling earlier would be clamped to the old height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live sources fetch stream stats, unless the URL equals lastBadHtml, in which
				// case the dialog opens with empty stats right away.
				if (item.source.isLive()) {
					if (isNewBadHtml(item.url)) {
						Audio296414_StreamStatsListener listener = new Audio296414_StreamStatsListener(this, item);
						IcecastStatsTask statsTask = new IcecastStatsTask(listener);
						trackInfoTask = statsTask;
						statsTask.execute(item.url);
					} else {
						showTrackInfo(item, IcecastStats.empty());
					}
				} else {
					Audio296414_TrackTagsListener listener = new Audio296414_TrackTagsListener(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String url = item.url;
							String folder = playlist.folder;
							// The asset path is prefixed with the playlist folder when one is set:
							// folder "audio" and URL "x.mp3" open "audio/x.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio296414_TrackInfoFailedRunnable(this, item));
							}
						}
					} else {
						UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
						trackInfoTask = urlTask;
						urlTask.execute(item.url);
					}
				}
			} else if (uiHandler != null) {
				uiHandler.post(new Audio296414_NoTrackInfoRunnable(this));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running is cancelled, so it cannot call back into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here means the scroll position and play state survive any exit path that passes
		// through onPause.
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * Reads the player type, binds the playback and cache services unless bound or binding,
	 * registers the three receivers and refreshes the seek bar. Broadcasts sent while the activity
	 * is stopped are not received, which is why onRestart reloads the playlist.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.torlelin.suaraburungjagalpapua.audio.action.START", null, this,
					AudioService.class);
			// Binding with BIND_AUTO_CREATE creates the service if needed; onServiceConnected
			// completes the setup.
			intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.torlelin.suaraburungjagalpapua.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlelin.suaraburungjagalpapua.broadcast.STATE_CHANGED");
			filter.addAction("com.torlelin.suaraburungjagalpapua.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torlelin.suaraburungjagalpapua.broadcast.POSITION_CHANGED");
			filter.addAction("com.torlelin.suaraburungjagalpapua.broadcast.TRACK_CHANGED");
			filter.addAction("com.torlelin.suaraburungjagalpapua.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlelin.suaraburungjagalpapua.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torlelin.suaraburungjagalpapua.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torlelin.suaraburungjagalpapua.Audio296414.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Saves the playlist unless the manager is already saving, cancels the cache check, unbinds
	 * both services and unregisters all three receivers. Each step is guarded, so a second call is
	 * harmless.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			boolean saving = Audio296414_PlaylistManager.isSaving(this);
			if (!saving) {
				savePlaylist();
			}
		}
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Both views are dropped so the next lookups find the views of the current layout.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only while a fetch is pending; onCreate treats its presence as a dialog in
		// progress.
		if (pendingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
		}
		outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists are reloaded on return, because broadcasts sent while
		// stopped were missed.
		if (playlistExpandable) {
			AdLoader.refresh();
			// EXPANDED triggers a fresh expansion; SAVED reloads from file with the one-day
			// maximum age.
			PlaylistStatus status = Audio296414_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onTrackSelected(int index) {
		// Negative indexes coming from the adapter are ignored.
		if (index >= 0) {
			playTrack(index);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The position comes from pendingRequestValue, because the callback carries only the
		// request code. A grant runs setAsSound; the pending values are cleared whatever the
		// result.
		switch (requestCode) {
		case PERMISSION_STORE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_STORE_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_STORE_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.itemAt(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed) {
					if (hasPhone()) {
						menu.add(CONTEXT_MENU_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(CONTEXT_MENU_SET_AS_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(CONTEXT_MENU_SHARE_THIS_SONG, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();
			result = true;
			break;
		case R.id.share:
			String subject = "";
			// Prefers the service's track: its title inside the template (unless it is the
			// no-track text), followed by the item's URL. Otherwise the playlist's current item is
			// described.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					subject = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUrl()) {
					if (subject.length() > 0) {
						subject += " ";
					}
					subject += audioItem.url;
				}
			} else if (playlist != null && playlist.currentIndex() != -1) {
				AudioItem audioItem = playlist.currentItem();
				subject = buildNowPlayingText(audioItem);
			}
			// If no text could be built, the share text falls back to the template filled with the
			// app name.
			if (subject.length() == 0) {
				String appName = AppInfo.getName(this, appNameId);
				subject = getString(R.string.listening_to, appName);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, subject);
			startActivity(intent);
			result = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent2);
			}
			result = true;
			break;
		default:
			break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the persisted modes each time the menu is shown.
		MenuItem mode = menu.findItem(R.id.shuffle_mode);
		if (mode != null) {
			SubMenu submenu = mode.getSubMenu();
			if (submenu != null) {
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				int modeId;
				if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
					modeId = R.id.shuffle_mode_off;
				} else {
					modeId = R.id.shuffle_mode_on;
				}
				MenuItem modeItem = submenu.findItem(modeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		mode = menu.findItem(R.id.repeat_mode);
		if (mode != null) {
			SubMenu submenu = mode.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeId;
				switch (repeatMode) {
				case OFF:
					modeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;
				default:
					modeId = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = submenu.findItem(modeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarThemeColor) {
		if (statusBarColor != -1) {
			toolbarColor = statusBarColor;
			LinearLayout musicBar = findViewById(R.id.music_controls);
			if (musicBar != null) {
				musicBar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(toolbarThemeColor);
	}

	/**
	 * -1 resolves the active color from the toolbar theme attribute. The inactive color is derived
	 * by tinting the active one with that theme, or equals it when the attribute is absent.
	 * Playback controls and time labels get the active color, while the shuffle and repeat
	 * indicators get the inactive one until updateModeIcons retints them.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeColor = ThemeUtils.colorOf(ThemeUtils.themeOf(this, resId));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.tint(ThemeUtils.themeOf(this, resId), activeColor);
		}
		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio296414_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the activities that count as this screen's parents, read from a string-array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Both keys live in the PREFS_NAME preference file and hold enum constant names, which the
	 * getters read back with valueOf.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Shown in place of a time whenever the service reports a position or duration of -1, and on
	 * every reset.
	 */
	private static final String FORMATTED_ZERO = "0:00";

}
