/*
 * Reads the app's fixed colours for the toolbar, the ID row, the tapp background and body text
 * through the application context held by SlitteApp, so SlitteApp.onCreate must have run before
 * any getter; nothing is cached, and each call asks the resources again.
 */
package com.Renrivo.android.colors;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

/**
 * The app's colours, read from res/values/colors.xml.
 */
public class ColorManager {
    private static ColorManager INSTANCE;

    /**
     * The first call creates the single instance, and every later call returns that same one.
     */
    public static ColorManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new ColorManager();
        }
        return INSTANCE;
    }

    public int getToolbar() {
        return getColor(R.color.toolbar);
    }

    public int getChaynsIDText() {
        return getColor(R.color.chayns_id_text);
    }

    public int getChaynsIDIcon() {
        return getColor(R.color.chayns_id_icon);
    }

    public int getChaynsIDHighlighted() {
        return getColor(R.color.chayns_id_highlighted);
    }

    public int getTappBackground() {
        return getColor(R.color.tapp_background);
    }

    public int getBodyText() {
        return getColor(R.color.body_text);
    }

    private int getColor(int _colorId) {
        return SlitteApp.getAppContext().getResources().getColor(_colorId);
    }
}
