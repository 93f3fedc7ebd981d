/*
 * Holds the kinds of page the podcast screen can show.
 */
package core

object PCTUi {
    /** The pages of the podcast screen (PCTActivity). */
    enum class PageType {
        AUDIO,
        PODCAST,
        SEARCH,
        DISCOVER
    }
}
