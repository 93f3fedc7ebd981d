/*
 * Holds one nullable crumb string, with data-class equality and copy.
 */
package com.quatador.mobile.client.android.abu.bus.model

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class Crumb(val crumb: String?)
