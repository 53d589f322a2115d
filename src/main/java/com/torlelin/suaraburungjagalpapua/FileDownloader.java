/*
 * Runs as a queued service. Each plain start intent names a source URI, a target path and options;
 * it is fetched over HTTP and ends by broadcasting DOWNLOADED, CANCELLED or ERROR, with
 * DOWNLOADING sent once the response is accepted. The only state shared between the main-thread
 * onStartCommand and the worker thread is the volatile cancel URI. Every broadcast carries
 * FROM_URI and TO_PATH, so a receiver can match the event to the request that caused it.
 */
package com.torlelin.suaraburungjagalpapua;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one URI to a file per start intent, one at a time on the worker thread. The data goes
 * to a temporary file beside the target, which is renamed to the target once complete. CANCEL is
 * acted on in onStartCommand, since the worker thread is busy with the running download.
 */
public class FileDownloader extends IntentService {
    // URI whose download should stop. The copy loop checks it between buffers.
    private volatile String cancelUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL sets the
        // flag while the worker is still inside the copy loop.
        if (intent != null && "com.torlelin.suaraburungjagalpapua.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Only one URI is remembered; a second CANCEL for another URI replaces the first.
            cancelUri = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI");
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only a start intent without an action is a download.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        // TO_PATH must be present, since new File rejects a null path.
        String from = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI");
        String to = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.TO_PATH");
        String accept = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.ACCEPT_HEADER");
        // AUTOPLAY has no effect here beyond being echoed on the DOWNLOADED broadcast; OVERWRITE
        // forces a fresh fetch even when the target exists.
        boolean autoPlay = intent.getBooleanExtra("com.torlelin.suaraburungjagalpapua.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.torlelin.suaraburungjagalpapua.extra.OVERWRITE", false);
        // A null list turns the content-type check off.
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.torlelin.suaraburungjagalpapua.extra.UNACCEPTABLE_MIME_TYPES");
        File target = new File(to);

        // Without OVERWRITE an existing target counts as done, and DOWNLOADED is sent without
        // touching the network.
        if (!overwrite && target.exists()) {
            // Already there. Nothing to download
            broadcastDownloaded(from, to, autoPlay);
            return;
        }
        // A CANCEL that came after an earlier download of this URI ended must not stop this one.
        // A CANCEL for this download can only be sent after DOWNLOADING, below.
        if (cancelUri != null && cancelUri.equals(from)) {
            cancelUri = null;
        }
        // Writing to a sibling .part file keeps a half-written download away from the target path;
        // for a target of a/b.mp3 the data goes to a/b.mp3.part.
        File temp = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            // Without timeouts a stalled connection would block this worker, and the cancel
            // check, for good.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Null leaves the connection's default Accept header.
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Sends the request; only 2xx codes continue, so a 404 broadcasts an ERROR whose
            // message reads, for example, "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(from, to, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // The type without parameters such as charset
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                // For "text/html; charset=UTF-8" the value compared is "text/html", so the list
                // must hold lower-case types without parameters.
                if (unacceptableMimeTypes.contains(mimeType)) {
                    broadcastError(from, to, "Unacceptable content type: " + mimeType);
                    return;
                }
            }
            broadcastDownloading(from, to);
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check follows each read, so a cancel takes effect within one 8192-byte
                    // buffer, and the bytes just read are dropped.
                    if (cancelUri != null && cancelUri.equals(from)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            }
            // The try-with-resources has closed both streams by now, so the part file can be
            // deleted or renamed.
            if (cancelled) {
                // Clearing the flag lets a later download of the same URI run.
                cancelUri = null;
                temp.delete();
                broadcastCancelled(from, to);
            } else if (temp.renameTo(target)) {
                broadcastDownloaded(from, to, autoPlay);
            } else {
                temp.delete();
                broadcastError(from, to, "Unable to rename " + temp.getPath() + " to " + to);
            }
        } catch (IOException e) {
            e.printStackTrace();
            temp.delete();
            broadcastError(from, to, e.toString());
        } finally {
            // The finally block also runs on the early returns for a bad status or content type,
            // so the connection is always disconnected once opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastDownloading(String from, String to) {
        Intent intent = new Intent("com.torlelin.suaraburungjagalpapua.FileDownloader.broadcast.DOWNLOADING");
        // A receiver's intent filter must list the default category to match this broadcast; the
        // same holds for the other three actions.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI", from);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String from, String to, boolean autoPlay) {
        Intent intent = new Intent("com.torlelin.suaraburungjagalpapua.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI", from);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.TO_PATH", to);
        // AUTOPLAY is passed through unchanged from the start intent.
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String from, String to) {
        Intent intent = new Intent("com.torlelin.suaraburungjagalpapua.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI", from);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    private void broadcastError(String from, String to, String message) {
        Intent intent = new Intent("com.torlelin.suaraburungjagalpapua.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.FROM_URI", from);
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.TO_PATH", to);
        // ERROR_MESSAGE is the only extra that differs between error causes: an HTTP status line,
        // a content type, a rename failure or an exception's text.
        intent.putExtra("com.torlelin.suaraburungjagalpapua.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
