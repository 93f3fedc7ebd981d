/*
 * Groups stateless static helpers that hold no shared state. The parse helpers return a
 * caller-chosen default instead of throwing. The encode and decode pair is used by the XML stores.
 * The rest wrap Android calls that differ by version or that can fail.
 */
package com.weltevio.bustracker.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Small static helpers shared by the whole app: parsing, formatting, permissions, network state,
 * dialogs, toasts, view backgrounds and logging.
 */
public class CommonUtils {
    /**
     * The single log tag for every helper here.
     */
    private static final String TAG = "BusTracker";

    /**
     * Marks a coordinate as unset. It lies outside every valid longitude and latitude, so any
     * check such as lon < 180 tells it apart from a real position.
     */
    public static final double defaultValue = 9999;

    // ============
    // Parsing
    // ============

    /**
     * Surrounding blanks are ignored; null or text that is not an integer gives defValue.
     */
    public static int parseIntOrDefault(String text, int defValue) {
        try {
            // A null text throws when trimmed and is caught, so it gives the default too. " 42 "
            // gives 42, and "4.2" or "" gives defValue.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Follows the same rules as parseIntOrDefault.
     */
    public static long parseLongOrDefault(String text, long defValue) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    public static double parseDoubleOrDefault(String text, double defValue) {
        try {
            // "1e3" parses to 1000.0 and "NaN" parses to NaN, so only text that does not parse
            // falls back to defValue.
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * UTF-8 URL encoding; null is written as "".
     */
    public static String urlEncode(String text) {
        if (text == null)
            return "";
        try {
            // A space becomes "+", so "Main St" is written as "Main+St". UTF-8 is a charset every
            // Java platform must support.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Returns null for null, so a missing attribute stays missing.
     */
    public static String urlDecode(String text) {
        if (text == null)
            return null;
        try {
            // "+" turns back into a space. A broken % sequence makes decode throw, and the text is
            // then returned unchanged.
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    // ============
    // Formatting
    // ============

    /**
     * Meters below 1000 read "850 m"; longer distances read in kilometers, e.g. "1.2 km".
     */
    public static String formatDistance(int meters) {
        if (meters < 1000)
            return String.format(Locale.getDefault(), "%d m", meters);
        // 999 gives "999 m", 1000 gives "1.0 km" and 1250 gives "1.3 km". The decimal separator
        // follows the default locale.
        return String.format(Locale.getDefault(), "%.1f km", meters / 1000.0);
    }

    /**
     * A distance given as text is formatted when it holds a number of meters and is returned as
     * it is otherwise.
     */
    public static String formatDistance(String meters) {
        int value = parseIntOrDefault(meters, -1);
        // "1500" gives "1.5 km". Text that is not a number, such as "abc", and negative numbers
        // such as "-5" are returned unchanged.
        return value >= 0 ? formatDistance(value) : meters;
    }

    public static int dpToPx(Resources resources, int dp) {
        // The result is rounded to the nearest pixel. At density 1.5, 10 dp gives 15 px and 3 dp
        // gives 4.5, which rounds to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                resources.getDisplayMetrics()));
    }

    // ============
    // Locale
    // ============

    public static Locale getAppLocale(Configuration config) {
        // From Android N on, the first locale of the configuration's locale list is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return config.getLocales().get(0);
        return config.locale;
    }

    public static void setAppLocale(Configuration config, Locale locale) {
        config.setLocale(locale);
    }

    // ============
    // Permissions and services
    // ============

    public static boolean hasLocationPermission(Context context) {
        // Either fine or coarse location is enough to return true.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPlayServicesAvailable(Context context) {
        try {
            // Any exception from the Play services check counts as not available.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                    == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A connected mobile network returns false here while isNetworkAvailable returns true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated as having no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    // ============
    // Dialogs and toasts
    // ============

    /**
     * Shows the dialog under the tag. An IllegalStateException, e.g. after the host saved its
     * state, reaches the caller.
     */
    public static void showDialog(DialogFragment dialog, FragmentManager manager, String tag) {
        dialog.show(manager, tag);
    }

    /**
     * Same as showDialog, but a dialog that cannot be shown any more is only logged.
     */
    public static void safeCall(DialogFragment dialog, FragmentManager manager, String tag) {
        try {
            dialog.show(manager, tag);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Dialog " + tag + " not shown", e);
        }
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    // ============
    // Views
    // ============

    public static void setBackgroundCompat(View view, Drawable drawable) {
        // View.setBackground exists only from Jelly Bean on. Older versions use the earlier
        // method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.setBackground(drawable);
        else
            view.setBackgroundDrawable(drawable);
    }

    /**
     * A background resource with padding of its own would replace the view's padding; the
     * padding is put back afterwards.
     */
    public static void setBackgroundResourceKeepPadding(View view, int resId) {
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        // Setting a background resource can overwrite the view's padding, so the values saved
        // above are restored afterwards.
        view.setBackgroundResource(resId);
        view.setPadding(left, top, right, bottom);
    }

    public static void setAlphaCompat(View view, float alpha) {
        view.setAlpha(alpha);
    }

    /**
     * Fills the view with a top-to-bottom gradient from the dark to the light color.
     */
    public static void setGradientBackground(Context context, View view, int darkColor, int lightColor) {
        // Colors are ARGB ints. The first color fills the top and the second the bottom.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{darkColor, lightColor});
        setBackgroundCompat(view, gradient);
    }

    public static void applyBackgroundColors(Context context, View view, int darkColor, int lightColor) {
        setGradientBackground(context, view, darkColor, lightColor);
    }

    /**
     * A drawable without an intrinsic size is drawn on a 1x1 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A drawable that already holds a bitmap returns that bitmap itself.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();

        // A drawable with no intrinsic size, such as a color, reports -1 here, which max raises to
        // 1.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds of the passed drawable are changed to the bitmap's size and stay that way
        // afterwards.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // ============
    // Logging
    // ============

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logFormat(String format, Object[] args) {
        // The default locale is used, so numbers in the message use that locale's digits and
        // separators.
        Log.d(TAG, String.format(Locale.getDefault(), format, args));
    }

    public static void reportException(Exception exception) {
        // The exception is only written to the error log and is not thrown again.
        Log.e(TAG, "Unexpected exception", exception);
    }
}
