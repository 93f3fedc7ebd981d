/*
 * Wraps a BreakingBlendedPaginationStream one level deeper, as the value BreakingPagination holds
 * in gqlVariables.
 */
package com.quatador.mobile.client.android.abu.bus.model

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class BreakingBlendedStream(val blendedStream: BreakingBlendedPaginationStream)
