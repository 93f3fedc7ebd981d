/*
 * Wraps a bitmap in a RoundedBitmapDrawable made circular, using the context's resources for its
 * density; the one shared instance holds no state.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

/** Draws an avatar picture as a circle. */
public class AvatarRenderer {
    private static final AvatarRenderer INSTANCE = new AvatarRenderer();

    public static AvatarRenderer getInstance() {
        return INSTANCE;
    }

    /** The picture in a circle; null for no picture. */
    public RoundedBitmapDrawable toRoundedDrawable(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        // Circular shape overrides any corner radius set on the drawable.
        drawable.setCircular(true);
        return drawable;
    }
}
