package com.Renrivo.android.helpers;

import com.Renrivo.android.slitte.SlitteApp;

public class StaticMethods {

    /**
     * Converts pixels to dp for the screen's density.
     */
    public static int pxToDp2(int _px) {
        // Rounds to the nearest dp: 75 px at density 1.5 gives 50 dp.
        return Math.round(_px / SlitteApp.getAppContext().getResources().getDisplayMetrics().density);
    }
}
