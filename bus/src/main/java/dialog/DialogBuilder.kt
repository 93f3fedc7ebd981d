package dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult

/** A list to pick one item from. The position picked is set as the fragment result under the request key. */
class DialogBuilder : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setItems(args.getCharSequenceArray(ARG_ITEMS)) { _, which ->
                setFragmentResult(args.getString(ARG_KEY)!!, Bundle().apply { putInt(KEY_SELECTED, which) })
            }
            .create()
    }

    class DialogBuilderStep(private val requestKey: String) {
        private val args = Bundle().apply { putString(ARG_KEY, requestKey) }

        fun items(items: Array<CharSequence>) = apply { args.putCharSequenceArray(ARG_ITEMS, items) }

        fun build() = DialogBuilder().apply { arguments = args }
    }

    companion object {
        private const val ARG_KEY = "arg_request_key"
        private const val ARG_ITEMS = "arg_items"
        private const val KEY_SELECTED = "bundle_key_selected_index"

        /** The position picked in a result, or [defaultIndex]. */
        fun selectedIndex(result: Bundle, defaultIndex: Int): Int = result.getInt(KEY_SELECTED, defaultIndex)
    }
}
