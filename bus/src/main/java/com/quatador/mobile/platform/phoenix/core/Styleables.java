/*
 * Holds the SingleLineTextView styleable array and the index of its minTextSize attribute within
 * that array, for reading from a TypedArray.
 */
package com.quatador.mobile.platform.phoenix.core;

import com.quatador.mobile.client.android.abu.bus.R;

/** Styleable attributes of the account library's views; each points at the app's R. */
final class Styleables {
    static final int[] SingleLineTextView = R.styleable.SingleLineTextView;
    static final int SingleLineTextView_minTextSize = R.styleable.SingleLineTextView_minTextSize;

    private Styleables() {
    }
}
