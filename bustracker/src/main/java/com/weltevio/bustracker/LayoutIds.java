/*
 * Constant holder with a private constructor, so the id is only read statically and never
 * instantiated.
 */
package com.weltevio.bustracker;

/**
 * Holds the app's layout resource ids; each constant is the generated R.layout id of the same name.
 */
public final class LayoutIds {

    private LayoutIds() {
    }

    public static final int activity_stoppicker = R.layout.activity_stoppicker;
}
