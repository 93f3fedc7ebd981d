/*
 * Adds the query parameters every request of the library carries to a caller's Uri.Builder: the
 * app's package as appsrc, its version name as appsrcv, a fixed src and the default locale's
 * language tag as intl. The inner Builder ties a Context to a BaseUri and builds the final Uri in
 * one call. LocaleInfo only turns a Locale into its tag, for example Locale.US into en-US.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Locale;

/** A sign-in server URL with the parameters common to the library's requests (app, version, locale). */
public class BaseUri {
    private final Uri.Builder builder;

    public BaseUri(Uri.Builder builder) {
        this.builder = builder;
    }

    /** The builder with the common parameters added. */
    public Uri.Builder build(Context context) {
        // Appends to the builder it was given, so a second call on the same BaseUri adds every
        // parameter again.
        return builder.appendQueryParameter("appsrc", context.getPackageName())
                .appendQueryParameter("appsrcv", getAppVersion(context))
                .appendQueryParameter("src", "androidphnx")
                .appendQueryParameter("intl", LocaleInfo.from(Locale.getDefault()).tag);
    }

    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Uri build() {
            return BaseUri.this.build(context).build();
        }
    }

    public static final class LocaleInfo {
        public final String tag;

        private LocaleInfo(String tag) {
            this.tag = tag;
        }

        public static LocaleInfo from(Locale locale) {
            return new LocaleInfo(locale.toLanguageTag());
        }
    }
}
