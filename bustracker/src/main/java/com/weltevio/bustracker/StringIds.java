/*
 * Constant holder with a private constructor; code reads the stop picker title id from here
 * statically.
 */
package com.weltevio.bustracker;

/**
 * Holds the app's string resource ids; each constant is the generated R.string id of the same name.
 */
public final class StringIds {

    private StringIds() {
    }

    public static final int stoppicker_title = R.string.stoppicker_title;
}
