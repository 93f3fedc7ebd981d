package page

/** Settings that a screen gives its base screen; a screen without any gives none. */
interface PageConfig
