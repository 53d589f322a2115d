/*
 * Runs an Android service that keeps a cache object of audio entries keyed by URI, persists it to
 * named files through separate loader and saver services, and starts downloads through a
 * downloader service. Requests arrive as start commands or as direct calls through the binder. The
 * outcomes come back as broadcasts to three inner receivers, which update entry state and re-send
 * app-level broadcasts. Loading and saving are tracked by filename fields: a file queued while
 * another is loaded waits in pendingFileName until the loaded file's save ends, whatever its
 * outcome. onCreate registers the receivers; onDestroy unregisters them, saves the loaded file and
 * drops the cache.
 */
package com.torlelin.suaraburungjagalpapua;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCache by delegating each query and setter to the current cache object, and
 * returns neutral defaults (an empty item, "", false, NONE) when cache is null, which in this
 * class happens only after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Name of the file whose contents are now in cache; stays empty until a matching LOADED
     * broadcast arrives, and queueCache uses it to choose between loading at once and saving
     * first.
     */
    private String loadedFileName = "";
    /**
     * File whose load is in flight; loader broadcasts naming any other file are ignored, so a late
     * result from an earlier request cannot replace the cache. It is null until onCreate sets it
     * to "".
     */
    private String loadingFileName;
    /**
     * File whose save is in flight; saver broadcasts naming any other file are ignored, and
     * saveCache refuses to start a second save of the same name.
     */
    private String savingFileName;
    /**
     * File that queueCache asked to switch to while another was loaded; the saver receiver loads
     * it once the save of the current file ends, and it is "" when nothing is waiting.
     */
    private String pendingFileName = "";
    private boolean loading;
    private boolean saving;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Starts as a fresh map, is swapped for the one unparcelled from a LOADED broadcast, and is
     * set to null in onDestroy, which is why every delegating method checks it.
     */
    private AudioCache cache = new AudioCacheMap();
    /**
     * Outside listener that is told of each status change after the change has been broadcast.
     */
    private StatusListener listener;
    private final Handler handler = new Handler();

    /**
     * Receives the loader service's outcome for the file named in loadingFileName and turns it
     * into this service's own LOADED, CANCELLED or ERROR broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torlelin.suaraburungjagalpapua.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.FILENAME");

                // Example: loadCache("a.dat") followed by loadCache("b.dat") leaves
                // loadingFileName as "b.dat", so a late LOADED for "a.dat" is dropped here.
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // The whole cache object is replaced and the entries of the earlier map are
                    // discarded; the new map has no listener yet, hence the setListener call
                    // below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.torlelin.suaraburungjagalpapua.extra.AUDIO_CACHE");

                    // Clears the pending name if it matches the file just loaded, so a later save
                    // outcome does not start the same load a second time.
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // Same forwarding as in onCreate: each status change is broadcast first and
                    // then passed to the outside listener, if one is set.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String file,
                                                    CacheItem.Status status) {
                            broadcastStatusChange(file, status);

                            if (listener != null) {
                                listener.onStatusChanged(file, status);
                            }
                        }
                    });
                    // The loaded broadcast goes out before the loading state is cleared; after
                    // that the receiver accepts a load of any new name.
                    broadcastLoaded(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.torlelin.suaraburungjagalpapua.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.torlelin.suaraburungjagalpapua.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    // The loader's error broadcast is re-sent without a file name, as a generic
                    // error.
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receives the saver service's outcome for savingFileName. Saved, cancelled and error all end
     * the same way: the pending file, if any, is then loaded, so a switch of files goes ahead even
     * when the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torlelin.suaraburungjagalpapua.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFileName = "";

                    // Example: with "a.dat" loaded, queueCache("b.dat") sets pending to "b.dat"
                    // and saves "a.dat"; the SAVED broadcast for "a.dat" arrives here and starts
                    // the load of "b.dat".
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.torlelin.suaraburungjagalpapua.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.torlelin.suaraburungjagalpapua.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Maps the downloader service's broadcasts onto cache entries. Each branch first requires a
     * non-empty URI that cache already contains, so downloads of unknown URIs change nothing here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torlelin.suaraburungjagalpapua.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        String path = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.TO_PATH");
                        cache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
                        broadcastDownloading(uri, path);
                    }
                }
            }

            // Marks the entry complete and then sets DOWNLOADED, and re-broadcasts with the
            // autoplay flag that was passed on from download() through the downloader.
            if ("com.torlelin.suaraburungjagalpapua.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        String path = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.TO_PATH");
                        cache.setItemComplete(uri, true);
                        cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.torlelin.suaraburungjagalpapua.extra.AUTOPLAY", false);
                        broadcastDownloaded(uri, path, autoPlay);
                    }
                }
            } else if ("com.torlelin.suaraburungjagalpapua.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        // A cancelled download only changes the entry's status; this branch sends
                        // no broadcast of its own.
                        cache.setItemStatus(uri, CacheItem.Status.CANCELLED);
                    }
                }
            } else if ("com.torlelin.suaraburungjagalpapua.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        cache.setItemStatus(uri, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.ERROR_MESSAGE");

                        // An error with a message is re-sent with the URI and that message;
                        // otherwise a generic error with an empty file name is sent.
                        if (error != null && error.length() > 0) {
                            broadcastError(uri, error);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Parcels the whole cache and the target filename into a start request for the saver service.
     * A null or empty name does nothing, for example onDestroy when nothing was ever loaded, and
     * so does a name whose save is already in flight.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFileName)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    // The cast requires cache to be an AudioCacheMap instance, although the field
                    // is declared as the interface.
                    intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FILENAME", filename);
                    saving = true;
                    savingFileName = filename;
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setItemStatusWithProgress(String uri,
                                                int progress,
                                                CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatusWithProgress(uri, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(uri, status);
        }
    }

    @Override
    public final void setItemPath(String uri, String path) {
        if (cache != null) {
            cache.setItemPath(uri, path);
        }
    }

    @Override
    public final void setItemComplete(String uri, boolean complete) {
        if (cache != null) {
            cache.setItemComplete(uri, complete);
        }
    }

    /**
     * Returns true when the file is already cached and present on disk, or when a download was
     * queued; it returns false when cache is null, the URI is empty, or storage is unavailable.
     * Passing overwrite as true skips the disk check and always queues.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay) {
        if (cache != null && uri != null && uri.length() > 0) {
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getPath(uri);
                // An entry may be marked cached while its file is gone from disk; in that case the
                // code falls through and downloads it again.
                if (new File(path).exists()) {
                    // File exists. We are done
                    cache.setItemStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path, autoPlay);
                    return true;
                }
            }
            // Sets QUEUED, makes sure the cache folder exists, generates a new path and stores it
            // in the entry before building the request, so TO_PATH is read back from the entry.
            if (CacheSettings.isStorageAvailable()) {
                // Queue the file for download
                cache.setItemStatus(uri, CacheItem.Status.QUEUED);
                File dir = new File(cache.getCacheFolder());
                dir.mkdirs();
                String path = cache.generatePath(uri);
                cache.setItemPath(uri, path);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI", uri);
                intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.OVERWRITE", false);
                // The downloader is sent an accept header asking for audio and a list of MIME
                // types it should refuse, which holds only text/html.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.torlelin.suaraburungjagalpapua.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * All three error overloads send the same action and differ only in the extras: an empty FILE,
     * a given FILE, or a FILE together with ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torlelin.suaraburungjagalpapua.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastError(String from) {
        Intent intent = new Intent();
        intent.setAction("com.torlelin.suaraburungjagalpapua.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FILE", from);
        sendBroadcast(intent);
    }

    final void broadcastError(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.torlelin.suaraburungjagalpapua.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * The status is sent as the enum constant's name string, so receivers must compare against
     * those names.
     */
    final void broadcastStatusChange(String from, CacheItem.Status to) {
        // Notify any listeners of status change.
        Intent intent = new Intent();
        intent.setAction("com.torlelin.suaraburungjagalpapua.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.STATUS", to.name());
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FILE", from);
        sendBroadcast(intent);
    }

    /**
     * DOWNLOADED, DOWNLOADING and ALREADY_IN_CACHE share the FROM_URI and TO_PATH extras;
     * receivers tell them apart only by the action.
     */
    final void broadcastDownloaded(final String from, final String to, final boolean autoPlay) {
        // Notify any listeners of download status change.
        Intent intent = new Intent();
        intent.setAction("com.torlelin.suaraburungjagalpapua.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI", from);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.TO_PATH", to);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(final String from, final String to) {
        // Notify any listeners of download status change.
        Intent intent = new Intent();
        intent.setAction("com.torlelin.suaraburungjagalpapua.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI", from);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    /**
     * Sent by download() in place of a download, with the same autoplay flag, so a listener can
     * play the file at once.
     */
    final void broadcastAlreadyInCache(final String from, final String to, final boolean autoPlay) {
        // Notify any listeners that the file is already in the cache.
        Intent intent = new Intent();
        intent.setAction("com.torlelin.suaraburungjagalpapua.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI", from);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.TO_PATH", to);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String uri) {
        return cache != null ? cache.contains(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final CacheItem.Status getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.Status.NONE;
    }

    @Override
    public final String getPath(String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    @Override
    public final String getDisplayName(String uri) {
        return cache != null ? cache.getDisplayName(uri) : "";
    }

    @Override
    public final String generatePath(String uri) {
        return cache != null ? cache.generatePath(uri) : "";
    }

    /**
     * Starts the loader service for the named file and records the name as in flight; the result
     * arrives in AudioCacheLoaderReceiver. A null or empty name, a null cache, or a name whose
     * load is already in flight does nothing.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(loadingFileName)) {
                    Intent intent = new Intent(AudioCacheService.this,
                            AudioCacheLoader.class);
                    intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FILENAME", filename);
                    loading = true;
                    loadingFileName = filename;
                    startService(intent);

                    // A direct load of the pending file clears the pending name, so a later save
                    // outcome does not load that file again.
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Chooses among three cases. With nothing loaded, the file is loaded at once. With a different
     * file loaded, the request is parked in pendingFileName and the current file is saved first.
     * With the same file loaded, any parked switch is dropped.
     */
    public final void queueCache(String filename) {
        if (filename.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(loadedFileName)) {
                // The load itself happens later, in AudioCacheSaverReceiver, once the save of the
                // loaded file reports any outcome.
                pendingFileName = filename;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Only an entry in DOWNLOADING sends a cancel request to the downloader; QUEUED and every
     * other status are left as they are.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cache.getStatus(uri);

            switch (status) {
                case QUEUED:
                    break;

                case DOWNLOADING:
                    // File is still downloading. Request cancellation
                    Intent intent = new Intent("com.torlelin.suaraburungjagalpapua.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI", uri);
                    startService(intent);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns false when cache is null, the URI is empty, storage is unavailable, or the entry is
     * not cached. Otherwise it returns true at once, even when the entry has an empty path, and
     * the deletion itself finishes later on a background task.
     */
    public final boolean deleteDownload(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            if (CacheSettings.isStorageAvailable()) {
                if (cache.isCached(uri)) {
                    final String path = cache.getPath(uri);

                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The result callback either resets the entry to incomplete and READY
                            // and broadcasts DELETED, or reports an error whose message is
                            // formatted with the path.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onDeleteResult(boolean result) {
                                    if (result) {
                                        // The service's own setters, as cache is null once it is destroyed.
                                        setItemComplete(uri, false);
                                        setItemStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });

                            task.execute(path);
                        } else {
                            // The file is already missing, so the entry is reset straight away and
                            // no broadcast is sent.
                            cache.setItemComplete(uri, false);
                            cache.setItemStatus(uri, CacheItem.Status.READY);
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Carries the URI and the path of the deleted file; it is sent only after the background
     * delete succeeds.
     */
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.torlelin.suaraburungjagalpapua.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI", from);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torlelin.suaraburungjagalpapua.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torlelin.suaraburungjagalpapua.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torlelin.suaraburungjagalpapua.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Returns a binder that wraps this instance, so bound clients call its methods directly rather
     * than through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The application context is stored in CacheSettings before the cache is prepared and the
        // receivers are registered.
        CacheSettings.context = getApplicationContext();
        // Replaces a null cache or the EMPTY instance with a new map before the listener is
        // attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String file, CacheItem.Status status) {
                broadcastStatusChange(file, status);

                if (listener != null) {
                    listener.onStatusChanged(file, status);
                }
            }
        });
        // Each receiver is registered only if its field is null, so the same receiver is never
        // registered twice.
        if (downloaderReceiver == null) {
            // Register FileDownloaderReceiver
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torlelin.suaraburungjagalpapua.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torlelin.suaraburungjagalpapua.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torlelin.suaraburungjagalpapua.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torlelin.suaraburungjagalpapua.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // Register AudioCacheSaverReceiver
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torlelin.suaraburungjagalpapua.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torlelin.suaraburungjagalpapua.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torlelin.suaraburungjagalpapua.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Registering the saver receiver also resets the saving state, so no save counts
                // as in flight at start.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            // Register AudioCacheLoaderReceiver
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torlelin.suaraburungjagalpapua.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torlelin.suaraburungjagalpapua.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torlelin.suaraburungjagalpapua.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the export flag can be passed, and RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps from reaching these receivers; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters first, so no loader, saver or downloader results reach this instance afterwards.
     * The save of the loaded file therefore runs in the saver service with no one here to hear its
     * outcome.
     */
    @Override
    public void onDestroy() {
        // Unregister FileDownloaderReceiver
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister AudioCacheSaverReceiver
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        // Unregister AudioCacheLoaderReceiver
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Must come before cache is set to null, since saveCache skips when cache is null;
        // savingFileName has just been reset, so it cannot block this save.
        saveCache(loadedFileName);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Dispatches on the action of the start request, and every path returns START_NOT_STICKY, so
     * the system does not recreate the service after killing it. START only brings the service up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.torlelin.suaraburungjagalpapua.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.torlelin.suaraburungjagalpapua.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                // A save or load request without a filename falls back to this default cache file
                // name.
                filename = "com.torlelin.suaraburungjagalpapua_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.torlelin.suaraburungjagalpapua.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                filename = "com.torlelin.suaraburungjagalpapua_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.torlelin.suaraburungjagalpapua.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.torlelin.suaraburungjagalpapua.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torlelin.suaraburungjagalpapua.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.torlelin.suaraburungjagalpapua.extra.AUTOPLAY", false);
            // The result of download() is not used here; its outcome reaches listeners only
            // through broadcasts.
            download(uri, overwrite, autoPlay);
        } else if (action.equals("com.torlelin.suaraburungjagalpapua.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI");
            // The result of deleteDownload() is not used here either; any deletion and its
            // broadcasts finish asynchronously.
            deleteDownload(uri);
        }
        return START_NOT_STICKY;
    }

}
