/*
 * Holds the loader view's styleable array and the indexes of its type, loop and src attributes. It
 * also holds the raw ids of the loader's default animation and three numbered styles.
 */
package resources

import com.quatador.mobile.client.android.abu.bus.R as AppR

/** FujiLoader's styleable and its attributes, pointing at the app's R. */
object ReportManager {
    /**
     * The ATTR_ values are indexes into this array in a TypedArray from obtainStyledAttributes;
     * against another array they mean nothing.
     */
    @JvmField
    val STYLEABLE: IntArray = AppR.styleable.FujiLoader
    const val ATTR_TYPE = AppR.styleable.FujiLoader_fujiType
    const val ATTR_LOOP = AppR.styleable.FujiLoader_fujiLoop
    const val ATTR_SRC = AppR.styleable.FujiLoader_fujiSrc
}

/** FujiLoader's four GIFs (plain placeholders: a square in two shades, one colour per style). */
object NavGraph {
    const val LOADER_DEFAULT = AppR.raw.fuji_loader_default
    const val LOADER_STYLE_3 = AppR.raw.fuji_loader_style_3
    const val LOADER_STYLE_4 = AppR.raw.fuji_loader_style_4
    const val LOADER_STYLE_5 = AppR.raw.fuji_loader_style_5
}
