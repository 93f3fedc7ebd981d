/*
 * Holds two argument-driven list dialogs that report through fragment results: [ActionDialog]
 * sends the id of the [DialogItem] picked, and [MultiChoiceDialog] sends the whole array of
 * checked states when confirmed. Everything each dialog shows is kept in its arguments, so a
 * recreated dialog is built the same way.
 */
package dialog

import android.app.Dialog
import android.os.Bundle
import android.os.Parcelable
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import kotlinx.parcelize.Parcelize

/** An item of an [ActionDialog]: the id it reports, its text and its icon. */
@Parcelize
data class DialogItem(val id: Int, val text: String, @DrawableRes val iconRes: Int) : Parcelable {
    companion object {
        fun create(id: Int, text: String, @DrawableRes iconRes: Int) = DialogItem(id, text, iconRes)
    }
}

/**
 * A list of actions. The one picked is set as the fragment result under the request key, its id
 * under "bundle_key_clicked_action".
 */
class ActionDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        @Suppress("DEPRECATION")
        val items = args.getParcelableArrayList<DialogItem>(ARG_ITEMS).orEmpty()
        // The result reports the item's id, not its position: with items of ids 7 and 3, picking
        // the second sends 3. The negative button only closes the dialog and sends no result.
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setItems(items.map { it.text }.toTypedArray()) { _, which ->
                setFragmentResult(args.getString(ARG_KEY)!!, Bundle().apply { putInt("bundle_key_clicked_action", items[which].id) })
            }
            .setNegativeButton(args.getString(ARG_CANCEL), null)
            .create()
    }

    /** Told the name of the action picked, for screens that follow the actions as they happen. */
    interface ActionItemListener {
        fun onActionItem(actionItem: String)
    }

    companion object {
        private const val ARG_KEY = "arg_request_key"
        private const val ARG_TITLE = "arg_title"
        private const val ARG_ITEMS = "arg_items"
        private const val ARG_CANCEL = "arg_cancel"

        /**
         * The items are stored as a parcelable list, which is why they must be [DialogItem]s in an
         * ArrayList.
         */
        fun newInstance(requestKey: String, title: String, items: ArrayList<DialogItem>, cancelText: String) = ActionDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_KEY, requestKey)
                putString(ARG_TITLE, title)
                putParcelableArrayList(ARG_ITEMS, items)
                putString(ARG_CANCEL, cancelText)
            }
        }
    }
}

/** A list of items to check. Confirming sets the checked states as the fragment result. */
class MultiChoiceDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Checked states come from the saved state when present, else from the arguments; if the
        // arguments lack them, this throws.
        val checked = savedInstanceState?.getBooleanArray(KEY_CHECKED) ?: args.getBooleanArray(KEY_CHECKED)!!
        // The arguments now hold the same array the checkbox handler changes, so the user's ticks
        // go with the arguments when the fragment is recreated.
        arguments = args.apply { putBooleanArray(KEY_CHECKED, checked) }
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMultiChoiceItems(args.getCharSequenceArray(ARG_ITEMS), checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(args.getString(ARG_POSITIVE)) { _, _ ->
                setFragmentResult(args.getString(ARG_KEY)!!, Bundle().apply { putBooleanArray(KEY_CHECKED, checked) })
            }
            .setNegativeButton(args.getString(ARG_NEGATIVE), null)
            .create()
    }

    class Builder(private val requestKey: String) {
        private val args = Bundle().apply { putString(ARG_KEY, requestKey) }

        fun setTitle(title: String) = apply { args.putString(ARG_TITLE, title) }

        /**
         * [checked] gives the starting state by position and must be as long as [titles]; for
         * example, titles A, B, C with true, false, false open with only A ticked.
         */
        fun setItems(titles: List<CharSequence>, checked: List<Boolean>) = apply {
            args.putCharSequenceArray(ARG_ITEMS, titles.toTypedArray())
            args.putBooleanArray(KEY_CHECKED, checked.toBooleanArray())
        }

        fun setPositiveText(text: String) = apply { args.putString(ARG_POSITIVE, text) }

        fun setNegativeText(text: String) = apply { args.putString(ARG_NEGATIVE, text) }

        fun build() = MultiChoiceDialog().apply { arguments = args }
    }

    companion object {
        private const val ARG_KEY = "arg_request_key"
        private const val ARG_TITLE = "arg_title"
        private const val ARG_ITEMS = "arg_items"
        private const val ARG_POSITIVE = "arg_positive"
        private const val ARG_NEGATIVE = "arg_negative"
        private const val KEY_CHECKED = "bundle_key_checked_items"

        /** The checked states in a confirmed result, by item position. */
        fun getCheckedItems(result: Bundle): BooleanArray? = result.getBooleanArray(KEY_CHECKED)
    }
}
