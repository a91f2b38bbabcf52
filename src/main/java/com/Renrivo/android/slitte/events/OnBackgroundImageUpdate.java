/*
 * Bus event asking for the header background to refresh; SlitteActivity sends true after a tapp is
 * selected.
 */
package com.Renrivo.android.slitte.events;

public class OnBackgroundImageUpdate {
    private final boolean m_videoChange;

    public OnBackgroundImageUpdate(boolean _videoChange) {
        m_videoChange = _videoChange;
    }

    public boolean isVideoChange() {
        return m_videoChange;
    }
}
