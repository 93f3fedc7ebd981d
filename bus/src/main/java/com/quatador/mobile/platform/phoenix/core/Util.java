/*
 * Checks at runtime whether a class can be loaded, returning false instead of throwing when it is
 * not found.
 */
package com.quatador.mobile.platform.phoenix.core;

/** Checks of the app the library runs in. */
public final class Util {
    private Util() {}

    public static final class ClassPresenceCheck {
        private ClassPresenceCheck() {}

        /** Whether an optional module's class is in the app. */
        public static boolean isClassAvailable(String name) {
            try {
                // forName also initializes the class, which runs its static initializers.
                Class.forName(name);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }
}
