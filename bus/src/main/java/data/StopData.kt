package data

/** A place of the stop map: the bus database's stops of one name in view, at their mean position; [id] is the name. */
data class StopData(val id: String, val name: String, val latitude: Double, val longitude: Double)
