/*
 * Holds process-wide state in statics that stay null or empty until onCreate runs: the application
 * context, the id of the shown tapp (0 at start) and a callback name per tapp id.
 */
package com.Renrivo.android.slitte;

import android.app.Application;
import android.content.Context;
import android.util.SparseArray;

import com.Renrivo.android.slitte.utils.Preferences;

public class SlitteApp extends Application {
    private static Context m_context;
    private static int m_currentTappId;
    private static SparseArray<String> m_tappCallbacks;

    @Override
    public void onCreate() {
        super.onCreate();
        m_context = getApplicationContext();
        m_currentTappId = 0;
        m_tappCallbacks = new SparseArray<>();
    }

    public static Context getAppContext() {
        return m_context;
    }

    /**
     * The tapp now shown; it changes when a tapp is selected.
     */
    public static int getCurrentTappId() {
        return m_currentTappId;
    }

    public static void setCurrentTappId(int _tappId) {
        m_currentTappId = _tappId;
    }

    public static boolean isProductDevice() {
        // Stored as a string; a missing key, or any text but true with case ignored, reads false.
        return Boolean.parseBoolean(Preferences.getPreference(m_context, "PREF_PRODUCT_DEVICE", "false"));
    }

    public static void addTappCallback(int _tappId, String _callback) {
        m_tappCallbacks.put(_tappId, _callback);
    }

    public static String getTappCallback(int _tappId) {
        // Returns null for an id with no callback; addTappCallback replaces any earlier callback
        // for the same id.
        return m_tappCallbacks.get(_tappId);
    }
}
