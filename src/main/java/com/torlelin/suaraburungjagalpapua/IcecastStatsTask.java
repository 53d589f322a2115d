/*
 * Runs as a background task. doInBackground derives the stats URL from the stream URL, fetches and
 * parses the page, and records a negative error code on failure. onPostExecute then reports
 * through the callback on the main thread unless the task was cancelled. The url and errorCode
 * fields carry the outcome from the worker thread to the main thread.
 */
package com.torlelin.suaraburungjagalpapua;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the 7.html page of a stream's server and parses its seven comma-separated fields:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate and song
 * title. Failures are reported through onError, followed by onResult with the empty stats.
 */
public class IcecastStatsTask extends TrackInfoLoadTask<String, IcecastStats> {
    private final ResultFetcher.ResultCallback callback;
    private String url;
    /**
     * 0 means success, -1 a body that did not parse, -2 an I/O failure, and -3 an HTTP status of
     * 400 or more.
     */
    private int errorCode;

    public IcecastStatsTask(ResultFetcher.ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected IcecastStats doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;

        try {
            URL streamUrl = new URL(url);
            int port = streamUrl.getPort();
            // Port -1 means the scheme's default, which is left out.
            String statsUrl = streamUrl.getProtocol() + "://" + streamUrl.getHost()
                    + (port != -1 ? ":" + port : "") + "/7.html";
            connection = (HttpURLConnection) new URL(statsUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast servers serve 7.html only to browser user agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            // Only 400 and above count as an HTTP failure; any lower code goes on to read the
            // body.
            if (connection.getResponseCode() >= 400) {
                errorCode = -3;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;

            try {
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            IcecastStats stats = parse(out.toString("UTF-8"));

            if (stats == null) {
                errorCode = -1;
            }
            return stats;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Returns null when the text, without its tags, is not seven fields led by six numbers.
    private IcecastStats parse(String body) {
        // For "<html><body>5,1,20,100,4,128,Artist - Song</body></html>" the tags are removed,
        // leaving "5,1,20,100,4,128,Artist - Song".
        String text = body.replaceAll("<[^>]*>", "").trim();
        // The title is last and may itself hold commas.
        String[] fields = text.split(",", 7);

        // Fewer than six commas give fewer than seven fields.
        if (fields.length < 7) {
            return null;
        }
        try {
            IcecastStats stats = new IcecastStats();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.title = fields[6].trim();
            return stats;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(IcecastStats result) {
        if (isCancelled()) {
            return;
        }
        // On error, onError is followed by onResult with the shared empty stats, so onResult runs
        // once for every task that is not cancelled.
        if (errorCode != 0) {
            callback.onError(url, errorCode);
            callback.onResult(IcecastStats.empty());
        } else {
            callback.onResult(result);
        }
    }
}
