/*
 * Mutable bean pairing two strings, a page URL and a refresh URL, through plain getters and
 * setters with no checks; both start null.
 */
package com.belvalin.android.healthcity_wonders.entity;

public class RefreshPage {
    private String pageUrl;
    private String refreshUrl;

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getRefreshUrl() {
        return refreshUrl;
    }

    public void setRefreshUrl(String refreshUrl) {
        this.refreshUrl = refreshUrl;
    }
}
