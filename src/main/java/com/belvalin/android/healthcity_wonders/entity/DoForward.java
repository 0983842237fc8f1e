/*
 * Mutable holder of five public fields, read and written directly, with no behavior.
 */
package com.belvalin.android.healthcity_wonders.entity;

public class DoForward {
    public String type;
    public String toPage;
    public String animate;
    public String refreshUrl;
    public boolean hasNavigation;
}
