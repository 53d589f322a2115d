/*
 * Holds four int codes, 0 to 3, for the moments a pending callback may run; the private
 * constructor stops instances.
 */
package com.torlelin.suaraburungjagalpapua;

/**
 * When an interstitial runs its pending callback.
 */
public final class AdState {
    public static final int IMMEDIATE = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_FAILURE = 2;
    public static final int ON_FAILURE_OR_SUCCESS = 3;

    private AdState() {
    }
}
