/*
 * Bus event saying the saved user image may have changed; the tests post it with true.
 */
package com.Renrivo.android.slitte.network.events;

public class OnUserImageChanged {
    private final boolean m_userImageChange;

    public OnUserImageChanged(boolean _userImageChange) {
        m_userImageChange = _userImageChange;
    }

    public boolean isUserImageChange() {
        return m_userImageChange;
    }
}
