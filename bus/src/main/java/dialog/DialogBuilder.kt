/*
 * Builds a pick-one list or question dialog from arguments set through [DialogBuilderStep], so the
 * dialog can be rebuilt from its arguments alone when recreated; the host reads the picked
 * position from the fragment result with [selectedIndex].
 */
package dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult

/**
 * A list to pick one item from, or a question with its buttons. The position picked, or the positive
 * button, is set as the fragment result under the request key.
 */
class DialogBuilder : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // The dialog is cancelable unless the step turned that off, so with no stored value back
        // and outside taps close it.
        isCancelable = args.getBoolean(ARG_CANCELABLE, true)
        // The negative button only closes the dialog, while the positive one sends the data
        // bundle, or an empty bundle when none was set; neither holds a selected index.
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_MESSAGE))
            .setNegativeButton(args.getString(ARG_NEGATIVE), null)
            .setPositiveButton(args.getString(ARG_POSITIVE)) { _, _ ->
                setFragmentResult(args.getString(ARG_KEY)!!, args.getBundle(ARG_DATA) ?: Bundle())
            }
        // Tapping a row sends its position only when items are set, so one request key can receive
        // both kinds of result.
        args.getCharSequenceArray(ARG_ITEMS)?.let {
            builder.setItems(it) { _, which ->
                setFragmentResult(args.getString(ARG_KEY)!!, Bundle().apply { putInt(KEY_SELECTED, which) })
            }
        }
        return builder.create()
    }

    class DialogBuilderStep(private val requestKey: String) {
        private val args = Bundle().apply { putString(ARG_KEY, requestKey) }

        fun items(items: Array<CharSequence>) = apply { args.putCharSequenceArray(ARG_ITEMS, items) }

        fun title(title: String) = apply { args.putString(ARG_TITLE, title) }

        fun message(message: String) = apply { args.putString(ARG_MESSAGE, message) }

        /** The button that sets the result. */
        fun positiveButton(text: String) = apply { args.putString(ARG_POSITIVE, text) }

        fun negativeButton(text: String) = apply { args.putString(ARG_NEGATIVE, text) }

        /** What the positive button's result carries. */
        fun data(data: Bundle) = apply { args.putBundle(ARG_DATA, data) }

        fun cancelable(cancelable: Boolean) = apply { args.putBoolean(ARG_CANCELABLE, cancelable) }

        /**
         * The step's own bundle becomes the arguments, so calling the step's setters after build
         * changes that dialog's arguments too.
         */
        fun build() = DialogBuilder().apply { arguments = args }
    }

    companion object {
        private const val ARG_KEY = "arg_request_key"
        private const val ARG_ITEMS = "arg_items"
        private const val ARG_TITLE = "arg_title"
        private const val ARG_MESSAGE = "arg_message"
        private const val ARG_POSITIVE = "arg_positive"
        private const val ARG_NEGATIVE = "arg_negative"
        private const val ARG_CANCELABLE = "arg_cancelable"
        private const val ARG_DATA = "arg_data"
        private const val KEY_SELECTED = "bundle_key_selected_index"

        /** The position picked in a result, or [defaultIndex]. */
        fun selectedIndex(result: Bundle, defaultIndex: Int): Int = result.getInt(KEY_SELECTED, defaultIndex)
    }
}
