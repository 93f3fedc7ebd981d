/*
 * Builds the loyalty pages' addresses by adding a fixed path to WebUrls.base each time one is
 * asked for.
 */
package config

import web.WebUrls

/** The loyalty programme's pages on the bus web site (setting bus.web.base). */
object UrlConfig {
    @JvmStatic
    fun getTreeCertUrl(): String = "${WebUrls.base}/loyalty/treecert"

    @JvmStatic
    fun getRewardCenterUrl(): String = "${WebUrls.base}/loyalty/rewards"
}
