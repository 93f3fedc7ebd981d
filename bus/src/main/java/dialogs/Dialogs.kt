/*
 * Holds two argument-driven dialogs built through their own builders: [ConfirmDialog] reports
 * which button was pressed as a fragment result, while [ImageDialog] only shows a picture and text
 * and reports nothing. Both keep everything they show in their arguments, so they can be recreated
 * unchanged.
 */
package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult

/**
 * A question with a positive and a negative answer. The answer is set as the fragment result under
 * the request key: [KEY_POSITIVE] true for the positive button, false for the negative one.
 */
class ConfirmDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // The request key is read once when the dialog is built; arguments without one throw here.
        val requestKey = args.getString(ARG_KEY)!!
        // Closing by back or an outside tap calls neither listener, so the host then receives no
        // result at all, which is different from receiving false.
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_MESSAGE))
            .setPositiveButton(args.getString(ARG_POSITIVE)) { _, _ ->
                setFragmentResult(requestKey, Bundle().apply { putBoolean(KEY_POSITIVE, true) })
            }
            .setNegativeButton(args.getString(ARG_NEGATIVE)) { _, _ ->
                setFragmentResult(requestKey, Bundle().apply { putBoolean(KEY_POSITIVE, false) })
            }
            .create()
    }

    class Builder(requestKey: String) {
        private val args = Bundle().apply { putString(ARG_KEY, requestKey) }

        fun title(title: String) = apply { args.putString(ARG_TITLE, title) }

        fun message(message: String) = apply { args.putString(ARG_MESSAGE, message) }

        fun positive(text: String) = apply { args.putString(ARG_POSITIVE, text) }

        fun negative(text: String) = apply { args.putString(ARG_NEGATIVE, text) }

        fun build() = ConfirmDialog().apply { arguments = args }
    }

    companion object {
        const val KEY_POSITIVE = "bundle_key_positive"
        private const val ARG_KEY = "arg_request_key"
        private const val ARG_TITLE = "arg_title"
        private const val ARG_MESSAGE = "arg_message"
        private const val ARG_POSITIVE = "arg_positive"
        private const val ARG_NEGATIVE = "arg_negative"
    }
}

/** A picture with a title, a message and two buttons, in the given colour, that only close it. */
class ImageDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // The dialog is cancelable by default; [Builder.dismissable] false keeps it open until a
        // button is pressed.
        isCancelable = args.getBoolean(ARG_DISMISSABLE, true)
        val image = ImageView(requireContext()).apply {
            setImageResource(args.getInt(ARG_IMAGE))
            // Lets the view's bounds follow the picture's aspect ratio.
            adjustViewBounds = true
        }
        val dialog = AlertDialog.Builder(requireContext())
            .setView(image)
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_MESSAGE))
            .setPositiveButton(args.getString(ARG_POSITIVE), null)
            .setNegativeButton(args.getString(ARG_NEGATIVE), null)
            .create()
        // Without a colour, the buttons keep the theme's colour.
        if (args.containsKey(ARG_COLOR)) {
            // The buttons exist only once the dialog is shown, so their colour is set in the show
            // listener rather than right after create.
            dialog.setOnShowListener {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(args.getInt(ARG_COLOR))
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(args.getInt(ARG_COLOR))
            }
        }
        return dialog
    }

    /**
     * The picture is the one required value; any other argument left unset leaves that part of the
     * dialog out.
     */
    class Builder(@DrawableRes image: Int) {
        private val args = Bundle().apply { putInt(ARG_IMAGE, image) }

        fun title(title: String) = apply { args.putString(ARG_TITLE, title) }

        fun message(message: String) = apply { args.putString(ARG_MESSAGE, message) }

        fun positive(text: String) = apply { args.putString(ARG_POSITIVE, text) }

        fun negative(text: String) = apply { args.putString(ARG_NEGATIVE, text) }

        /** Whether a tap outside or the back key closes the dialog. */
        fun dismissable(dismissable: Boolean) = apply { args.putBoolean(ARG_DISMISSABLE, dismissable) }

        /**
         * A colour of 0 still counts as set, since the presence of the key decides, not its value.
         */
        fun color(@ColorInt color: Int) = apply { args.putInt(ARG_COLOR, color) }

        fun build() = ImageDialog().apply { arguments = args }
    }

    companion object {
        private const val ARG_IMAGE = "arg_image"
        private const val ARG_TITLE = "arg_title"
        private const val ARG_MESSAGE = "arg_message"
        private const val ARG_POSITIVE = "arg_positive"
        private const val ARG_NEGATIVE = "arg_negative"
        private const val ARG_DISMISSABLE = "arg_dismissable"
        private const val ARG_COLOR = "arg_color"
    }
}
