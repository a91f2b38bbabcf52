package com.Renrivo.android.icons;

import com.Renrivo.android.icons.iconify.Iconify;

public class IconManager {
    private static IconManager INSTANCE;

    public static IconManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new IconManager();
        }
        return INSTANCE;
    }

    /**
     * The glyph of a named icon as text; an unknown name has no glyph.
     */
    public String getFontAwesomeIcon(String _name) {
        // Exact, case-sensitive match on the enum name: "ts_chayns" matches, "TS_CHAYNS" does not.
        for (Iconify.IconValue value : Iconify.IconValue.values()) {
            if (value.name().equals(_name)) {
                return String.valueOf(value.character());
            }
        }
        // An empty string rather than null, so a TextView can take it directly.
        return "";
    }
}
