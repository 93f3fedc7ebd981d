/*
 * Gives the view a rounded-rectangle outline from the origin to the captured width minus
 * BusIdView's top-left radius and the captured height, rounded by the arrow-height dimension.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import res.DimenIds

class RoundedOutlineProvider(private val width: Int, private val busIdView: BusIdView,
                             private val height: Int) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, width - BusIdView.getCornerRadiusTopLeft(busIdView).toInt(),
                             height, busIdView.resources.getDimension(DimenIds.busIdArrowHeight))
    }
}
