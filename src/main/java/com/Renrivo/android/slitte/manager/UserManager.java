/*
 * Singleton that reads the saved ID-area entries from Preferences.
 */
package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.ChaynsIDAreaDatas;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;

public class UserManager {
    private static UserManager INSTANCE;

    public static UserManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new UserManager();
        }
        return INSTANCE;
    }

    /**
     * The saved ID-area entries; null when there are none.
     */
    public ChaynsIDAreaDatas getChaynsIDAreaDatas() {
        String strDatas = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_CHAYNS_ID_AREA_DATAS", null);
        // Parses the JSON anew on every call, so an update shows without any cache; {} gives an
        // object whose list is null.
        return strDatas == null ? null : new Gson().fromJson(strDatas, ChaynsIDAreaDatas.class);
    }
}
