/*
 * Records tap breadcrumbs, each holding the point, the element, the time and the tap type, in a
 * store bounded by the configured tap limit. It exposes the stored list, and clearing of that
 * list, through the data-capture interface. Config decides whether real coordinates are kept. Any
 * exception is logged as an error and not thrown.
 */
package io.embrace.android.embracesdk.capture.crumbs

import android.util.Pair
import io.embrace.android.embracesdk.arch.DataCaptureService
import io.embrace.android.embracesdk.config.ConfigService
import io.embrace.android.embracesdk.logging.InternalEmbraceLogger
import io.embrace.android.embracesdk.logging.InternalStaticEmbraceLogger
import io.embrace.android.embracesdk.payload.TapBreadcrumb

internal class TapBreadcrumbDataSource(
    private val configService: ConfigService,
    private val store: BreadcrumbDataStore<TapBreadcrumb> = BreadcrumbDataStore { configService.breadcrumbBehavior.getTapBreadcrumbLimit() },
    private val logger: InternalEmbraceLogger = InternalStaticEmbraceLogger.logger
) : DataCaptureService<List<TapBreadcrumb>> {
    override fun cleanCollections() = store.cleanCollections()

    override fun getCapturedData(): List<TapBreadcrumb> = store.getCapturedData()

    fun logTap(
        point: Pair<Float, Float>,
        element: String,
        tapBreadcrumbTimeMs: Long,
        type: TapBreadcrumb.TapBreadcrumbType
    ) {
        // The try also covers the config lookup, so a failure there is logged instead of thrown.
        try {
            // With coordinate capture disabled, a tap at (120.5, 300) is stored as (0, 0); the
            // element, time and type are kept unchanged.
            val tapCoordToSet =
                if (configService.breadcrumbBehavior.isTapCoordinateCaptureEnabled()) point else Pair(
                    0f,
                    0f
                )
            store.tryAddBreadcrumb(TapBreadcrumb(tapCoordToSet, element, tapBreadcrumbTimeMs, type))
        } catch (ex: Exception) {
            logger.log(
                "Failed to log tap breadcrumb for element $element",
                InternalStaticEmbraceLogger.Severity.ERROR,
                ex,
                false
            )
        }
    }
}
