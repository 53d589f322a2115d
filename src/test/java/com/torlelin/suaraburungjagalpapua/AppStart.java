/*
 * Robolectric test used as a command-line driver. start opens the chosen screen through host.open
 * and reads each step from the steps property. A step can tap a row, click a view, pick an
 * options-menu item, fake a context-menu item, swap in a local HTTP track or advance time. Every
 * step is followed by host.run() and a printed text snapshot of the screen, whose cache lines come
 * from host.cache. serve reaches the activity's private playlist field by reflection and installs
 * a rebuilt playlist in both the activity and the adapter.
 */
package com.torlelin.suaraburungjagalpapua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

/**
 * The start driver (README): opens the launcher, taps the screen named by -Dscreen (Audio296414,
 * Audio296416 or Market241533), runs the -Dsteps given (separated by ';': "tap N", "click
 * play|pause|prev|next|indicator_shuffle|indicator_repeat", "menu
 * share|refresh|stop|goto_current_track|...", "context GROUP N", "wait MILLISECS", and "serve N":
 * row N becomes a remote file served from a local HTTP server, for the cache actions) and prints
 * what the screen shows after each.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Reporting external storage as mounted lets code that checks the storage state go on as
        // it would on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String screen = System.getProperty("screen", "Audio296414");
        if (screen.equals("Market241533")) {
            // This screen only needs the launcher: it clicks list position 2, prints the intent
            // that starts and returns, so steps are ignored.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf((ListView) main.findViewById(R.id.main_list)).performItemClick(2);
            Intent started = shadowOf(main).getNextStartedActivity();
            System.out.println("started: " + started.getAction() + " " + started.getData());
            return;
        }
        Activity activity = screen.equals("Audio296416")
                ? host.open(Audio296416.class, 1).get() : host.open(Audio296414.class, 0).get();
        print(host, activity, "opened");
        // With no steps property, the split yields one empty string, and isEmpty skips it, as it
        // does blank pieces between semicolons.
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            // The second word is looked up as a view id name in the app package; getIdentifier
            // gives 0 for an unknown name.
            int id = words.length > 1 ? activity.getResources().getIdentifier(words[1], "id", activity.getPackageName()) : 0;
            if (words.length > 1 && words[1].equals("home")) {
                // home is the framework's up button, which the lookup in the app package would not
                // find.
                id = android.R.id.home;
            }
            switch (words[0]) {
                case "tap":
                    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
                    // N is an adapter position, and the row has to be laid out for
                    // findViewHolderForAdapterPosition to return its holder.
                    list.findViewHolderForAdapterPosition(Integer.parseInt(words[1])).itemView.performClick();
                    break;
                case "click":
                    activity.findViewById(id).performClick();
                    break;
                case "menu":
                    shadowOf(activity).clickMenuItem(id);
                    break;
                case "context":
                    // For context GROUP N, the third word becomes the item id and the second the
                    // group id, and the item goes straight to onContextItemSelected with no real
                    // menu.
                    RoboMenuItem item = new RoboMenuItem(Integer.parseInt(words[2]));
                    item.setGroupId(Integer.parseInt(words[1]));
                    activity.onContextItemSelected(item);
                    break;
                case "serve":
                    serve(activity, Integer.parseInt(words[1]));
                    break;
                case "wait":
                    host.advance(Integer.parseInt(words[1]));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step: " + step);
            }
            host.run();
            print(host, activity, step.trim());
        }
    }

    /**
     * Replaces row's asset with the same file as a remote track at a local HTTP server.
     */
    private static void serve(Activity activity, int row) throws Exception {
        // getDeclaredField only searches the activity's own class, and setAccessible is needed
        // because the field is private.
        Field field = activity.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        Playlist playlist = (Playlist) field.get(activity);
        AudioItem asset = playlist.itemAt(row);
        byte[] bytes;
        // The asset is read once, under the playlist's folder, and the same bytes answer every
        // request.
        try (InputStream in = activity.getAssets().open(playlist.folder + "/" + asset.url)) {
            bytes = in.readAllBytes();
        }
        // Port 0 lets the system pick a free loopback port, which getAddress reads back when the
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The context is mounted at /, so every request path gets the whole file with its
            // length sent up front.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        int size = playlist.size();
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] descriptions = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            AudioItem item = playlist.itemAt(i);
            files[i] = i == row ? "http://127.0.0.1:" + server.getAddress().getPort() + "/" + item.url : item.url;
            titles[i] = item.title;
            descriptions[i] = item.description;
            types[i] = i == row ? "remote" : item.source.name().toLowerCase();
        }
        // The same id and title are kept, and the four parallel arrays rebuild the list in its
        // original order.
        Playlist served = new Playlist.PlaylistExpander(playlist.id, playlist.title)
                .expand(files, titles, descriptions, types).build();
        // Both the activity field and the adapter get the new playlist, so the activity's own
        // reads and the shown rows use the same list.
        field.set(activity, served);
        ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).setPlaylist(served);
    }

    private static void print(Host host, Activity activity, String step) {
        StringBuilder out = new StringBuilder("== " + step + "\n");
        out.append("title: ").append(activity.getTitle()).append('\n');
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only attached children are walked, so rows outside the laid-out area are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            // Bold is the adapter's mark for the current track, and it becomes the > marker here.
            boolean current = row.getTypeface() != null && row.getTypeface().getStyle() == Typeface.BOLD;
            out.append(current ? " > " : "   ").append(row.getText());
            // Child index i is used as the adapter position, which assumes the first attached
            // child is position 0.
            String url = ((TrackListAdapter) list.getAdapter()).getItem(i).url;
            // Cache details appear only for urls the cache contains, and saved is added when
            // isCached is true.
            if (host.cache.contains(url)) {
                out.append(" [cache: ").append(host.cache.getStatus(url))
                        .append(host.cache.isCached(url) ? ", saved" : "").append(']');
            }
            out.append('\n');
        }
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        out.append("track: ").append(((TextView) activity.findViewById(R.id.track_title)).getText())
                .append(" | time ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText())
                .append(" | seek bar ").append(seekBar.isEnabled() ? "enabled " : "disabled ")
                .append(seekBar.getProgress()).append('/').append(seekBar.getMax())
                .append(" | ").append(Host.shows(activity, R.id.play) ? "play" : "pause").append(" shown\n");
        // Nothing here clears the latest toast, so a toast from an earlier step prints again.
        if (ShadowToast.getLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is printed only while it is still showing, and its visible texts are collected
        // from the whole window.
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:");
            appendTexts(dialog.getWindow().getDecorView(), out);
            out.append('\n');
        }
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity is printed once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            out.append("started: ").append(started).append(' ')
                    .append(started.getExtras() != null ? started.getExtras() : "").append('\n');
        }
        System.out.println(out);
    }

    private static void appendTexts(View view, StringBuilder out) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A non-empty TextView is printed on one line with newlines turned into spaces, while an
        // empty TextView or any other leaf view adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
