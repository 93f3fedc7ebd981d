package common

import java.util.Locale

/** Switches that depend on where and how the app runs. */
object Features {
    @JvmStatic
    fun isChineseLocale(): Boolean = Locale.getDefault().language == Locale.CHINESE.language
}
