// Stand-in for Google Mobile Ads' AdSize, which no registry serves: the size of a banner.
// SMART_BANNER spans the screen's width, with a height the ad picks (-1 and -2 mark those).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
