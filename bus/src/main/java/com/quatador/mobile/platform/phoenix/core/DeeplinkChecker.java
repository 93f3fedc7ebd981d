/*
 * Always answers false, so a caller that waits for an unhandled sign-in deeplink goes straight on.
 */
package com.quatador.mobile.platform.phoenix.core;

/**
 * Whether a sign-in deeplink of the app authenticator arrived and was not handled yet. Nothing in
 * this app receives those deeplinks (no dynamic link library), so there never is one.
 */
public final class DeeplinkChecker {
    private DeeplinkChecker() {}

    public static boolean hasUnprocessedDeeplink() {
        return false;
    }
}
