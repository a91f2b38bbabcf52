package com.Renrivo.android.slitte.utils.events;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's one bus. Events may be posted from any thread; handlers hop to the UI thread
 * themselves.
 */
public class EventBus {
    /**
     * ThreadEnforcer.ANY turns off Otto's thread check, so handlers run on the posting thread.
     */
    private static final Bus INSTANCE = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return INSTANCE;
    }
}
