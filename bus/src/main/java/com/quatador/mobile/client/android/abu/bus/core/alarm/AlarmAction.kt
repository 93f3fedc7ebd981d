/*
 * Maps intent action strings to entries by exact, case-sensitive name, so renaming an entry
 * changes the action that is matched.
 */
package com.quatador.mobile.client.android.abu.bus.core.alarm

/** The intent actions that [AlarmService] handles; each action string is the entry's name. */
enum class AlarmAction {
    Create, Update, Cancel, Speech, CancelRemind;

    companion object {
        /** Null for a missing or unknown action. */
        fun fromAction(action: String?): AlarmAction? = entries.firstOrNull { it.name == action }
    }
}
