package com.quatador.mobile.client.android.abu.bus.favorites

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import dialogs.RenameDialogArgs
import dialogs.StopRemoveArgs

/** The favourites screen's dialogs and the loads that follow them. */
object FavoritesDialogs {
    /**
     * Ties the dialogs a recreated screen finds open to its pages: one of a group no page shows
     * any more is closed.
     */
    fun bind(fragmentManager: FragmentManager, pages: List<FavoritesActivity.ViewPagerItem>) {
        val groupIds = pages.map { it.group.id() }.toSet()
        for (fragment in fragmentManager.fragments) {
            val groupId = when (fragment) {
                is RenameDialogArgs -> fragment.groupId()
                is StopRemoveArgs -> fragment.groupId()
                else -> continue
            }
            if (groupId !in groupIds) (fragment as DialogFragment).dismissAllowingStateLoss()
        }
    }

    /** After an edit, rename or removal: the groups load again. */
    fun update(activity: FragmentActivity, fragmentManager: FragmentManager) {
        if (fragmentManager.isDestroyed) return
        ViewModelProvider(activity)[FavoritesViewModel::class.java].load()
    }
}
