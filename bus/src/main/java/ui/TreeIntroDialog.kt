/*
 * A dialog fragment that reads its tree and a new flag from its arguments, so both survive
 * re-creation. newInstance puts them under the same keys onCreateDialog reads.
 */
package ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.loyalty.CollectionTree

/** A tree of the collection: its name and how many were grown, with a word when that is new. */
class TreeIntroDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The !! throws when the fragment was made without newInstance and has no badge.
        val badge = requireArguments().getParcelable<CollectionTree>("badge")!!
        val count = getString(R.string.tree_count, badge.treeCount)
        // When the tree is new, the count text is wrapped in the new-tree text; otherwise the
        // count is shown alone.
        return AlertDialog.Builder(requireContext())
            .setTitle(badge.tree.name)
            .setMessage(if (requireArguments().getBoolean("is_new")) getString(R.string.tree_new, count) else count)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        fun newInstance(badge: CollectionTree, isNew: Boolean) = TreeIntroDialog().apply {
            arguments = Bundle().apply {
                putParcelable("badge", badge)
                putBoolean("is_new", isNew)
            }
        }
    }
}
