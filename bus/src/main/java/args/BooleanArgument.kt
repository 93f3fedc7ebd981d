/*
 * A property delegate over a Bundle: reading returns the stored boolean or the default, and
 * writing stores the value under the key. thisRef is the Bundle that holds the value.
 */
package args

import android.os.Bundle
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A flag kept in a bundle (a fragment's arguments) under [key]; [default] while it is unset. */
class BooleanArgument(private val key: String, private val default: Boolean) : ReadWriteProperty<Bundle, Boolean> {
    override fun getValue(thisRef: Bundle, property: KProperty<*>): Boolean = thisRef.getBoolean(key, default)

    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: Boolean) = thisRef.putBoolean(key, value)
}
