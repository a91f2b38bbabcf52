/*
 * Maps icon names to glyph characters; IconManager finds a glyph by comparing each IconValue's
 * name() with the requested name.
 */
package com.Renrivo.android.icons.iconify;

public class Iconify {

    /**
     * The named icons with their glyphs.
     */
    public enum IconValue {
        ts_chayns('\u25c9');

        private final char m_character;

        IconValue(char _character) {
            m_character = _character;
        }

        public char character() {
            return m_character;
        }
    }
}
