/*
 * The two events for which DelightIntentBuilder.build can be asked for a page.
 */
package com.quatador.mobile.platform.phoenix.delight;

/** The moments an account screen may celebrate with a "delight" page. */
public enum DelightEvent {
    ACCOUNT_TOGGLE_ON,
    MEMBER_CENTER_TENURE
}
