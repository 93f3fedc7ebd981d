/*
 * Small screen helpers: carrying an error through a dialog's result Bundle, listening for fragment
 * results and showing snackbars. BundleErrors stores a Throwable as a Serializable under a
 * caller-chosen key and reads it back with a type check; FragmentResultHelper hands off to
 * util.listenFragmentResult; SnackbarHelper either delegates to util.showSnackbar or builds a
 * short snackbar on the activity's content view.
 */
package common

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.quatador.mobile.client.android.abu.bus.R
import util.listenFragmentResult
import util.showSnackbar

/** An error carried in a dialog's result bundle. */
object BundleErrors {
    /**
     * A null error writes nothing, so getError later finds no key and returns null; the same
     * bundle comes back for chaining.
     */
    fun put(bundle: Bundle, key: String, error: Throwable?): Bundle = bundle.apply { if (error != null) putSerializable(key, error) }

    fun getError(bundle: Bundle, key: String): Throwable? {
        @Suppress("DEPRECATION")
        return bundle.getSerializable(key) as? Throwable
    }

    /** An error that may pass by itself: a read that failed on the device, not a refusal. */
    fun isRetryable(error: Throwable): Boolean = error is java.io.IOException
}

object FragmentResultHelper {
    fun setResultListener(fragmentManager: FragmentManager, requestKey: String, owner: LifecycleOwner, onResult: (Bundle) -> Unit) =
        listenFragmentResult(fragmentManager, requestKey, owner, onResult)
}

/** Messages at the bottom of a screen. */
object SnackbarHelper {
    fun showMessageBar(activity: AppCompatActivity, message: String) = activity.showSnackbar(message, false)

    /** [message] over [backgroundColor] (red for an error), [insets] pixels above the bottom. */
    fun showSnackbar(activity: Activity, message: String, isError: Boolean, backgroundColor: Int, insets: Int) {
        val snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT)
        // An error always takes the error colour; backgroundColor applies only otherwise.
        snackbar.setBackgroundTint(if (isError) ContextCompat.getColor(activity, R.color.error) else backgroundColor)
        // A negative translation lifts the bar: insets of 48 move it 48 pixels up.
        snackbar.view.translationY = -insets.toFloat()
        snackbar.show()
    }
}
