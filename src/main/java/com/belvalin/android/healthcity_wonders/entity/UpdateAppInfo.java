/*
 * Field names are the reply's JSON keys. A missing key leaves the ints at 0 and the objects null,
 * so a reply without "code" reads like success (0) while data may still be null.
 */
package com.belvalin.android.healthcity_wonders.entity;

/**
 * Answer of the update server's apiv2/app/check: code 0 with the newest build in data.
 */
public class UpdateAppInfo {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int buildVersionNo;
        private String buildUpdateDescription;
        private String downloadURL;

        public int getBuildVersionNo() {
            return buildVersionNo;
        }

        public String getBuildUpdateDescription() {
            return buildUpdateDescription;
        }

        public String getDownloadURL() {
            return downloadURL;
        }
    }
}
