/*
 * Names the platform's colorPrimary attribute as the toolbar colour to resolve from the theme.
 */
package com.quatador.mobile.platform.phoenix.core;

/** The theme attributes that the library's screens read. */
public final class ThemeAttrs {
    private ThemeAttrs() {}

    public static final int toolbarColor = android.R.attr.colorPrimary;
}
