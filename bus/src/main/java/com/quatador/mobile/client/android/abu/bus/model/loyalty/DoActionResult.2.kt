package com.quatador.mobile.client.android.abu.bus.model.loyalty

/**
 * A null or zero completedChallengeCount means not watered.
 */
val DoActionResult.isWaterSuccess: Boolean
    get() {
        return (completedChallengeCount ?: 0) > 0
    }
