/*
 * Gson fills these fields from the saved ID-area JSON; there are no setters, and any field missing
 * from the JSON stays null, false or 0.
 */
package com.Renrivo.android.slitte.data.model;

import java.util.List;

/**
 * One entry of the ID area: a tapp to select or a URL to open.
 */
public class ChaynsIDAreaData {
    /**
     * An IconValue name; the popup shows the glyph for that name.
     */
    private String  icon;
    private String  url;
    /**
     * A highlighted entry gets the highlighted name colour.
     */
    private boolean highlight;
    /**
     * null when the entry has no badge.
     */
    private Data    data;
    private Tapp    tapp;

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public Data getData() {
        return data;
    }

    public Tapp getTapp() {
        return tapp;
    }

    public static class Data {
        /**
         * false keeps the badge hidden and, in the tests, out of the ID row's total.
         */
        private boolean visible;
        private String  text;
        /**
         * true makes taps on the entry do nothing.
         */
        private boolean disable;

        public boolean isVisible() {
            return visible;
        }

        public String getText() {
            return text;
        }

        public boolean isDisable() {
            return disable;
        }
    }

    public static class Tapp {
        private int          id;
        private String       showName;
        /**
         * Joined with & into the selection's params: a=1 and b=2 give a=1&b=2.
         */
        private List<String> urlParams;
        private String       callback;

        public int getId() {
            return id;
        }

        public String getShowName() {
            return showName;
        }

        public List<String> getUrlParams() {
            return urlParams;
        }

        public String getCallback() {
            return callback;
        }
    }
}
