package geo

/** The device's position could not be had, though the app may read it. */
class LocationUnavailableException : Exception("The device's position is unavailable")
