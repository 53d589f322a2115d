/*
 * Intents sent to onStartCommand drive playback: PLAY, PAUSE, STOP, NEXT and PREV act on the
 * playlist set through setPlaylist, while bound clients call the public methods directly. play
 * creates a fresh MediaPlayer for each track and prepares it asynchronously. onPlayerPrepared then
 * seeks and starts it, and onPlayerCompleted asks the playlist for the next index. Every state
 * change goes through setState, which mirrors the state onto the playlist and broadcasts
 * STATE_CHANGED. A new track also broadcasts NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED, and a
 * failure broadcasts ERROR with a message.
 */
package com.torlelin.suaraburungjagalpapua;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of one playlist with a MediaPlayer and reports its state by broadcasts.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.torlelin.suaraburungjagalpapua.audio.action.";
    private static final String BROADCAST_PREFIX = "com.torlelin.suaraburungjagalpapua.broadcast.";
    private static final String EXTRA_PREFIX = "com.torlelin.suaraburungjagalpapua.extra.";

    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";

    /**
     * Where the next new track starts, in milliseconds; it goes back to 0 once used.
     */
    public int resumeAt;

    /**
     * When on, a new track starts where its url was last left, overriding resumeAt. When off,
     * positions are still recorded but not used.
     */
    private boolean autoResume;
    // The position each track (by url) was left at, for auto-resume.
    private final Map<String, Integer> positions = new HashMap<>();

    private Playlist playlist;
    // The track last handed to the player; kept after a stop until a skip moves the cursor.
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only from onPlayerPrepared until releasePlayer; position, duration and seeking ask the
     * player only while it holds.
     */
    private boolean prepared;
    /**
     * Seek target in milliseconds that onPlayerPrepared applies and then resets to 0.
     */
    private int startPosition;

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without stopping what plays. While stopped, the current item then
     * comes from the new playlist.
     */
    public void setPlaylist(Playlist playlist) {
        // Setting the same playlist again changes nothing, not even its copied state.
        if (playlist == this.playlist) {
            return;
        }
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist gets the current state at once, since setState writes it only on a
            // change.
            playlist.playbackState = state;
        }
        if (state == PlaybackState.Stopped) {
            // With currentItem null, getCurrentItem falls back to the new playlist's current item.
            currentItem = null;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the repeat mode reads as OFF, and setRepeat does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeat(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        // True while Preparing and Paused as well as Playing.
        return state != PlaybackState.Stopped;
    }

    /**
     * True when the current item is played from a URL rather than from the assets.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && !item.isAsset();
    }

    /**
     * The track last played, or the playlist's current item before any track was played.
     */
    public AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }
        return playlist != null ? playlist.currentItem() : null;
    }

    public String getTrackTitle() {
        return titleOf(getCurrentItem());
    }

    /**
     * The position in milliseconds, -1 without a prepared player.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, -1 without a prepared player.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Example: seekTo(30000) while preparing stores 30000 in startPosition, and
        // onPlayerPrepared seeks there unless the track is live. Without any player nothing
        // happens and no broadcast is sent.
        if (prepared) {
            player.seekTo(ms);
        } else if (player != null) {
            // Still preparing: start there instead.
            startPosition = ms;
        } else {
            return;
        }
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
        sendBroadcast(intent);
    }

    private static String titleOf(AudioItem item) {
        if (item == null) {
            return "";
        }
        // Title first, then url; "" for a null item or when both are missing.
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return item.url != null ? item.url : "";
    }

    /**
     * Plays the playlist's item at index; the paused current track just resumes.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.itemAt(index) : null;
        if (item == null) {
            return;
        }
        // Resuming needs all four: paused, a player, the index at the playlist's cursor and the
        // same track there. Anything else starts a fresh player.
        if (state == PlaybackState.Paused && player != null && index == playlist.currentIndex()
                && AudioItem.areSameTrack(item, currentItem)) {
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // onPrepared starts it
                setState(PlaybackState.Preparing);
            }
            return;
        }

        // The position is saved before release, because it can only be read from a prepared
        // player.
        rememberPosition();
        releasePlayer();
        // The previous item decides below whether a track change is broadcast; replaying the same
        // track sends only the state.
        AudioItem previous = currentItem;
        playlist.setCurrentIndex(index);
        currentItem = item;

        // Example: resumeAt 5000 and a saved 12000 for this url, with autoResume on, start at
        // 12000. Either way resumeAt goes back to 0, so the next new track starts at 0 unless it
        // has a saved position.
        startPosition = resumeAt;
        if (autoResume) {
            Integer saved = positions.get(item.url);
            if (saved != null) {
                startPosition = saved;
            }
        }
        resumeAt = 0;

        // When the state really changes, setState broadcasts STATE_CHANGED first, so receivers see
        // Preparing before the track change broadcasts.
        setState(PlaybackState.Preparing);
        if (!AudioItem.areSameTrack(previous, item)) {
            broadcastTrackChanged();
        }

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A callback from a player already released and replaced is ignored by comparing
                // it with the current field.
                if (mp == player) {
                    onPlayerPrepared();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == player) {
                    onPlayerCompleted();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    fail();
                }
                // Returning true marks the error as handled, so the MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // Example: folder "audio" and url "a.mp3" open asset "audio/a.mp3"; an empty or
                // null folder uses the url alone.
                String path = playlist.folder == null || playlist.folder.length() == 0
                        ? item.url : playlist.folder + "/" + item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            // Preparation ends later through the prepared listener, or in fail through the error
            // listener.
            player.prepareAsync();
        } catch (Exception e) {
            // IOException, or the IllegalArgumentException of an unknown source
            fail();
        }
    }

    private void onPlayerPrepared() {
        prepared = true;
        // Live sources are never seeked; the start position is dropped either way.
        if (startPosition > 0 && !currentItem.source.isLive()) {
            player.seekTo(startPosition);
        }
        startPosition = 0;
        // A pause while preparing leaves it prepared but not started.
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void onPlayerCompleted() {
        // A finished track starts from the beginning next time.
        if (currentItem != null) {
            positions.remove(currentItem.url);
        }
        releasePlayer();
        // A result of -1 from next means playback ends here and the state becomes Stopped.
        int next = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
        if (next == -1) {
            setState(PlaybackState.Stopped);
        } else {
            play(next);
        }
    }

    /**
     * The current track cannot be played: stop and broadcast the error.
     */
    private void fail() {
        // currentItem is kept, so the error message names the track that failed.
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, titleOf(currentItem)));
        sendBroadcast(intent);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            rememberPosition();
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // Only the state changes. onPlayerPrepared then leaves the player unstarted, and a
            // later play of the same index resumes it.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        rememberPosition();
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void rememberPosition() {
        if (prepared && currentItem != null) {
            // Positions are keyed by url alone, so the same url in two playlists shares one saved
            // position.
            positions.put(currentItem.url, player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Plays the track skipped to. While stopped only the playlist's cursor moves, and the state is
     * broadcast again so that the screens mark the new current track.
     */
    private void skipTo(int index) {
        if (state == PlaybackState.Stopped) {
            // Clearing currentItem makes getCurrentItem and the broadcast report the playlist's
            // moved cursor.
            currentItem = null;
            broadcastState();
        } else {
            play(index);
        }
    }

    private void setState(PlaybackState newState) {
        // Setting the same state again sends no broadcast.
        if (newState == state) {
            return;
        }
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcastState();
    }

    private void broadcastState() {
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        // PLAYER_TYPE is always 0 here.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        // The item travels as a Parcelable AudioItem and is null when there is neither a current
        // item nor a playlist.
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle());
        sendBroadcast(intent);
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action is handled like START.
        String action = intent != null ? intent.getAction() : null;

        // START only brings the service up.
        if (action == null || action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_PLAY)) {
            if (playlist != null) {
                // Without a TRACK_INDEX extra, the playlist's current index is played.
                play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.currentIndex()));
            }
        } else if (action.equals(ACTION_PAUSE)) {
            pause();
        } else if (action.equals(ACTION_STOP)) {
            stop();
        } else if (action.equals(ACTION_NEXT)) {
            if (playlist != null) {
                skipTo(playlist.next(Playlist.AdvanceType.MANUAL));
            }
        } else if (action.equals(ACTION_PREV)) {
            if (playlist != null) {
                skipTo(playlist.previous());
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // intents arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Destroying releases the player without changing the state or broadcasting.
        releasePlayer();
        super.onDestroy();
    }
}
