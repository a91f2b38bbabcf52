package com.Renrivo.android.slitte.data.model;

import java.io.Serializable;

/**
 * A tab of the left menu, or a page to open in WebActivity.
 */
public class Tab implements Serializable {
    /**
     * Serializable so that a Tab can go to WebActivity as an Intent extra.
     */
    private String name;
    private String icon;
    private String url;

    public void setIcon(String _icon) {
        icon = _icon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String _url) {
        url = _url;
    }

    /**
     * The menu list shows the tab's name.
     */
    @Override
    public String toString() {
        // null for a tab saved without a name.
        return name;
    }
}
