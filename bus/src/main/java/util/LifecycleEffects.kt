/*
 * Bridges a screen's lifecycle into Compose: an observer is registered on the current lifecycle
 * owner when the composable enters, and removed when it leaves.
 */
package util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner

/** Compose effects on the screen's lifecycle. */
object LifecycleEffects {
    /** Hands each lifecycle event of the screen to [observer] while the composable is shown. */
    @Composable
    fun OnLifecycleEvent(observer: (LifecycleOwner, Lifecycle.Event) -> Unit) {
        val owner = LocalLifecycleOwner.current
        // Keyed on owner and observer, so passing a new owner or a different observer instance
        // removes the old registration and adds a fresh one.
        DisposableEffect(owner, observer) {
            val eventObserver = LifecycleEventObserver(observer)
            owner.lifecycle.addObserver(eventObserver)
            onDispose { owner.lifecycle.removeObserver(eventObserver) }
        }
    }
}
