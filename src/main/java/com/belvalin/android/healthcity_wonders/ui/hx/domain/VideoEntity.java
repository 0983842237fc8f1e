package com.belvalin.android.healthcity_wonders.ui.hx.domain;

/**
 * Plain field holder; size and duration carry no fixed unit.
 */
public class VideoEntity {
    public int ID;
    public String title;
    public int size;
    public int duration;

    public String filePath;

}
