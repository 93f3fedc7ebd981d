/*
 * Outermost wrapper, holding the nested blended stream under the gqlVariables name.
 */
package com.quatador.mobile.client.android.abu.bus.model

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class BreakingPagination(val gqlVariables: BreakingBlendedStream)
