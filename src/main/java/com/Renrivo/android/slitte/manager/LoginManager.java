/*
 * Reads the sign-in data from Preferences through the application context on every call, so
 * changes show at once.
 */
package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;

/**
 * The login the app has saved in Preferences; saving it is the sign-in's part.
 */
public class LoginManager {
    private static LoginManager INSTANCE;

    public static LoginManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LoginManager();
        }
        return INSTANCE;
    }

    public boolean isLoggedIn() {
        // Any saved token, even an empty one, counts as logged in; only a missing key gives false.
        return Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOGIN_TOKEN", null) != null;
    }

    public String getFirstName() {
        return Preferences.getPreference(SlitteApp.getAppContext(), "PREF_FIRST_NAME", "");
    }

    public String getLastName() {
        return Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LAST_NAME", "");
    }
}
