package util

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.quatador.mobile.client.android.abu.bus.R

/** Dialogs that several screens show. */
object DialogHelper {
    /** Tells that the map could not be made. */
    fun showMapError(activity: AppCompatActivity) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.map_error)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
