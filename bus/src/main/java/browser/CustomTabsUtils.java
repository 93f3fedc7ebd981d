/*
 * Decides whether web links have a default browser by resolving a bare http VIEW intent with
 * MATCH_DEFAULT_ONLY.
 */
package browser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

/** Custom Tabs helpers: whether the user chose a default browser. */
public final class CustomTabsUtils {
    private CustomTabsUtils() {}

    /** True when a web link resolves to one browser app rather than to the chooser. */
    public static boolean hasDefaultBrowser(Context context) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo info = context.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        // When no default is set, the system chooser resolves instead; its package is android, so
        // that case counts as no default.
        return info != null && info.activityInfo != null && !"android".equals(info.activityInfo.packageName);
    }
}
