/*
 * Maps each enum constant to one glyph character. Iconify finds the icon by its key, derived from
 * the constant's name.
 */
package com.weltevio.bustracker.icons;

import com.joanzapata.iconify.Icon;

/**
 * The app's own icons, each a glyph of the font named in BusIconFont.
 */
public enum BusIcon implements Icon {
    bt_taiwantrip('\u2708'),
    bt_wheelchair('\u267f'),
    bt_doubledecker('\u2630'),
    bt_dogpaw('\u2663');

    private final char character;

    BusIcon(char character) {
        this.character = character;
    }

    @Override
    public String key() {
        // Underscores become hyphens, so bt_wheelchair has the key "bt-wheelchair".
        return name().replace('_', '-');
    }

    @Override
    public char character() {
        return character;
    }
}
