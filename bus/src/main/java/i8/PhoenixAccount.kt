/*
 * Room converters that store both enums by constant name.
 */
package i8

import androidx.room.TypeConverter
import j8.BikeViewModel

/** The follow database's enum columns, stored by name. */
class PhoenixAccount {
    @TypeConverter
    fun typeToName(type: BikeViewModel): String = type.name

    @TypeConverter
    fun nameToType(name: String): BikeViewModel = BikeViewModel.valueOf(name)

    @TypeConverter
    fun stateToName(state: FollowState): String = state.name

    @TypeConverter
    fun nameToState(name: String): FollowState = FollowState.valueOf(name)
}
