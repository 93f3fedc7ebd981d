package busdata

/** A stop of a route: the bus data's own stop, read through getRouteKey(), getPathId() and getName(). */
typealias BusStopInfo = model.BusStopInfo
