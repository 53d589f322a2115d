/*
 * Tests AudioCacheService, and the screens that use it, against a local HTTP server that each test
 * starts fresh, with Host standing in for the parts of Android that Robolectric leaves out. setUp
 * starts the server on a free loopback port, and url builds addresses from that port. cacheAction
 * and cacheFile start the cache service with an action intent, then let Host run until no started
 * intent is left. capture registers a receiver whose list fills as broadcasts arrive. Only the
 * cancel test drives a FileDownloader on its own thread, and the cancelSent latch ties that thread
 * to the server's slow response.
 */
package com.torlelin.suaraburungjagalpapua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every action, broadcast and extra name used here; it is joined with names such as
     * AudioCache.action.DOWNLOAD, which must match the app's names exactly or the intents go
     * unhandled.
     */
    private static final String P = "com.torlelin.suaraburungjagalpapua.";
    /**
     * Body served for ordinary paths; the download test compares the cached file with it byte for
     * byte, so its content only needs to be known, not playable.
     */
    private static final byte[] CALL = "RIFF-not-really-a-call".getBytes();

    private Host host;
    private HttpServer server;
    /**
     * Holds the slow response after its first buffer until it is counted down, either by the
     * cancel test after CANCEL or by tearDown; JUnit builds a new instance per test, so each test
     * gets a fresh latch.
     */
    private final CountDownLatch cancelSent = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Every test starts with storage mounted; one test unmounts it to check that download
        // refuses.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        // Port 0 lets the system pick a free port, and backlog 0 takes the default; url reads the
        // chosen port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A path ending in page.mp3 is served as HTML, so a download must reject it even
            // though the name looks like audio.
            boolean html = path.endsWith("page.mp3");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // Length 0 means a chunked body of unknown size, which lets the slow path write it in
            // two parts with a wait between them.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith("slow.mp3")) {
                    // One buffer now, the rest only once the test has sent CANCEL.
                    out.write(new byte[8192]);
                    out.flush();
                    try {
                        // The wait is capped at 10 seconds so a test that never cancels cannot
                        // hold the handler thread forever.
                        cancelSent.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the handler thread still sees it after
                        // the wait.
                        Thread.currentThread().interrupt();
                    }
                    out.write(new byte[8192]);
                } else {
                    out.write(html ? "<html></html>".getBytes() : CALL);
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting in the slow path, so its thread finishes instead of
        // waiting out the 10-second cap.
        cancelSent.countDown();
        server.stop(0);
    }

    @Test
    public void downloadLandsInCacheAndSecondDownloadFindsIt() throws Exception {
        // Registered before the first download so both broadcasts land in got, in the order they
        // were sent.
        List<Intent> got = capture("DOWNLOADED", "ALREADY_IN_CACHE");
        String uri = url("/call.mp3");
        cacheAction("DOWNLOAD", uri);

        String path = host.cache.getPath(uri);
        // The file must land under the cache folder and nowhere else on storage.
        assertTrue(path.startsWith(host.cache.getCacheFolder()));
        assertArrayEquals(CALL, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, host.cache.getStatus(uri));
        assertTrue(host.cache.isCached(uri));
        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", got.get(0).getAction());
        assertEquals(uri, got.get(0).getStringExtra(P + "extra.FROM_URI"));

        // Asking again for the same URI must not download again; it should only add an
        // ALREADY_IN_CACHE broadcast as the second entry.
        cacheAction("DOWNLOAD", uri);
        assertEquals(2, got.size());
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", got.get(1).getAction());
    }

    @Test
    public void downloadRefusesHtmlAndMissingStorage() {
        List<Intent> errors = capture("ERROR");
        String uri = url("/page.mp3");
        // download answers true because storage is mounted; the HTML refusal only shows after run
        // delivers the intent to the downloader.
        assertTrue(host.cache.download(uri, false, false));
        host.run();
        assertEquals(CacheItem.Status.ERROR, host.cache.getStatus(uri));
        assertFalse(host.cache.isCached(uri));
        assertFalse(new File(host.cache.getPath(uri)).exists());
        assertEquals(1, errors.size());

        // With storage unmounted, download answers false and starts no service, so the next
        // started service is null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(host.cache.download(url("/call.mp3"), false, false));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void deleteRemovesFileAndResetsItem() {
        List<Intent> deleted = capture("DELETED");
        String uri = url("/call.mp3");
        host.cache.download(uri, false, false);
        host.run();
        File file = new File(host.cache.getPath(uri));
        assertTrue(file.exists());

        cacheAction("DELETE", uri);
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, host.cache.getStatus(uri));
        // A deleted item goes back to READY and loses its complete flag, which is why isCached
        // answers false afterwards.
        assertFalse(host.cache.getItem(uri).complete);
        assertEquals(1, deleted.size());

        // The service is destroyed before the deletion reports.
        host.cache.download(uri, false, false);
        host.run();
        // deleteDownload answers true, but the file and the broadcast count are only checked after
        // onDestroy and a run, so the deletion must still finish and report.
        assertTrue(host.cache.deleteDownload(uri));
        host.cache.onDestroy();
        host.run();
        assertFalse(file.exists());
        assertEquals(2, deleted.size());
    }

    @Test
    public void cancelDownloadEndsRunningDownloadCancelled() throws Exception {
        String uri = url("/slow.mp3");
        host.cache.download(uri, false, false);
        // Taking the intent off the started list keeps Host.run from delivering it; the worker
        // thread handles it instead, so the server's wait never blocks the test thread.
        Intent download = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds, idling the main looper on each pass so posted status updates
        // apply, until the first buffer is in and the item shows DOWNLOADING.
        while (host.cache.getStatus(uri) != CacheItem.Status.DOWNLOADING && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // cancelDownload only starts a CANCEL intent; it goes to the same downloader's
        // onStartCommand while the worker is still inside onHandleIntent and the server still
        // holds the rest of the body.
        host.cache.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Only now may the server send the second buffer, so the worker meets the cancel before
        // the body ends.
        cancelSent.countDown();
        worker.join(10000);
        // Runs whatever the worker posted to the main looper before the final status is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, host.cache.getStatus(uri));
        assertFalse(new File(host.cache.getPath(uri)).exists());
    }

    @Test
    public void saveLoadRoundTripAndQueueCacheSavesOldFileFirst() {
        String uri = url("/call.mp3");
        host.cache.setItemPath(uri, "/some/path.mp3");
        host.cache.setItemComplete(uri, true);
        host.cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        // Saves the complete, DOWNLOADED item to a.dat; clearing complete afterwards shows that
        // LOAD_CACHE really restores it from the file.
        cacheFile("SAVE_CACHE", "a.dat");
        host.cache.setItemComplete(uri, false);
        cacheFile("LOAD_CACHE", "a.dat");
        assertTrue(host.cache.isCached(uri));
        assertEquals("/some/path.mp3", host.cache.getPath(uri));

        // PAUSED is set after a.dat was saved, so at first it exists only in memory.
        host.cache.setItemStatus(uri, CacheItem.Status.PAUSED);
        // Switching to b.dat, which this test never saved, drops the item. Switching back to a.dat
        // brings it back PAUSED rather than DOWNLOADED, which holds only if the switch saved the
        // current items to a.dat before loading b.dat.
        host.cache.queueCache("b.dat");
        host.run();
        assertFalse(host.cache.contains(uri));
        host.cache.queueCache("a.dat");
        host.run();
        assertEquals(CacheItem.Status.PAUSED, host.cache.getStatus(uri));
    }

    @Test
    public void openScreenBindsCacheAndCheckTaskMarksItems() throws Exception {
        ActivityController<Audio296414> screen = host.open(Audio296414.class, 0);
        // Read by reflection through the screen's own declared playlist field.
        Playlist playlist = (Playlist) field(screen.get(), "playlist").get(screen.get());
        String playing = playlist.uriAt(0);
        String gone = playlist.uriAt(1);
        // The second track is marked complete at a cache path where no file is written, so the
        // check task should find it missing.
        host.cache.setItemPath(gone, new File(host.cache.getCacheFolder(), "gone.wav").getPath());
        host.cache.setItemComplete(gone, true);
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        // Tapping row 0 starts playback; the 100 ms advance lets the item reach PLAYING before the
        // check runs.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.advance(100);

        // The check task runs each time the cache connection is made.
        screen.stop().start();
        host.run();
        assertFalse(host.cache.isCached(gone));
        assertEquals(CacheItem.Status.PLAYING, host.cache.getStatus(playing));
    }

    @Test
    public void screensKeepCachedItemsAcrossRestartsAndSwitches() {
        ActivityController<Audio296414> first = host.open(Audio296414.class, 0);
        String a = url("/a.mp3");
        host.cache.download(a, false, false);
        host.run();
        ActivityController<Audio296416> second = host.open(Audio296416.class, 1);
        String b = url("/b.mp3");
        host.cache.download(b, false, false);
        host.run();

        // Each screen must keep its own download after restarting, even though the other screen
        // was opened or restarted in between.
        second.stop().start();
        host.run();
        assertTrue(host.cache.isCached(b));
        first.stop().start();
        host.run();
        assertTrue(host.cache.isCached(a));
    }

    @Test
    public void contextCacheActionsReachTheServices() throws Exception {
        contextActions(host.open(Audio296414.class, 0).get(), "Audio296414/playlist_778642_245788_296414", url("/a.mp3"));
        contextActions(host.open(Audio296416.class, 1).get(), "Audio296416/playlist_778642_245788_296416", url("/b.mp3"));
    }

    // Gives the screen a playlist of one remote track and runs context actions 11 to 19 on it.
    private void contextActions(Activity screen, String namespace, String uri) throws Exception {
        // Built from one-element arrays with the URI first, so the playlist holds a single track
        // at that URI.
        Playlist playlist = new Playlist.PlaylistExpander(namespace, "")
                .expand(new String[]{uri}, new String[]{"Remote"}, new String[]{""}, new String[]{"remote"}).build();
        field(screen, "playlist").set(screen, playlist);
        ((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).setPlaylist(playlist);
        List<Intent> downloaded = capture("DOWNLOADED");

        context(screen, 12);
        assertTrue(host.cache.isCached(uri));
        context(screen, 19);
        assertFalse(host.cache.isCached(uri));
        assertFalse(new File(host.cache.getPath(uri)).exists());
        context(screen, 11);
        assertTrue(host.cache.isCached(uri));
        // Group 12 downloads with AUTOPLAY false and group 11 with true; each default passed is
        // the opposite value, so a missing extra fails either check.
        assertFalse(downloaded.get(0).getBooleanExtra(P + "extra.AUTOPLAY", true));
        assertTrue(downloaded.get(1).getBooleanExtra(P + "extra.AUTOPLAY", false));

        // Forcing DOWNLOADING gives the cancel action a running download to target; no advance
        // follows, so the CANCEL intent is still on the started list to be read.
        host.cache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
        RoboMenuItem cancel = new RoboMenuItem(0);
        cancel.setGroupId(13);
        screen.onContextItemSelected(cancel);
        Intent sent = shadowOf(host.app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", sent.getAction());
        assertEquals(uri, sent.getStringExtra(P + "extra.FROM_URI"));

        // Progress is set to 50 so that group 18 has something to reset to 0.
        host.cache.setProgress(uri, 50);
        context(screen, 18);
        assertEquals(0, host.cache.getItem(uri).progress);

        // Groups 14, 16, 15 and 17 then play, pause, resume and stop the track through
        // AudioService.
        context(screen, 14);
        assertTrue(host.audio.isPlaying());
        assertEquals(uri, host.audio.getCurrentItem().url);
        context(screen, 16);
        assertTrue(host.audio.isPaused());
        context(screen, 15);
        assertTrue(host.audio.isPlaying());
        context(screen, 17);
        assertTrue(host.audio.isStopped());
    }

    private void context(Activity screen, int group) {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Each action gets 100 ms of clock, so the services it starts are delivered and playback
        // reacts before the next check.
        host.advance(100);
    }

    private void cacheAction(String action, String uri) {
        // Addressed to AudioCacheService by class, so Host.deliver routes it by class name to
        // cache.onStartCommand.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        host.app.startService(intent);
        host.run();
    }

    private void cacheFile(String action, String filename) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(P + "extra.FILENAME", filename);
        host.app.startService(intent);
        host.run();
    }

    // Collects the AudioCache broadcasts named.
    private List<Intent> capture(String... names) {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // The default category is in the filter so that broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are appended in delivery order, which the index checks in the tests
                // rely on.
                got.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        return got;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // getDeclaredField searches only the object's own class, so a field declared in a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
