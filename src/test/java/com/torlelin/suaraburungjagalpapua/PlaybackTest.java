/*
 * Drives the two screens through Host and checks that AudioService plays their playlists while the
 * screens follow its state: title, seek bar, play and pause buttons, the bold row and the blinking
 * time. Each test opens a screen from the launcher, then acts through helpers that tap rows or
 * click views and menu items. The helpers let Host idle the looper and deliver started intents,
 * and advance also moves the clock, which preparing, playback and blinking need. Host gives every
 * track TRACK_MILLISECS of length, so all timings are measured against 3000 ms. Two tests exercise
 * InterstitialHelperBase, whose static state is reset before and after every test.
 */
package com.torlelin.suaraburungjagalpapua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Playback through the screens: AudioService plays their playlists and the screens follow it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * JUnit builds a new instance per test, so each test gets a new Host, whose constructor clears
     * the playlist managers.
     */
    private final Host host = new Host();

    /**
     * Runs both before and after each test, because the receiver and both fields are static and
     * would otherwise carry into the next test.
     */
    @Before
    @After
    public void forgetInterstitialState() {
        InterstitialHelperBase.unregisterStateReceiver(host.app);
        InterstitialHelperBase.awaitingCurrentItem = false;
        InterstitialHelperBase.currentItem = null;
    }

    @Test
    public void tappingRowPlaysTrackAndShowsIt() {
        Activity screen = host.open(Audio296414.class, 0).get();
        tap(screen, 1);

        assertTrue(host.audio.isPlaying());
        assertEquals("Alarm call", host.audio.getTrackTitle());
        assertEquals("Alarm call", text(screen, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar's maximum is the track length in ms, and 3000 ms is shown as 0:03.
        assertEquals(Host.TRACK_MILLISECS, seekBar.getMax());
        assertEquals("0:03", text(screen, R.id.time_total));
        assertFalse(Host.shows(screen, R.id.play));
        assertTrue(Host.shows(screen, R.id.pause));
        assertTrue(marked(screen, 1));
        assertFalse(marked(screen, 0));
    }

    @Test
    public void pauseBlinksPlayResumesStopResets() {
        Activity screen = host.open(Audio296416.class, 1).get();
        tap(screen, 0);
        // 1200 ms of playback, so the resume later can be checked to continue past 1000 ms rather
        // than restart.
        host.advance(1200);
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);

        click(screen, R.id.pause);
        // The screen must still show paused after these outside broadcasts, one with no state and
        // one saying Buffering.
        sendStates(null, "Buffering");
        assertTrue(host.audio.isPaused());
        assertTrue(Host.shows(screen, R.id.play));
        assertFalse(Host.shows(screen, R.id.pause));
        // While paused, the current time blinks: it flips after 500 ms and is back after another
        // 500 ms.
        boolean shown = Host.shows(screen, R.id.time_current);
        host.advance(500);
        assertNotEquals(shown, Host.shows(screen, R.id.time_current));
        host.advance(500);
        assertEquals(shown, Host.shows(screen, R.id.time_current));

        click(screen, R.id.play);
        host.advance(200);
        assertTrue(host.audio.isPlaying());
        assertEquals("Evening song", host.audio.getTrackTitle());
        assertTrue(host.audio.getPosition() >= 1000);
        assertTrue(Host.shows(screen, R.id.pause));
        host.advance(500);
        // After resuming, the time is still shown 500 ms later, so blinking has stopped.
        assertTrue(Host.shows(screen, R.id.time_current));

        menu(screen, R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("", text(screen, R.id.track_title));
        assertTrue(Host.shows(screen, R.id.play));
    }

    @Test
    public void nextAndPreviousMoveServiceWhilePlayingAndCursorOtherwise() {
        Activity screen = host.open(Audio296414.class, 0).get();
        tap(screen, 1);
        // While playing, next and prev change the service's track, from Alarm call to Duet and
        // back.
        click(screen, R.id.next);
        host.advance(200);
        assertTrue(host.audio.isPlaying());
        assertEquals("Duet", host.audio.getTrackTitle());
        click(screen, R.id.prev);
        host.advance(200);
        assertTrue(host.audio.isPlaying());
        assertEquals("Alarm call", host.audio.getTrackTitle());

        menu(screen, R.id.stop);
        // Once stopped, next and prev only move the bold row and play nothing: from row 1 to 2,
        // then twice back to row 0.
        click(screen, R.id.next);
        host.advance(200);
        assertTrue(host.audio.isStopped());
        assertTrue(marked(screen, 2));
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        host.advance(200);
        assertTrue(host.audio.isStopped());
        assertTrue(marked(screen, 0));
    }

    @Test
    public void draggingSeekBarSeeksService() {
        Activity screen = host.open(Audio296414.class, 0).get();
        tap(screen, 0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, at 1500 of 3000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        // run moves no clock time, so the position stays exactly 1500, which shows as 0:01.
        host.run();

        assertEquals(1500, host.audio.getPosition());
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void pauseAndSeekWhilePreparingTakeEffectWhenReady() {
        Activity screen = host.open(Audio296414.class, 0).get();
        // tapAt leaves the player preparing; the pause given now must still hold once preparation
        // ends, at position 0.
        tapAt(screen, 0);
        click(screen, R.id.pause);
        host.advance(500);
        assertTrue(host.audio.isPaused());
        assertEquals(0, host.audio.getPosition());
        click(screen, R.id.play);
        assertTrue(host.audio.isPlaying());

        // The seek to 2000 arrives while row 1 is still preparing and must take effect once it is
        // ready.
        tapAt(screen, 1);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.advance(200);
        assertTrue(host.audio.isPlaying());
        assertEquals("Alarm call", host.audio.getTrackTitle());
        assertTrue(host.audio.getPosition() >= 2000);
    }

    @Test
    public void repeatAndShuffleDecideWhatFollowsATrack() {
        Activity screen = host.open(Audio296414.class, 0).get();
        // With single repeat, the end of a track restarts the same one, so one track length later
        // it plays near the start again.
        menu(screen, R.id.repeat_mode_single);
        tap(screen, 1);
        host.advance(Host.TRACK_MILLISECS);
        assertTrue(host.audio.isPlaying());
        assertEquals("Alarm call", host.audio.getTrackTitle());
        assertTrue(host.audio.getPosition() < 1000);

        // With repeat off, row 2, the last row, ends and nothing follows it.
        menu(screen, R.id.repeat_mode_off);
        tap(screen, 2);
        host.advance(Host.TRACK_MILLISECS);
        assertTrue(host.audio.isStopped());

        // A shuffled round plays every track once; some round leaves the list's order.
        List<String> titles = Arrays.asList("Morning call", "Alarm call", "Duet");
        boolean reordered = false;
        // Up to 30 rounds, because a single shuffle can keep the list's order by chance.
        for (int round = 0; round < 30 && !reordered; round++) {
            menu(screen, R.id.shuffle_mode_on);
            click(screen, R.id.play);
            List<String> played = new ArrayList<>();
            for (int track = 0; track < 4 && !host.audio.isStopped(); track++) {
                // Sampling the title 200 ms into each track, then waiting out the rest of its
                // length, reads each track once.
                host.advance(200);
                if (host.audio.isPlaying() && !played.contains(host.audio.getTrackTitle())) {
                    played.add(host.audio.getTrackTitle());
                }
                host.advance(Host.TRACK_MILLISECS - 200);
            }
            assertEquals(new HashSet<>(titles), new HashSet<>(played));
            assertEquals(3, played.size());
            // Reordered when the second track played is not the one after the first in list order,
            // wrapping past the end; e.g. Duet then Alarm call gives index 1 against (2+1)%3 = 0.
            reordered = titles.indexOf(played.get(1)) != (titles.indexOf(played.get(0)) + 1) % 3;
        }
        assertTrue(reordered);
    }

    @Test
    public void shareTellsServiceTrackWithItsUrl() {
        Activity screen = host.open(Audio296414.class, 0).get();
        // The second track becomes a remote one, which has a URL to share.
        AudioItem item = host.audio.getPlaylist().itemAt(1);
        // Changed in place on the service's playlist item, which the share text is expected to
        // read.
        item.url = "http://127.0.0.1/alarm.wav";
        item.source = AudioItem.Source.REMOTE;
        tap(screen, 1);
        menu(screen, R.id.share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is the fixed phrase, the title, a space and the URL.
        assertEquals("Listening to Alarm call http://127.0.0.1/alarm.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unplayableTrackShowsError() throws IOException {
        // Host names each asset source by its offset, so this builds the same name the player sees
        // for call_2.wav and makes preparing it fail.
        long offset = host.app.getAssets().openFd("Audio296414/call_2.wav").getStartOffset();
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset@" + offset), new IOException());
        Activity screen = host.open(Audio296414.class, 0).get();
        tap(screen, 1);

        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Alarm call", text(screen, R.id.track_title));
    }

    @Test
    public void playerErrorWhilePlayingShowsErrorAndStops() {
        // Replaces Host's provider for this test only, so every track raises an I/O error 500 ms
        // into playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLISECS, 100);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        Activity screen = host.open(Audio296414.class, 0).get();
        tap(screen, 2);
        assertTrue(host.audio.isPlaying());
        // Advancing 1000 ms passes the error scheduled at 500 ms.
        host.advance(1000);

        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Duet", text(screen, R.id.track_title));
        assertTrue(Host.shows(screen, R.id.play));
    }

    @Test
    public void interstitialReceiverKeepsFirstPausedItemAfterFlag() {
        Activity screen = host.open(Audio296414.class, 0).get();
        InterstitialHelperBase.registerStateReceiver(host.app);
        tap(screen, 0);
        click(screen, R.id.pause);
        // While awaitingCurrentItem is unset, a pause records no item.
        assertNull(InterstitialHelperBase.currentItem);

        // Once the flag is set, only the first pause after it is kept (Alarm call, row 1) and the
        // flag clears; the state broadcasts before it and the later pause of Duet change nothing.
        InterstitialHelperBase.awaitingCurrentItem = true;
        sendStates(null, "Buffering");
        tap(screen, 1);
        click(screen, R.id.pause);
        tap(screen, 2);
        click(screen, R.id.pause);
        assertEquals("Alarm call", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingCurrentItem);
    }

    @Test
    public void interstitialRunsDismissedCallbackByStateAtMostOnce() {
        // Arguments are state, canShow answer and outcomes, and the value is the expected run
        // count; e.g. ON_FAILURE with canShow true runs the callback once after "ff" and never
        // after "s".
        assertEquals(1, interstitialRuns(AdState.IMMEDIATE, true, ""));
        assertEquals(1, interstitialRuns(AdState.AFTER_SHOW, true, ""));
        assertEquals(1, interstitialRuns(AdState.ON_FAILURE, false, ""));
        assertEquals(1, interstitialRuns(AdState.IMMEDIATE, false, "fs"));
        assertEquals(0, interstitialRuns(AdState.ON_FAILURE, true, "s"));
        assertEquals(1, interstitialRuns(AdState.ON_FAILURE, true, "ff"));
        assertEquals(1, interstitialRuns(AdState.ON_FAILURE_OR_SUCCESS, true, "ff"));
        assertEquals(1, interstitialRuns(AdState.ON_FAILURE_OR_SUCCESS, true, "ss"));
    }

    /**
     * Shows an ad of the state whose canShow answers as given, then reports each outcome in turn
     * ('f' onFailure, 's' onSuccess), and counts the dismissed callback's runs.
     */
    private static int interstitialRuns(final int state, final boolean canShow, String outcomes) {
        // Every readiness check returns canShow, so show's result and callback depend only on that
        // flag and the state.
        InterstitialHelperBase ad = new InterstitialHelperBase() {
            @Override
            protected boolean isReadyToShow(Activity activity) {
                return canShow;
            }

            @Override
            protected boolean isLoaded() {
                return canShow;
            }

            @Override
            protected boolean canShow(Activity activity) {
                return canShow;
            }

            @Override
            protected void load() {
            }

            @Override
            protected int getState() {
                return state;
            }
        };
        // A one-element array lets the lambda count, since a captured local must be effectively
        // final.
        int[] runs = {0};
        // show is called with no activity and must answer canShow.
        assertEquals(canShow, ad.show(null, () -> runs[0]++));
        for (char outcome : outcomes.toCharArray()) {
            if (outcome == 'f') {
                ad.onFailure();
            } else {
                ad.onSuccess();
            }
        }
        return runs[0];
    }

    /**
     * Sends a state change with each state name given (null: none), as any app can.
     */
    private void sendStates(String... states) {
        for (String state : states) {
            // Sent as any app could send it, with the default category; run afterwards delivers
            // it.
            host.app.sendBroadcast(new Intent("com.torlelin.suaraburungjagalpapua.broadcast.STATE_CHANGED")
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.torlelin.suaraburungjagalpapua.extra.STATE", state));
        }
        host.run();
    }

    /**
     * Taps the row and lets the player get ready.
     */
    private void tap(Activity screen, int row) {
        tapAt(screen, row);
        host.advance(200);
    }

    /**
     * Taps the row; the player is still preparing.
     */
    private void tapAt(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The row's click listener starts playback, and run then delivers the intent it started.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean marked(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        View view = list.findViewHolderForAdapterPosition(row).itemView;
        // Rows are plain TextViews, and a null typeface counts as not marked.
        Typeface typeface = ((TextView) view).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }
}
