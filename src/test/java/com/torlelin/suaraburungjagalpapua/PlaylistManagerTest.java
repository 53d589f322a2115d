/*
 * Tests the playlist manager services behind the two sound screens, both through the Audio296416
 * screen and by calling the managers' handlers directly. setUp registers a receiver for that
 * manager's five broadcasts and lifecycle callbacks that track the resumed activity, so each
 * report records the broadcast name, the status stored at that moment and whether the refresh
 * spinner is running. Tests call reports() between steps so each assertion sees only the
 * broadcasts of one step. The direct tests call onHandleIntent and onStartCommand in a fixed order
 * and then read the app's whole broadcast log through sent(). Saved playlists live as JSON files
 * in the app's files directory, which the tests rewrite to backdate or postdate them.
 */
package com.torlelin.suaraburungjagalpapua;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;


import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Ends in a dot so that the screen name can follow it, as in PACKAGE +
     * "Audio296416.PlaylistManager.action.LOAD".
     */
    private static final String PACKAGE = "com.torlelin.suaraburungjagalpapua.";
    /**
     * Prefix of every extra key the managers read or write, such as FILENAME, STATUS and
     * MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    private Host host;
    /**
     * Audio296416's manager broadcasts as they arrive, each with the status stored at that moment
     * and whether the screen's refresh spinner is running. PLAYLIST_EXPANDED arrives after the
     * manager has finished the save that follows it, so its stored status is already SAVED.
     */
    private final List<String> reports = new ArrayList<>();
    // The screen in front, whose refresh spinner the reports note.
    private Activity resumed;

    @Before
    public void setUp() {
        // A new Host for every test, so the app, its files and its broadcast log start empty.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // The receiver hears only the Audio296416 manager's broadcasts; the Audio296414 manager is
        // checked through sent() instead.
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(PACKAGE + "Audio296416.PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps the text after the last dot, so "...broadcast.PLAYLIST_SAVED" becomes
                // "PLAYLIST_SAVED", then adds the status stored when the broadcast arrives, e.g.
                // "PLAYLIST_SAVED SAVED".
                reports.add(action.substring(action.lastIndexOf('.') + 1) + " "
                        + Audio296416_PlaylistManager.readStatus(host.app) + (spinning() ? " spinning" : ""));
            }
        }, filter);
        host.app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            // The last resumed activity is the one whose spinner the reports check.
            @Override public void onActivityResumed(Activity activity) { resumed = activity; }
            // Cleared on pause, so spinning() answers false while no screen is in front.
            @Override public void onActivityPaused(Activity activity) { resumed = null; }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    private boolean spinning() {
        // instanceof is also false for null, so no screen in front means not spinning.
        return resumed instanceof Audio296416 && refresh(resumed).isActionViewExpanded();
    }

    private static MenuItem refresh(Activity screen) {
        // Reads the options menu that the shadow captured; the screen has to have created its menu
        // first.
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    private Audio296416 open() {
        // Returns the activity itself; tests that must later pause or destroy the screen keep the
        // controller instead.
        return host.open(Audio296416.class, 1).get();
    }

    private List<String> reports() {
        // Copies the list and then clears it, so each call returns only the reports since the
        // previous call.
        List<String> seen = new ArrayList<>(reports);
        reports.clear();
        return seen;
    }

    private static List<String> rows(Activity screen) {
        // Counts attached child views rather than adapter items; with three tracks every row is
        // laid out, so the two counts agree.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    private File savedFile() {
        // The name the Audio296416 manager saves to by default inside the app's files directory.
        return host.app.getFileStreamPath("Audio296416_playlist.json");
    }

    @Test
    public void firstOpeningExpandsTheM3uAndSavesThePlaylist() {
        Audio296416 screen = open();
        // With no file yet, the load reports NOT_FOUND. The expansion report comes while the
        // spinner is still running, and the final save comes after the spinner has stopped.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED SAVED spinning", "PLAYLIST_SAVED SAVED"), reports());
        assertEquals(asList("Evening song", "Dawn chorus", "Low song"), rows(screen));
        assertFalse(refresh(screen).isActionViewExpanded());
        assertTrue(savedFile().exists());
    }

    /**
     * The user leaves the screen.
     */
    private void leave(ActivityController<Audio296416> screen) {
        // Runs the full lifecycle, then drains pending work and throws away its reports so the
        // next opening starts with an empty list.
        screen.pause().stop().destroy();
        host.run();
        reports();
    }

    @Test
    public void reopeningLoadsTheFreshFileWithTheUsersModesAndExpandsAStaleOne() throws Exception {
        ActivityController<Audio296416> first = host.open(Audio296416.class, 1);
        // Shuffle on and repeat all are stored in the saved file, and the reload checks them.
        shadowOf(first.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(first.get()).clickMenuItem(R.id.repeat_mode_all);
        leave(first);
        ActivityController<Audio296416> again = host.open(Audio296416.class, 1);
        // A file saved moments ago is FRESH, so it is loaded rather than expanded and then saved
        // again.
        assertEquals(asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED SAVED"), reports());
        assertEquals(3, rows(again.get()).size());
        Playlist loaded = Audio296416_PlaylistManager.getPlaylist();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        leave(again);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), UTF_8));
        // Moves the saved timestamp back two days (2 × 86400000 ms), which the screen's load
        // treats as STALE, so it expands the tracks again.
        json.put("timestamp", System.currentTimeMillis() - 2 * DAY);
        Files.write(savedFile().toPath(), json.toString().getBytes(UTF_8));
        Audio296416 stale = open();
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED SAVED spinning", "PLAYLIST_SAVED SAVED"), reports());
        assertEquals(asList("Evening song", "Dawn chorus", "Low song"), rows(stale));
    }

    @Test
    public void refreshReExpandsWithTheSpinner() {
        Audio296416 screen = open();
        reports();
        // The click starts the spinner at once; the expansion itself waits until host.run().
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh(screen).isActionViewExpanded());
        host.run();
        assertEquals(asList("PLAYLIST_EXPANDED SAVED spinning", "PLAYLIST_SAVED SAVED"), reports());
        assertFalse(refresh(screen).isActionViewExpanded());
    }

    /**
     * The manager's own broadcasts, each as its last name segment and STATUS extra.
     */
    private List<String> sent(String screen) {
        List<String> sent = new ArrayList<>();
        // The shadow keeps every broadcast the app has sent since the test began, so this filters
        // them by screen prefix.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            String action = intent.getAction();
            if (action.startsWith(PACKAGE + screen + ".PlaylistManager.broadcast.")) {
                // getStringExtra gives null when the STATUS extra is missing, which shows up as
                // "null" in the expected lists.
                sent.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return sent;
    }

    /**
     * Drives one manager through five operations whose broadcasts must appear in this order.
     * handle stands for onHandleIntent, start for onStartCommand and setPlaylist for the class's
     * static setter.
     */
    private void runManager(String screen, Consumer<Intent> handle, Consumer<Intent> start, Consumer<Playlist> setPlaylist)
            throws Exception {
        String action = PACKAGE + screen + ".PlaylistManager.action.";
        // A LOAD with no FILENAME extra is expected to broadcast ERROR with ERROR_LOADING.
        handle.accept(new Intent(action + "LOAD"));
        // This SAVE is expected to fail with ERROR_SAVING.
        handle.accept(new Intent(action + "SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        // A fresh file that holds no playlist.
        Files.write(host.app.getFileStreamPath("broken.json").toPath(), ("{\"timestamp\":" + System.currentTimeMillis() + "}").getBytes(UTF_8));
        // Loading a file without a playlist is expected to give PLAYLIST_NOT_LOADED with
        // ERROR_LOADING, not a plain ERROR.
        handle.accept(new Intent(action + "LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        // CANCEL goes through onStartCommand, not onHandleIntent. Afterwards both the following
        // LOAD and EXPAND report their cancelled status.
        start.accept(new Intent(action + "CANCEL"));
        handle.accept(new Intent(action + "LOAD").putExtra(EXTRA + "FILENAME", "saved.json"));
        // A playlist built from just a namespace and a name, with no track arrays, so the EXPAND
        // below has work to cancel.
        setPlaylist.accept(new Playlist.PlaylistExpander(screen + "/playlist", screen).build());
        handle.accept(new Intent(action + "EXPAND"));
        // One broadcast for each operation above, in the order they were sent.
        assertEquals(asList("ERROR ERROR_LOADING", "ERROR ERROR_SAVING", "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR CANCELLED_LOADING",
                "ERROR CANCELLED_EXPANDING"), sent(screen));
    }

    /**
     * Which of isLoading, isSaving and isExpanding answer true for each stored status.
     */
    private String readers(String screen, Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving,
                           Predicate<ContextWrapper> expanding) {
        // Writes each status directly into the manager's preferences and asks the three readers
        // about it. EXPANDING is expected to count as loading, saving and expanding all at once,
        // and SAVED as none of them.
        StringBuilder out = new StringBuilder();
        for (PlaylistStatus status : asList(PlaylistStatus.LOADING, PlaylistStatus.SAVING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVED)) {
            // commit() writes synchronously, so the predicates read the status that was just
            // written.
            host.app.getSharedPreferences(PACKAGE + screen + ".PlaylistManager", 0).edit().putString("STATUS", status.name()).commit();
            out.append(status).append(':').append(loading.test(host.app) ? "L" : "").append(saving.test(host.app) ? "S" : "")
                    .append(expanding.test(host.app) ? "E" : "").append(' ');
        }
        // trim drops the space left after the last entry.
        return out.toString().trim();
    }

    @Test
    public void eachManagerReportsErrorsAndCancelsOnItsOwnIntents() throws Exception {
        // Calls the service's methods directly, so each intent runs at once and in order on the
        // test thread.
        Audio296414_PlaylistManager first = Robolectric.buildService(Audio296414_PlaylistManager.class).create().get();
        // The method references make both managers fit runManager's three callbacks; the start id
        // passed is 1.
        runManager("Audio296414", first::onHandleIntent, intent -> first.onStartCommand(intent, 0, 1),
                Audio296414_PlaylistManager::setCurrentPlaylist);
        assertEquals("LOADING:L SAVING:S EXPANDING:LSE SAVED:", readers("Audio296414",
                Audio296414_PlaylistManager::isLoading, Audio296414_PlaylistManager::isSaving, Audio296414_PlaylistManager::isExpanding));
        // The second manager must give the same broadcasts and reader answers under its own
        // prefixes.
        Audio296416_PlaylistManager second = Robolectric.buildService(Audio296416_PlaylistManager.class).create().get();
        runManager("Audio296416", second::onHandleIntent, intent -> second.onStartCommand(intent, 0, 1),
                Audio296416_PlaylistManager::setPlaylist);
        assertEquals("LOADING:L SAVING:S EXPANDING:LSE SAVED:", readers("Audio296416",
                Audio296416_PlaylistManager::isLoading, Audio296416_PlaylistManager::isSaving, Audio296416_PlaylistManager::isExpanding));
    }

    @Test
    public void aSavedPlaylistComesBackWholeAndOnlyAPositiveMaximumAgeExpiresIt() throws Exception {
        Audio296416_PlaylistManager manager = Robolectric.buildService(Audio296416_PlaylistManager.class).create().get();
        // Builds from the app's resources, unlike the screen-name constructor used elsewhere.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.namespace = "Audio296416/playlist";
        expander.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist saved = expander.withResources(host.app, R.array.Audio296416_track_files, R.array.Audio296416_track_titles,
                R.array.Audio296416_track_descriptions, R.array.Audio296416_track_types).build();
        saved.setCurrentIndex(0);
        // Reshuffles until a manual advance from index 0 lands on index 2. This makes the saved
        // current index 2, so the later check can tell a restored index from a reset one.
        while (saved.next(Playlist.AdvanceType.MANUAL) != 2) {
            saved.setCurrentIndex(0);
            saved.shuffle();
        }
        // Paused must also survive the round trip.
        saved.playbackState = AudioService.PlaybackState.Paused;
        Audio296416_PlaylistManager.setPlaylist(saved);
        String action = PACKAGE + "Audio296416.PlaylistManager.action.";
        manager.onHandleIntent(new Intent(action + "SAVE").putExtra(EXTRA + "FILENAME", "kept.json"));
        // Clears the static playlist, so any playlist seen afterwards must have come from the
        // file.
        Audio296416_PlaylistManager.setPlaylist(null);
        Intent load = new Intent(action + "LOAD").putExtra(EXTRA + "FILENAME", "kept.json");
        manager.onHandleIntent(load);
        Playlist loaded = Audio296416_PlaylistManager.getPlaylist();
        assertTrue(loaded.matches(saved));
        // The current index reached by the shuffle loop above.
        assertEquals(2, loaded.currentIndex());
        assertEquals(AudioService.PlaybackState.Paused, loaded.playbackState);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        File file = host.app.getFileStreamPath("kept.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        // Moves the timestamp one day into the future. The default load then reports STALE.
        json.put("timestamp", System.currentTimeMillis() + DAY);
        Files.write(file.toPath(), json.toString().getBytes(UTF_8));
        manager.onHandleIntent(load);
        // putExtra changes load itself. A maximum age of 0 is expected to load the postdated file,
        // so only a positive age expires it.
        manager.onHandleIntent(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        // Successful save and load broadcasts carry no STATUS extra, so they appear with null.
        assertEquals(asList("PLAYLIST_SAVED null", "PLAYLIST_LOADED null", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED null"),
                sent("Audio296416"));
    }

    @Test
    public void anM3uAtAUrlExpandsAndOneThatCannotBeFetchedFails() throws Exception {
        // Port 0 makes the system pick a free loopback port; base is built from the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Three entries: duration 12, duration -1, and one with no EXTINF line. The test expects
        // REMOTE, LIVE, and a title taken from the file name.
        server.createContext("/birds.m3u", exchange -> {
            byte[] body = ("#EXTM3U\n#EXTINF:12,Cassowary\n" + base + "/cassowary.mp3\n#EXTINF:-1,Forest radio\n"
                    + base + "/live\n" + base + "/kingfisher.mp3\n").getBytes(UTF_8);
            // The length sent is the exact body size, so the response is not chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The asset stays one item and the m3u expands to three, giving four in all.
            Playlist playlist = new Playlist.PlaylistExpander("Audio296416/web", "Web").expand(
                    new String[]{"song_1.wav", base + "/birds.m3u"}, new String[]{"Evening song", "Birds"},
                    new String[]{"Falling", "Online"}, new String[]{"asset", "m3u"}).build();
            assertEquals(4, playlist.size());
            assertEquals("Evening song", playlist.itemAt(0).title);
            assertEquals("Cassowary", playlist.itemAt(1).title);
            assertEquals(AudioItem.Source.REMOTE, playlist.itemAt(1).source);
            assertEquals("Forest radio", playlist.itemAt(2).title);
            assertEquals(AudioItem.Source.LIVE, playlist.itemAt(2).source);
            assertEquals("kingfisher.mp3", playlist.itemAt(3).title);
            assertEquals(base + "/kingfisher.mp3", playlist.itemAt(3).url);
            // No context serves /gone.m3u, so the server answers 404, and the expansion is
            // expected to build null.
            assertNull(new Playlist.PlaylistExpander("Audio296416/web", "Web").expand(new String[]{base + "/gone.m3u"},
                    new String[]{"Gone"}, new String[]{""}, new String[]{"m3u"}).build());
        } finally {
            // Stops the server even if an assertion fails, so it does not outlive the test.
            server.stop(0);
        }
        // Through the screen: the manager is pointed at a playlist whose folder holds no such m3u.
        Audio296416 screen = open();
        reports();
        // The refresh only queues the expansion, so the playlist swapped in below is the one it
        // will find.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Audio296416_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander("Elsewhere/playlist", "Elsewhere").build());
        host.run();
        // One ERROR, broadcast while the spinner is still running.
        assertEquals(asList("ERROR ERROR_EXPANDING spinning"), reports());
        assertFalse(refresh(screen).isActionViewExpanded());
        // After the failed expansion the screen keeps its previous three rows.
        assertEquals(3, rows(screen).size());
    }
}
