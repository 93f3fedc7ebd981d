/*
 * Static helpers for an account's shown name and for checking the app's manifest permissions; the
 * class cannot be instantiated.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.Arrays;

/** Small helpers about accounts and the app. */
public final class AccountUtils {
    private AccountUtils() {}

    /** The account's display name, else its user name. */
    public static String getDisplayName(Account account) {
        // A null or empty display name falls back to the user name, so "" with user name "jdoe"
        // gives "jdoe".
        return TextUtils.isEmpty(account.getDisplayName()) ? account.getUserName() : account.getDisplayName();
    }

    /** Whether the app's manifest asks for the permission (a runtime grant is another matter). */
    public static boolean hasPermission(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest asks for none, which counts as not
            // requested.
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the permission is reported as missing
            // instead of throwing.
            return false;
        }
    }
}
