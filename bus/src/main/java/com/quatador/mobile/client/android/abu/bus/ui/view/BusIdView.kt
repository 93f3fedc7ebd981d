/*
 * Adds one inflated row per BusIdItem and draws behind them a BusIdShape background whose corner
 * radii, fill colour, shape type and shadow come from XML attributes. The shape is rebuilt from
 * the view's size minus padding whenever the size changes or layout runs. Layout first recomputes
 * the bottom-right radius from the height. Each rebuild also installs a RoundedOutlineProvider
 * capturing the same size. setItems clears the background, and the next size change or layout,
 * which the added rows request, draws the shape again.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import theme.ThemeColors
import styleable.BusIdAttrs
import shape.BusIdShape
import res.ColorIds
import res.DimenIds
import res.LayoutIds
import res.ResourceIds
import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

class BusIdView : LinearLayout {

    /**
     * drawableRes is a start icon on the text; when it is null the row is aligned to the end. The
     * extra icon shows only when extraDrawableRes is set.
     */
    data class BusIdItem(val busId: String,
              val drawableRes: Int?,
              val contentDescription: String,
              @DrawableRes val extraDrawableRes: Int? = null,
              val extraContentDescription: String = "")

    companion object {
        /**
         * Top-left corner radius of the view, read by [RoundedOutlineProvider].
         */
        fun getCornerRadiusTopLeft(view: BusIdView): Float {
            return view.cornerRadiusTopLeft
        }

    }

    /**
     * These keep their zero, null or false defaults when the one-argument constructor is used,
     * because readAttributes then reads nothing.
     */
    private var cornerRadiusTopLeft = 0f
    private var cornerRadiusTopRight = 0f
    private var cornerRadiusBottomLeft = 0f
    private var cornerRadiusBottomRight = 0f
    private var shapeType: BusIdShape.ShapeType? = null
    private var fillColor = 0
    private var useShadow = false
    private var shapeBackground: BusIdShape? = null
    /**
     * Last bounds handed to the shape; null until a build succeeds.
     */
    var rectF: RectF? = null

    constructor(context: Context) : super(context) {
        readAttributes(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(attrs)
    }

    /**
     * Unset radii fall back to the Builder's defaults, and the fill colour to the theme accent.
     */
    private fun readAttributes(attrs: AttributeSet?) {
        if (attrs != null) {
            val busIdView = context.obtainStyledAttributes(attrs, BusIdAttrs.BusIdView)
            cornerRadiusTopLeft = busIdView.getDimension(BusIdAttrs.cornerRadiusTopLeft,
                BusIdShape.Builder.DEFAULT_CORNER_RADIUS_TOP_LEFT)
            cornerRadiusBottomLeft = busIdView.getDimension(BusIdAttrs.cornerRadiusBottomLeft,
                BusIdShape.Builder.DEFAULT_CORNER_RADIUS_BOTTOM_LEFT)
            cornerRadiusTopRight = busIdView.getDimension(BusIdAttrs.cornerRadiusTopRight,
                BusIdShape.Builder.DEFAULT_CORNER_RADIUS_TOP_RIGHT)
            cornerRadiusBottomRight = busIdView.getDimension(BusIdAttrs.cornerRadiusBottomRight,
                BusIdShape.Builder.DEFAULT_CORNER_RADIUS_BOTTOM_RIGHT)
            fillColor = busIdView.getColor( BusIdAttrs.fillColor, ThemeColors(context).accentColor())
            shapeType = BusIdShape.ShapeType.fromValue(busIdView.getInt(BusIdAttrs.shapeType, 0))
            useShadow = busIdView.getBoolean(BusIdAttrs.useShadow, false)
            busIdView.recycle()
        }
    }

    private fun updateBottomInset() {
        val bottomInset = resources.getDimension(DimenIds.busIdBottomInset)
        val arrowHeight = resources.getDimension(DimenIds.busIdArrowHeight)
        // Replaces any XML bottom-right radius on every layout; for example height 60, inset 8 and
        // arrow height 12 give 60 - 8 - 6 = 46.
        cornerRadiusBottomRight = height - bottomInset - arrowHeight / 2
    }

    private fun updateBackground(w: Int, h: Int) {
        // Bounds are the size inside the padding; width 200 with 10 padding on each side gives
        // left 10 and right 190.
        buildShape(paddingLeft, w - getPaddingRight(), paddingTop, h - getPaddingBottom())
        setBackground(shapeBackground)
        outlineProvider = RoundedOutlineProvider(w, this, h)
    }

    private fun buildShape(left: Int, right: Int, top: Int, bottom: Int) {
        // A size smaller than the padding keeps the previous shape, which is null before the first
        // build.
        if (right < left || bottom < top) {
            return
        }

        val bounds = RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        this.rectF = bounds
        shapeBackground = BusIdShape.Builder()
            .rect(bounds)
            .shapeType(shapeType)
            .fillType(BusIdShape.FillType.COLOR)
            .topRight(cornerRadiusTopRight)
            .bottomLeft(cornerRadiusBottomLeft)
            .topLeft(cornerRadiusTopLeft)
            .bottomRight(cornerRadiusBottomRight)
            .fillColor(fillColor)
            .shadow(useShadow)
            .build()
    }

    /**
     * Rows get 8dp on the left and 18dp on the right. The first row gets 8dp on top and the last
     * 8dp at the bottom. A single row gets 8dp on both. Neighbouring rows each give half of 4dp,
     * so they sit 4dp apart.
     */
    fun setItems(items: List<BusIdItem>) {
        removeAllViews()
        val displayMetrics = context.resources.displayMetrics
        val marginHorizontal =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, displayMetrics).toInt()
        val marginVertical =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, displayMetrics).toInt()
        val padding =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, displayMetrics).toInt()

        items.forEachIndexed { index, (busId, drawableRes, contentDescription, extraDrawable, extraDrawableLabel) ->
            val params = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
            params.leftMargin = marginHorizontal
            params.rightMargin = padding
            if (index == 0) {
                params.topMargin = marginHorizontal
                if (items.size == 1) {
                    params.bottomMargin = marginHorizontal
                } else {
                    params.bottomMargin = marginVertical / 2
                }
            } else if (index == items.size - 1) {
                params.topMargin = marginVertical / 2
                params.bottomMargin = marginHorizontal
            } else {
                params.topMargin = marginVertical / 2
                params.bottomMargin = marginVertical / 2
            }
            val rootView = LayoutInflater.from(context).inflate(LayoutIds.busIdItem, this, false) as ViewGroup
            val extraImageView = rootView.findViewById<ImageView>(ResourceIds.extraIcon)
            // Reset first so the extra icon shows only for items that provide one.
            extraImageView.visibility = View.GONE
            if (extraDrawable != null) {
                extraImageView.setImageResource(extraDrawable)
                extraImageView.visibility = View.VISIBLE
                extraImageView.contentDescription = extraDrawableLabel
            }
            val title = rootView.findViewById<TextView>(ResourceIds.busIdText)
            title.setTextColor(ContextCompat.getColor(context, ColorIds.busIdText))
            rootView.layoutParams = params
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            title.text = busId
            title.contentDescription = contentDescription
            drawableRes?.let {
                title.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0)
            } ?: run {
                // params is the object already assigned to the row, so setting gravity here still
                // applies when the row is added.
                params.gravity = Gravity.END
            }
            addView(rootView)
        }
        // Removes the shape until the next layout or size change rebuilds it.
        super.setBackground(null)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateBottomInset()
        updateBackground(width, height)
    }

    // measure with unspecified specs so the view wraps its content
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(0, 0)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // skip empty sizes
        if (w > 0 && h > 0) {
            // In a layout pass this runs before onLayout, so it builds with the old bottom-right
            // radius and onLayout then rebuilds with the new one.
            updateBackground(w, h)
        }
    }
}
