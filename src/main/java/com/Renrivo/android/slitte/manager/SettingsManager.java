/*
 * Singleton that reads the ID-area switch from Preferences; the flag is kept as text, and a
 * missing key or any text but true gives false.
 */
package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;

public class SettingsManager {
    private static SettingsManager INSTANCE;

    public static SettingsManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new SettingsManager();
        }
        return INSTANCE;
    }

    public boolean isChaynsIDEnabled() {
        return Boolean.parseBoolean(Preferences.getPreference(SlitteApp.getAppContext(), "PREF_CHAYNS_ID_ENABLED", "false"));
    }
}
