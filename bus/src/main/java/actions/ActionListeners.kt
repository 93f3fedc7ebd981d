/*
 * Declares a single-method callback that receives the name of the action taken.
 */
package actions

/** Listeners of the actions taken on a favourite stop. */
object ActionListeners {
    interface ActionListener {
        /** [actionItem] names the action, for the screen's analytics. */
        fun onAction(actionItem: String)
    }
}
