/*
 * Bus event for choosing a tapp, carrying its id, query params such as a=1&b=2, a type and a flag;
 * SlitteActivity makes the id the current tapp.
 */
package com.Renrivo.android.slitte.events;

public class OnSelectTapEvent {

    public enum TapEventType {
        TAPPID
    }

    private final int          m_tappId;
    private final String       m_params;
    private final TapEventType m_type;
    private final boolean      m_flag;

    public OnSelectTapEvent(int _tappId, String _params, TapEventType _type, boolean _flag) {
        m_tappId = _tappId;
        m_params = _params;
        m_type = _type;
        m_flag = _flag;
    }

    public int getTappId() {
        return m_tappId;
    }

    public String getParams() {
        return m_params;
    }
}
