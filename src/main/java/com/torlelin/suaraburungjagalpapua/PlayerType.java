/*
 * Has a single constant, so every request for a player names STREAM.
 */
package com.torlelin.suaraburungjagalpapua;

/**
 * The kind of player the screens ask for; this build streams with MediaPlayer.
 */
public enum PlayerType {
    STREAM
}
