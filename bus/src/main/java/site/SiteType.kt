package site

/** The screen that an analytics event or a favourite comes from. */
enum class SiteType { RouteSearch }
