/*
 * Ties each ad-holding screen to its placement string.
 */
package ads

/** The screens that hold ads. */
object AdScreen {
    enum class Type(val placement: String) {
        RouteInfo("route_info")
    }
}
