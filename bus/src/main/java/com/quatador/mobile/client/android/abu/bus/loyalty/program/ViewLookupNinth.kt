package com.quatador.mobile.client.android.abu.bus.loyalty.program

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * Looks up a view of the activity by its id when invoked.
 */
class ViewLookupNinth(
    private val activity: AppCompatActivity,
    private val id: Int
) : Function0<View?> {
    /**
     * Runs the lookup on every call; null when no view has this id.
     */
    override fun invoke(): View? =
        activity.findViewById(id)
}
