package com.torlelin.suaraburungjagalpapua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: binds AudioService and AudioCacheService, hands
 * each started intent to its service (IntentServices run it at once on this thread), and gives
 * every media source a length. Tests and the start driver run the app through it.
 */
final class Host {
    static final int TRACK_MILLISECS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.setupService(AudioService.class);
    final AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
    private final Map<String, Service> intentServices = new HashMap<>();
    private int startId;

    Host() {
        // A new host is a new process: no playlist is left in the managers.
        Audio296414_PlaylistManager.setCurrentPlaylist(null);
        Audio296416_PlaylistManager.setPlaylist(null);
        Playlist.reset();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.torlelin.suaraburungjagalpapua.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // An asset is told apart by its offset in the resource file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Background tasks run at once, on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLISECS, 100));
    }

    /**
     * Opens the launcher and taps its entry at position, returning the screen that opens.
     */
    <T extends Activity> ActivityController<T> open(Class<T> screen, int position) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.main_list);
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return controller;
    }

    /**
     * Runs the main looper and hands on started intents until nothing is left to do.
     */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the clock run, as playback and blinking need.
     */
    void advance(int millisecs) {
        run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millisecs));
        run();
    }

    void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        try {
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, ++startId);
            } else {
                Service service = intentServices.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                    intentServices.put(name, service);
                }
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds a track to an open screen's playlist, for tracks that its arrays do not have.
     */
    static void addTrack(Activity screen, AudioItem item) throws ReflectiveOperationException {
        Field field = screen.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        Method add = Playlist.class.getDeclaredMethod("add", AudioItem.class);
        add.setAccessible(true);
        add.invoke(field.get(screen), item);
    }

    static boolean shows(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
