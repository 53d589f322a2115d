/*
 * Only a nesting type for the callback interface that delivers stats results or numbered errors.
 */
package com.torlelin.suaraburungjagalpapua;

/**
 * Holds the callback of IcecastStatsTask.
 */
public class ResultFetcher {

    public interface ResultCallback {
        void onResult(IcecastStats stats);

        // Codes: -1 no stats in the answer, -2 server not reached, -3 HTTP error status.
        void onError(String url, int code);
    }
}
