package com.quatador.mobile.client.android.abu.bus.location

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * What PermissionActivity does after a denial: nothing more ([Fallback]), or one rationale with
 * [Outcome]'s title and description, whose dismissal stops later requests under [Outcome.key].
 */
sealed class EmbraceBridge : Parcelable {
    @Parcelize
    object Fallback : EmbraceBridge()

    @Parcelize
    data class Outcome(val title: String, val description: String, val key: String) : EmbraceBridge()
}
