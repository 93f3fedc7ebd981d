/*
 * Picks the app that would open a web link from a browsable view intent, for callers that need a
 * browser package to hand the link to.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

/** Finds a browser for a web link. */
public final class BrowserUtils {
    private BrowserUtils() {}

    public static final class BrowserResolver {
        private BrowserResolver() {}

        /** The package of the first app that opens the link; null when none does. */
        public static String resolvePackage(Context context, String url) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
            // Takes the first match in the order the package manager returns; an empty list gives
            // null.
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(view, 0)) {
                return info.activityInfo.packageName;
            }
            return null;
        }
    }
}
