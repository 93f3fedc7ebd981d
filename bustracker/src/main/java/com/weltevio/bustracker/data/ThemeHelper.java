/*
 * Gives screens a header color on top of the colors AppSettings already provides.
 */
package com.weltevio.bustracker.data;

import android.content.Context;

/**
 * The theme colors of AppSettings under the names screens use for their parts; a screen header
 * takes the dark color, as every other header does.
 */
public class ThemeHelper extends AppSettings {

    public ThemeHelper(Context context) {
        super(context);
    }

    public int getHeaderColor() {
        // The header color follows whatever getDarkColor returns, so it changes whenever the dark
        // color changes.
        return getDarkColor();
    }
}
