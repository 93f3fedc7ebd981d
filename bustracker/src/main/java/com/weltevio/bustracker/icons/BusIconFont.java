/*
 * Tells Iconify which bundled TTF holds the bus glyphs and that the BusIcon enum lists them.
 */
package com.weltevio.bustracker.icons;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

public class BusIconFont implements IconFontDescriptor {

  @Override public String ttfFileName() {
    return "iconify/android-iconify-bustracker.ttf";
  }

  @Override public Icon[] characters() {
    return BusIcon.values();
  }
}
