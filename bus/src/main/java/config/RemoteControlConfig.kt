/*
 * Holds the package names that are allowed to browse the podcast service.
 */
package config

object RemoteControlConfig {
    /** Other packages whose media browsers may browse the podcast service (the system UI's media controls). */
    val VALID_PACKAGES = listOf("com.android.systemui")
}
