/*
 * Drives the track info context action of Audio296414 under Robolectric and checks the dialog it
 * ends in. Each test picks a context menu row through select and lets the host run queued work so
 * the lookup and the result it posts back both finish. It then reads the text views of the latest
 * dialog. Tags come from ShadowMediaMetadataRetriever registrations, and live stream stats come
 * from local HTTP servers. ManagedDialogs, through DirectDialogs, makes showDialog, dismissDialog
 * and removeDialog run Activity's real code, so showing a dialog again and rotating behave as on a
 * device.
 */
package com.torlelin.suaraburungjagalpapua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info (context group 6): the progress dialog (id 3) starts the lookup and the info
 * dialog (id 2) shows its result.
 */
@RunWith(RobolectricTestRunner.class)
// The package named adds no class: it only gives this class a sandbox of its own, since a
// custom Activity shadow does not reach activities in a sandbox shared with other classes.
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.torlelin.suaraburungjagalpapua.trackinfo")
public class TrackInfoTest {
    private static final int TRACK_INFO = 6;

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own Host.
     */
    private final Host host = new Host();

    @Test
    public void assetTrackShowsItsTagsAndDescription() throws Exception {
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio296414/call_1.wav");
        // Metadata is registered under a data source built from the asset's descriptor, offset and
        // length; the test relies on the activity giving the retriever this same triple when it
        // reads the asset.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jay");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Audio296414 activity = host.open(Audio296414.class, 0).get();

        Dialog dialog = trackInfo(activity, 0);

        assertEquals("Morning call", text(dialog, R.id.title_text));
        assertEquals("Jay", text(dialog, R.id.artist_text));
        assertEquals("Dawn", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("A short rising call.", text(dialog, R.id.description_text));
        // An asset track has no stream stats, so both stats views stay hidden.
        assertFalse(shown(dialog, R.id.shoutcast_heading));
        assertFalse(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void remoteTrackShowsTheTagsReadFromItsUrl() throws Exception {
        String url = "http://127.0.0.1:9/remote_call.mp3";
        // Tags are registered against this exact URL string, so the shadow retriever returns them
        // when it is given this URL.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Owl");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night");
        Audio296414 activity = host.open(Audio296414.class, 0).get();
        // The added track is expected at row 3, after the items the activity starts with.
        Host.addTrack(activity, new AudioItem(url, "Remote call", "Heard at night.", AudioItem.Source.REMOTE));

        Dialog dialog = trackInfo(activity, 3);

        assertEquals("Remote call", text(dialog, R.id.title_text));
        assertEquals("Owl", text(dialog, R.id.artist_text));
        assertEquals("Night", text(dialog, R.id.album_text));
        assertEquals("Heard at night.", text(dialog, R.id.description_text));
        // No year is registered for this URL, so the year heading and text are hidden rather than
        // shown empty.
        assertFalse(shown(dialog, R.id.year_heading));
        assertFalse(shown(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsServerStatsAndSkipsAServerWithout7Html() throws Exception {
        // The stats line is expected to map as current listeners 12, status 1 shown as Online,
        // peak 30, max 100, unique 25 and bitrate 128. The rest of the line is the song title,
        // which keeps its own comma, as the assertions below check.
        HttpServer stats = server("12,1,30,100,25,128,Dawn chorus, live");
        HttpServer plain = server(null);
        AtomicInteger plainRequests = new AtomicInteger();
        plain.createContext("/", exchange -> {
            plainRequests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        try {
            Audio296414 activity = host.open(Audio296414.class, 0).get();
            Host.addTrack(activity, new AudioItem(streamUrl(stats), "Forest radio", "Live from the forest.", AudioItem.Source.LIVE));
            Host.addTrack(activity, new AudioItem(streamUrl(plain), "Swamp radio", "Live from the swamp.", AudioItem.Source.LIVE));
            // The dialog text joins its lines with the platform line separator, so the expected
            // strings do too.
            String nl = System.lineSeparator();

            Dialog dialog = trackInfo(activity, 3);
            assertEquals("Forest radio" + nl + nl + "Dawn chorus, live", text(dialog, R.id.title_text));
            assertEquals("Online" + nl + "Listeners: 12 (25 unique)" + nl + "Peak listeners: 30" + nl
                    + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));

            // Looking this stream up twice and seeing one request in total shows that the second
            // lookup does not ask the server for stats again.
            for (int attempt = 0; attempt < 2; attempt++) {
                dialog = trackInfo(activity, 4);
                assertEquals("Swamp radio", text(dialog, R.id.title_text));
                assertFalse(shown(dialog, R.id.shoutcast_text));
                assertEquals("Live from the swamp.", text(dialog, R.id.description_text));
            }
            assertEquals(1, plainRequests.get());
        } finally {
            stats.stop(0);
            plain.stop(0);
        }
    }

    @Test
    public void lookupFaultsAndRotation() throws Exception {
        ActivityController<Audio296414> controller = host.open(Audio296414.class, 0);
        Audio296414 activity = controller.get();
        // Cancelling the progress dialog cancels the lookup before it runs.
        List<Runnable> held = new ArrayList<>();
        // Background work is held in a list instead of being run, so the progress dialog can be
        // cancelled while the lookup is still pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        select(activity, 0);
        TrackInfoLoadTask task = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        // The first run handles the cancel. The held work then runs, and the second run delivers
        // whatever it posts back. After that the task must report cancelled, and the activity must
        // no longer be showing track info.
        host.run();
        held.forEach(Runnable::run);
        host.run();
        assertTrue(task.isCancelled());
        assertFalse(activity.showingTrackInfo);
        // Later lookups run inline again; if the holding executor stayed in place, trackInfo would
        // find trackInfoTask still set.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // An asset that cannot be opened still shows the item's title and description.
        Host.addTrack(activity, new AudioItem("missing.wav", "Lost call", "Not in the assets.", AudioItem.Source.ASSET));
        Dialog dialog = trackInfo(activity, 3);
        assertEquals("Lost call", text(dialog, R.id.title_text));
        assertEquals("Not in the assets.", text(dialog, R.id.description_text));
        assertFalse(shown(dialog, R.id.artist_text));

        // Rotation brings the shown dialog back with its text.
        controller.recreate();
        host.run();
        assertFalse(dialog.isShowing());
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(controller.get(), dialog.getOwnerActivity());
        assertEquals("Lost call", text(dialog, R.id.title_text));
        assertEquals("Not in the assets.", text(dialog, R.id.description_text));
    }

    /**
     * Robolectric's showDialog prepares a dialog only when it creates it and keeps it out of the
     * activity's managed dialogs, so neither a second showing nor a rotation acts as on a device.
     * This hands showDialog, dismissDialog and removeDialog back to Activity's own code.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected void showDialog(int id) {
            // Activity's own one-argument showDialog also passes a null bundle, so both overloads
            // take the same path.
            reflector(DirectDialogs.class, realActivity).showDialog(id, null);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(DirectDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(DirectDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(DirectDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface DirectDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    /**
     * The menu item's id carries the row, and its group marks the track info action.
     * onContextItemSelected is called directly, with no context menu opened.
     */
    private static void select(Audio296414 activity, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(TRACK_INFO);
        activity.onContextItemSelected(item);
    }

    /**
     * Runs the host so the lookup finishes. It then checks that the latest dialog is showing and
     * that trackInfoTask has been cleared, which marks the lookup as done.
     */
    private Dialog trackInfo(Audio296414 activity, int row) {
        select(activity, row);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(activity.trackInfoTask);
        return dialog;
    }

    /**
     * Fails unless the view is visible, so each text check also proves that the field was shown.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static HttpServer server(String statsPage) throws Exception {
        // Port 0 lets the system pick a free port, and streamUrl reads that port back from the
        // bound address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        if (statsPage != null) {
            server.createContext("/7.html", exchange -> {
                // The stats line is wrapped in a minimal HTML body, and the response length is its
                // UTF-8 byte count.
                byte[] body = ("<html><body>" + statsPage + "</body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        return server;
    }

    private static String streamUrl(HttpServer server) {
        // The stats page is expected at /7.html on the same host and port as this stream URL,
        // which is why the servers serve or refuse that path.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }
}
