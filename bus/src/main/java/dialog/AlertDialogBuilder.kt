package dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** The app's alert dialogs, in its dialog style. */
class AlertDialogBuilder(context: Context) : AlertDialog.Builder(context)
