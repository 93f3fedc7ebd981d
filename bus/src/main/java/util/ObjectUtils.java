/*
 * Gives static null and emptiness tests for objects, text, maps and sparse arrays, each treating
 * null as empty; isNullOrEmpty is the same test as isEmpty for maps.
 */
package util;

import android.util.SparseArray;

import java.util.Map;

/** Null and emptiness checks shared by the libraries. */
public final class ObjectUtils {
    /**
     * Private, so the class is used only through its static methods.
     */
    private ObjectUtils() {}

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(SparseArray<?> array) {
        return array == null || array.size() == 0;
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return isEmpty(map);
    }
}
