package com.belvalin.android.healthcity_wonders.ui.hx.domain;

/**
 * Plain field holder. The shown code fixes no units for size or duration.
 */
public class VideoEntity {
    public int ID;
    public String title;
    public int size;
    public int duration;

    public String filePath;

}
