/*
 * Plain holder with public fields, filled by readTags in TrackInfoLoadTask.
 */
package com.torlelin.suaraburungjagalpapua;

/**
 * Tags read from a track. Missing values are empty strings.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
