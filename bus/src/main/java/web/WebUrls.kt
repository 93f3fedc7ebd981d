/*
 * Builds route pages on the site: routeUrl(42) gives the base followed by /route/42.
 */
package web

/** Pages of the bus web site. The base is the setting bus.web.base, else the site itself. */
object WebUrls {
    /**
     * The property is read again on every access.
     */
    val base: String get() = System.getProperty("bus.web.base") ?: "https://bus.example"

    @JvmStatic
    fun routeUrl(routeId: Int): String = "$base/route/$routeId"
}
