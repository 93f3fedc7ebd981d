package config

/** How a screen's content sits: above the navigation bar, with [bottomPaddingDp] more below it. */
data class LayoutConfig(val bottomPaddingDp: Int = 0)
