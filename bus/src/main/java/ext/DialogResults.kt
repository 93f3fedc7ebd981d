/*
 * Listens for fragment results from two-button dialogs and reads which button was pressed from the
 * bundle's ConfirmDialog.KEY_POSITIVE flag.
 */
package ext

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import dialogs.ConfirmDialog

/**
 * A dialog with two buttons puts which one was pressed in its fragment result under
 * [ConfirmDialog.KEY_POSITIVE]: true for the positive button, false for the negative one. A result
 * without it counts as positive.
 */
private const val DIALOG_RESULT_POSITIVE = ConfirmDialog.KEY_POSITIVE

/** Calls [onPositive] with each positive result set under [requestKey] while [owner] is started. */
fun FragmentManager.listenDialogResult(requestKey: String, owner: LifecycleOwner, onPositive: (Bundle) -> Unit) {
    // Negative results are dropped here, and the whole bundle is passed on so callers can read any
    // other values the dialog put in it.
    setFragmentResultListener(requestKey, owner) { _, bundle ->
        if (bundle.getBoolean(DIALOG_RESULT_POSITIVE, true)) onPositive(bundle)
    }
}

/** Calls [onPositive] or [onNegative] for each result set under [requestKey] while [owner] is started. */
fun FragmentManager.listenDialogResults(requestKey: String, owner: LifecycleOwner, onPositive: () -> Unit, onNegative: () -> Unit) {
    // A bundle without the key defaults to true and goes to onPositive. setFragmentResultListener
    // replaces any earlier listener registered for the same key.
    setFragmentResultListener(requestKey, owner) { _, bundle ->
        if (bundle.getBoolean(DIALOG_RESULT_POSITIVE, true)) onPositive() else onNegative()
    }
}
