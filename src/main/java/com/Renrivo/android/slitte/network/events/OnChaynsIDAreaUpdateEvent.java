package com.Renrivo.android.slitte.network.events;

/**
 * The login or the ID-area entries saved in Preferences have changed.
 */
public class OnChaynsIDAreaUpdateEvent {
}
