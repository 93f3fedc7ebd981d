/*
 * Shows a stop name beside a row of transfer icons, and lets the name shrink when both do not fit
 * on one line. The child views come from the layout inflated in onFinishInflate, which must run
 * before any setter. The fitting check in updateLayoutWeights needs the view's width, so it does
 * nothing until the one-time global layout callback records that width, runs the check and asks
 * for one more layout pass. After that, setStopName and bindStop rerun the check whenever the text
 * or the icons change.
 */
package com.quatador.mobile.client.android.abu.bus.ui.stop

import model.BusStopInfo

import helper.TransferInfoProvider

import util.ImageLoader
import util.DensityUtil

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView

import res.LayoutIds
import res.ResourceIds

class BusStopNameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Both lateinit views are found in onFinishInflate, so touching them before inflation throws
     * UninitializedPropertyAccessException.
     */
    lateinit var stopNameTextView: TextView
    lateinit var transferInfoLayout: LinearLayout
    /**
     * Stays zero until the first global layout, and updateLayoutWeights returns early while it is
     * zero so it never decides against an unknown width.
     */
    private var layoutWidth = 0
    /**
     * Set once a check has run with a known width; when it is already set, onGlobalLayout skips
     * both its own update and the extra layout request.
     */
    private var layoutApplied = false
    /**
     * Side of each square transfer icon (14dp in pixels); the fitting check also adds this amount
     * once per child icon.
     */
    private var transferIconSpacing = 0

    // Lets the stop name shrink when the name and the transfer icons don't fit in one line.
    private fun updateLayoutWeights() {
        if (layoutWidth == 0) {
            return
        }
        layoutApplied = true
        val transferLogoSize = DensityUtil.dpToPx(8, context)

        // The name's estimated width is the drawn text plus one icon size per child icon; for
        // example, text of 200 px with two 28 px icons gives 256 px.
        val stopNameWidth = stopNameTextView.paint.measureText(stopNameTextView.text?.toString().orEmpty()) + transferInfoLayout.childCount * transferIconSpacing
        // Adds three 8dp units of slack before comparing against the recorded width.
        val totalWidth = stopNameWidth + transferLogoSize * 3f
        // When the row is too wide, the name gets width 0 and weight 1 so it fills only the space
        // the icons leave; otherwise it keeps its natural width with weight 0.
        if (totalWidth > layoutWidth) {
            (stopNameTextView.layoutParams as? LayoutParams)?.run {
                width = 0
                weight = 1f
            }
            (transferInfoLayout.layoutParams as? LayoutParams)?.run {
                width = LayoutParams.WRAP_CONTENT
            }
        } else {
            (stopNameTextView.layoutParams as? LayoutParams)?.run {
                width = LayoutParams.WRAP_CONTENT
                weight = 0f
            }
            (transferInfoLayout.layoutParams as? LayoutParams)?.run {
                width = LayoutParams.WRAP_CONTENT
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        LayoutInflater.from(context).inflate(LayoutIds.item_bus_stop_layout, this)
        stopNameTextView = findViewById(ResourceIds.bus_stop_name)
        transferInfoLayout = findViewById(ResourceIds.transfer_info)
        orientation = HORIZONTAL
        // The listener removes itself on its first call, so the width is captured only once.
        viewTreeObserver.addOnGlobalLayoutListener(this)
        transferIconSpacing = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 14f, context.resources.displayMetrics).toInt()
    }

    override fun onGlobalLayout() {
        // Removed before anything else, so later width changes never rerun this callback.
        viewTreeObserver.removeOnGlobalLayoutListener(this)
        layoutWidth = width
        if (!layoutApplied) {
            updateLayoutWeights()
            // The layout pass is over, so the changed layout params need one more.
            requestLayout()
        }
    }

    fun setStopName(stopName: String) {
        stopNameTextView.text = stopName
        updateLayoutWeights()
    }

    fun setTextBold(bold: Boolean) {
        if (bold) {
            stopNameTextView.setTypeface(null, Typeface.BOLD)
        } else {
            stopNameTextView.setTypeface(null, Typeface.NORMAL)
        }
    }

    fun setTextColor(@ColorInt color: Int) {
        stopNameTextView.setTextColor(color)
    }

    fun bindStop(stopInfo: BusStopInfo) {
        // When the key is null or empty, all icons are cleared, and a null result from
        // parseTransferBuses clears them too through the elvis branch below.
        val stopKey = stopInfo.transferInfo()
        if (TextUtils.isEmpty(stopKey)) {
            transferInfoLayout.removeAllViews()
        } else if (context != null && !TextUtils.isEmpty(stopKey)) {
            val stopKey = stopKey!!
            TransferInfoProvider.parseTransferBuses(stopKey, context)?.let { transferBuses ->
                val metrics = context.resources.displayMetrics
                // One params object, square at transferIconSpacing with a 3dp end margin, is
                // shared by every icon in the row.
                val params = LayoutParams(transferIconSpacing, transferIconSpacing)
                params.marginEnd = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 3f, metrics).toInt()
                transferInfoLayout.visibility = View.VISIBLE
                val verticalMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, metrics)
                (transferInfoLayout.layoutParams as? LayoutParams)?.run {
                    // Clears only the bottom margin of the icon row and keeps its other margins.
                    setMargins(leftMargin, topMargin, rightMargin, 0)
                }
                val childSize = transferInfoLayout.childCount
                val listSize = transferBuses.size
                // Existing icon views are reused: extra ones are removed from the end and missing
                // ones are appended. For example, 5 children and 3 buses removes the last 2.
                if (childSize > listSize) {
                    for (i in 1..(childSize - listSize)) {
                        transferInfoLayout.removeViewAt(transferInfoLayout.childCount - 1)
                    }
                } else if (listSize > childSize) {
                    for (i in 1..(listSize - childSize)) {
                        val transferIconView = AppCompatImageView(context).apply {
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            layoutParams = params
                        }
                        transferInfoLayout.addView(transferIconView)
                    }
                }
                transferBuses.forEachIndexed { index, transferBus ->
                    (transferInfoLayout.getChildAt(index) as ImageView).let {
                        // Each icon stores its transfer bus and the stop under these tag ids, and
                        // then its image is loaded from the bus icon URL.
                        it.setTag(ResourceIds.tag_transfer_info, transferBus)
                        it.setTag(ResourceIds.tag_stop_info, stopInfo)
                        it.scaleType = ImageView.ScaleType.CENTER_CROP
                        it.layoutParams = params
                        ImageLoader.loadImage(it, transferBus.iconUrl())
                    }
                }
            } ?: transferInfoLayout.removeAllViews()
        }
        // Runs again after the icons change, because the icon count enters the width estimate; it
        // has no effect before the first layout.
        updateLayoutWeights()
    }
}
