/*
 * Event object carrying one int position in a public field.
 */
package com.belvalin.android.healthcity_wonders.eventbus;

public class TabSelectedEvent {
    public int position;
    public TabSelectedEvent(int position) {
        this.position = position;
    }
}
