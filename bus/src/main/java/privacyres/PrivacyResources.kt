/*
 * Maps the privacy link screen's layout, string and view names onto the app's generated resource
 * ids, so that screen's code refers to them only through these constants.
 */
package privacyres

import com.quatador.mobile.client.android.abu.bus.R

/** The privacy link screen's layouts, strings and views, pointing at the app's R. */
object Layouts {
    const val privacy_link = R.layout.privacy_link
    const val dialog = R.layout.privacy_dialog
}

object Strings {
    const val errorMessage = R.string.privacy_link_error
}

object ViewIds {
    const val progressBar = R.id.privacy_progress
    const val titleView = R.id.privacy_dialog_title
    const val messageText = R.id.privacy_dialog_message
    const val okButton = R.id.privacy_dialog_ok
}
