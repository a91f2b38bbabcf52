package com.Renrivo.android.slitte.manager;

import android.widget.BaseAdapter;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the left menu's tabs, saved as JSON in Preferences.
 */
public class TabManager {
    private static TabManager INSTANCE;

    private final List<Tab> m_tabs = new ArrayList<>();
    private BaseAdapter m_adapter;

    public static TabManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new TabManager();
        }
        return INSTANCE;
    }

    public List<Tab> getTabs() {
        // The live list, not a copy. The menu adapter wraps it, so change its contents and never
        // swap the list.
        return m_tabs;
    }

    /**
     * The menu list's adapter over getTabs(), redrawn by refeshTabs.
     */
    public void setAdapter(BaseAdapter _adapter) {
        m_adapter = _adapter;
    }

    /**
     * Reloads the saved tabs and redraws the menu list.
     */
    public void refeshTabs() {
        // Cleared first, so a missing preference leaves the menu empty.
        m_tabs.clear();
        String strTabs = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_TABS", null);
        if (strTabs != null) {
            // The preference holds a JSON array such as [{"name":"Start","url":"..."}].
            m_tabs.addAll(Arrays.asList(new Gson().fromJson(strTabs, Tab[].class)));
        }
        // The adapter is unset until SlitteActivity hands it over. Until then only the list is
        // reloaded.
        if (m_adapter != null) {
            m_adapter.notifyDataSetChanged();
        }
    }
}
