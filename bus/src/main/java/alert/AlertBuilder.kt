package alert

import androidx.appcompat.app.AlertDialog

/** The app's plain alerts: the appcompat dialog builder. */
typealias AlertBuilder = AlertDialog.Builder
