/*
 * Lists the screens that open in their legacy form; the set is always empty.
 */
package config

import screens.ComposeScreen

/**
 * Stand-in for the remote configuration service: it names no screen as legacy, so each screen
 * opens in its Compose version.
 */
object RemoteConfig {
    fun getLegacyScreens(): Set<ComposeScreen> = emptySet()
}
