/*
 * Holds the app's only server environment; get returns that same value.
 */
package config

import network.TransitApi

/** The environment the app's servers answer for. */
enum class Environment {
    Default;

    fun get(): Environment = this

    /** The language the servers answer in. */
    fun lang(): String = TransitApi.lang()
}
