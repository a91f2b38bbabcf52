package com.Renrivo.android.chayns.api.models;

/**
 * An image as the server describes it; the toolbar logo is kept in Preferences in this form.
 */
public class Image {
    /**
     * Nothing in this class sets these fields; they are only read.
     */
    private String url;
    private long timestamp;

    public String getUrl() {
        return url;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
