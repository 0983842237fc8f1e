/*
 * Event object carrying one SupportFragment, passed to the constructor and kept in a public field.
 */
package com.belvalin.android.healthcity_wonders.eventbus;

import me.yokeyword.fragmentation.SupportFragment;

public class StartBrotherEvent {
    public SupportFragment targetFragment;
    public StartBrotherEvent(SupportFragment targetFragment) {
        this.targetFragment = targetFragment;
    }
}
