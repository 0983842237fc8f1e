package com.belvalin.android.healthcity_wonders;

/**
 * The build channels (manifest meta-data "SD").
 */
public class ChannalContants {
    public enum CHANNAL {
        /**
         * Channels are compared by their toString, so renaming a constant changes the channel
         * string it matches.
         */
        yantai, deqing, dongying, city, newcity, deyang, daxing, yunnan, nantong, dayi, taizhou, dongyang
    }

    /** Channels on the newer page version (third tab named 体征, home title over the page). */
    public static final String[] NEWVERSION = {CHANNAL.newcity.toString(), CHANNAL.yunnan.toString()};
}
