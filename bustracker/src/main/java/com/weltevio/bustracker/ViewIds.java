/*
 * Constant holder with a private constructor; the stop picker's search field, list and reset views
 * are looked up through these ids.
 */
package com.weltevio.bustracker;

/**
 * Holds the app's view resource ids; each constant is the generated R.id id of the same name.
 */
public final class ViewIds {

    private ViewIds() {
    }

    public static final int edit_stop = R.id.edit_stop;
    public static final int id_top = R.id.id_top;
    public static final int layout_reset = R.id.layout_reset;
    public static final int list_view = R.id.list_view;
}
