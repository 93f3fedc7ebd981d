/*
 * Names three loading states for preferences: not yet started, in progress, and finished.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference.status

enum class PreferenceStatus {
    NotLoadYet,
    Loading,
    Loaded
}
