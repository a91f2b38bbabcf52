package com.Renrivo.android.slitte.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's SharedPreferences.
 */
public class Preferences {

    /**
     * Returns _default only when the key is absent; a stored value that is not a string makes
     * getString throw ClassCastException.
     */
    public static String getPreference(Context _context, String _key, String _default) {
        return PreferenceManager.getDefaultSharedPreferences(_context).getString(_key, _default);
    }
}
