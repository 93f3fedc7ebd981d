/*
 * Records custom breadcrumbs, each made of a message and a timestamp, in a size-limited store. It
 * exposes the stored list, and clearing of that list, through the data-capture interface. Empty
 * messages are rejected with a warning. Errors from the store are logged as errors and not thrown
 * to the caller.
 */
package io.embrace.android.embracesdk.capture.crumbs

import android.text.TextUtils
import io.embrace.android.embracesdk.arch.DataCaptureService
import io.embrace.android.embracesdk.config.ConfigService
import io.embrace.android.embracesdk.logging.InternalEmbraceLogger
import io.embrace.android.embracesdk.logging.InternalStaticEmbraceLogger
import io.embrace.android.embracesdk.payload.CustomBreadcrumb

internal class LegacyCustomBreadcrumbDataSource(
    private val configService: ConfigService,
    private val store: BreadcrumbDataStore<CustomBreadcrumb> = BreadcrumbDataStore {
        /**
         * The limit is passed as a lambda that reads the breadcrumb config, not as a fixed number.
         */
        configService.breadcrumbBehavior.getCustomBreadcrumbLimit()
    },
    private val logger: InternalEmbraceLogger = InternalStaticEmbraceLogger.logger
) : DataCaptureService<List<CustomBreadcrumb>> {
    // Both interface methods delegate directly to the store.
    override fun cleanCollections() = store.cleanCollections()

    override fun getCapturedData(): List<CustomBreadcrumb> = store.getCapturedData()

    fun logCustom(message: String, timestamp: Long) {
        // This is true only for null or zero-length text, so a message made only of spaces is
        // still stored.
        if (TextUtils.isEmpty(message)) {
            logger.log(
                "Breadcrumb message must not be blank",
                InternalStaticEmbraceLogger.Severity.WARNING,
                null,
                false
            )
            return
        }
        // Any exception from the store is caught here, so logCustom never throws.
        try {
            store.tryAddBreadcrumb(CustomBreadcrumb(message, timestamp))
        } catch (ex: Exception) {
            logger.log(
                "Failed to log custom breadcrumb with message $message",
                InternalStaticEmbraceLogger.Severity.ERROR,
                ex,
                false
            )
        }
    }
}
