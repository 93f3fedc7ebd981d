/*
 * Describes how a picture is shown and implements the bitmap changes it can apply. ImageOptions
 * pairs a placeholder drawable id with a list of ImageTransformation steps; the
 * single-transformation argument only seeds the default list, so an explicit list wins. Each step
 * takes a bitmap and the view size and draws into a new ARGB_8888 bitmap through draw, never onto
 * its input.
 */
package common

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import androidx.annotation.DrawableRes
import kotlin.math.max
import kotlin.math.min

/** How a picture is shown: the [placeholder] until it loads, and the [transformations] applied in turn. */
class ImageOptions(
    @DrawableRes val placeholder: Int = 0,
    transformation: ImageTransformation? = null,
    val transformations: List<ImageTransformation> = listOfNotNull(transformation),
)

/** A change to a picture shown in a view [width] by [height] pixels. */
sealed class ImageTransformation {
    abstract fun transform(bitmap: Bitmap, width: Int, height: Int): Bitmap

    /** Scaled to fill the view, the overflow cut off evenly on both sides. */
    object CenterCrop : ImageTransformation() {
        override fun transform(bitmap: Bitmap, width: Int, height: Int): Bitmap {
            // A zero or negative view size, as before layout, returns the bitmap unchanged, since
            // createBitmap rejects zero sizes.
            if (width <= 0 || height <= 0) return bitmap
            // The larger ratio makes the picture cover both axes: a 200x100 bitmap in a 100x100
            // view gets max(0.5, 1.0) = 1.0.
            val scale = max(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
            val matrix = Matrix().apply {
                setScale(scale, scale)
                // Centres the scaled picture: in that example x moves by (100 - 200) / 2 = -50, so
                // the middle 100 columns show.
                postTranslate((width - bitmap.width * scale) / 2, (height - bitmap.height * scale) / 2)
            }
            return draw(width, height) { it.drawBitmap(bitmap, matrix, Paint(Paint.FILTER_BITMAP_FLAG)) }
        }
    }

    /** The middle square, cut to a circle. */
    object CircleCrop : ImageTransformation() {
        override fun transform(bitmap: Bitmap, width: Int, height: Int): Bitmap {
            // The view size is ignored; a 300x200 bitmap gives size 200 and a square cut from x
            // 50, y 0.
            val size = min(bitmap.width, bitmap.height)
            val square = Bitmap.createBitmap(bitmap, (bitmap.width - size) / 2, (bitmap.height - size) / 2, size, size)
            return draw(size, size) { it.drawCircle(size / 2f, size / 2f, size / 2f, shaderPaint(square)) }
        }
    }

    /** The lower [ratio] of the picture fades into [color] (ARGB). */
    class GradientOverlay(val ratio: Float, val color: Long) : ImageTransformation() {
        override fun transform(bitmap: Bitmap, width: Int, height: Int): Bitmap {
            val h = bitmap.height.toFloat()
            // The ratio is clamped to 0..1; a ratio of 0.25 at height 400 starts the fade at y
            // 300.
            val top = h * (1 - ratio.coerceIn(0f, 1f))
            val paint = Paint().apply {
                // toInt keeps the low 32 ARGB bits; masking out alpha gives the same colour fully
                // transparent at the top, so 0xFF000000 fades from clear to opaque black.
                shader = LinearGradient(0f, top, 0f, h, color.toInt() and 0x00FFFFFF, color.toInt(), Shader.TileMode.CLAMP)
            }
            return draw(bitmap.width, bitmap.height) {
                it.drawBitmap(bitmap, 0f, 0f, null)
                it.drawRect(0f, top, bitmap.width.toFloat(), h, paint)
            }
        }
    }

    /** The corners rounded by [radius] pixels. */
    class RoundedCorners(val radius: Int) : ImageTransformation() {
        override fun transform(bitmap: Bitmap, width: Int, height: Int): Bitmap =
            draw(bitmap.width, bitmap.height) {
                val bounds = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
                it.drawRoundRect(bounds, radius.toFloat(), radius.toFloat(), shaderPaint(bitmap))
            }
    }

    protected fun shaderPaint(bitmap: Bitmap) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }

    protected fun draw(width: Int, height: Int, block: (Canvas) -> Unit): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { block(Canvas(it)) }
}
