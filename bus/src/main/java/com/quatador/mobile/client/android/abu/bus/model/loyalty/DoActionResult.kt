/*
 * isWaterSuccess holds when at least one challenge completed, with a null count treated as zero.
 */
package com.quatador.mobile.client.android.abu.bus.model.loyalty

data class DoActionResult(val completedChallengeCount: Int?)

val DoActionResult.isWaterSuccess: Boolean
    get() {
        return (completedChallengeCount ?: 0) > 0
    }
