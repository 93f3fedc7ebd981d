package config

/** A screen's request for the location permissions, made under [requestCode]. */
data class PermissionRequest(val requestCode: Int = 1001)
