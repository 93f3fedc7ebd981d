package screens

/** The screens that have a Compose version beside an older one. */
enum class ComposeScreen {
    RouteSearch
}
