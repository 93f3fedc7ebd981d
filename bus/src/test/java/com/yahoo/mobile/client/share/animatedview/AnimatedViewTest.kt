/*
 * Runs one raw GIF two ways under Robolectric. AnimatedView is given the GIF, a luminance tint and
 * a start call, then sized and drawn until it reports its frames. The Breadcrumbs decoder is then
 * driven directly, and its header values, per-frame pixels and tinted pixels are checked. Both
 * read the same resource, so the second test's numbers describe what the first one plays.
 */
package com.yahoo.mobile.client.share.animatedview

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnimatedViewTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Run as the view's example: a tinted GIF animation decodes its frames and plays them. */
    @Test
    fun playsAGifsFramesTinted() {
        val view = AnimatedView(app)
        view.setGif(R.raw.fuji_loader_default)
        view.setRenderLuminance(true)
        view.setForegroundColor(Color.RED)
        view.startAnimation()
        // Gives the view an exact 48 by 48 size, matching the bitmap behind the canvas, so every
        // draw happens at a nonzero size.
        view.measure(View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 48, 48)
        val canvas = Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888))
        // At most 100 rounds of draw, looper drain and a 20 ms sleep, about 2 s in all. Once
        // frames are shown, the check skips the remaining rounds instead of breaking out of the
        // loop.
        repeat(100) {
            if (view.displayState != AnimatedView.DISPLAY_STATE_FRAMES) {
                view.draw(canvas)
                // Runs the work posted to Robolectric's main looper, which holds it until the test
                // idles the looper.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        view.draw(canvas)
        println("animated view: load state ${view.loadState}, display state ${view.displayState}")
        assertEquals(AnimatedView.LOAD_STATE_DONE, view.loadState)
        assertEquals(AnimatedView.DISPLAY_STATE_FRAMES, view.displayState)
    }

    /** Frames are composed one over another and, in luminance mode, drawn in the tint with their brightness as opacity. */
    @Test
    fun decodesFramesInOrderAndByLuminance() {
        val decoder = Breadcrumbs()
        decoder.load(app.resources.openRawResource(R.raw.fuji_loader_default), -1)
        assertEquals(listOf(24, 24, 2, 150), listOf(decoder.width, decoder.height, decoder.frameCount, decoder.getFrameDelay(0)))
        decoder.decodeNextFrame()
        // In the first frame the corner (0,0) is white, while (3,3) and (12,12) share the same
        // blue.
        assertEquals(listOf(Color.WHITE, 0xff1e88e5.toInt(), 0xff1e88e5.toInt()),
            listOf(decoder.currentFrame.getPixel(0, 0), decoder.currentFrame.getPixel(3, 3), decoder.currentFrame.getPixel(12, 12)))
        decoder.decodeNextFrame()
        // The second frame turns (3,3) white and (12,12) a darker blue.
        assertEquals(listOf(Color.WHITE, 0xff0d47a1.toInt()), listOf(decoder.currentFrame.getPixel(3, 3), decoder.currentFrame.getPixel(12, 12)))

        val tinted = Breadcrumbs()
        tinted.setRenderMode(Breadcrumbs.Mode.LUMINANCE)
        tinted.setBackgroundColor(Color.RED)
        tinted.load(app.resources.openRawResource(R.raw.fuji_loader_default), -1)
        tinted.decodeNextFrame()
        // Brightness is weighted 299/587/114 per mille: 299·30 + 587·136 + 114·229 = 114908, and
        // 114908/1000 = 114, so the blue pixel becomes red at alpha 114. The white corner gives
        // (299+587+114)·255/1000 = 255, which is fully opaque red.
        val luminance = (299 * 0x1e + 587 * 0x88 + 114 * 0xe5) / 1000
        assertEquals(listOf(Color.RED, Color.argb(luminance, 255, 0, 0)), listOf(tinted.currentFrame.getPixel(0, 0), tinted.currentFrame.getPixel(12, 12)))

        val notAGif = Breadcrumbs()
        notAGif.load("not a gif".byteInputStream(), -1)
        // Bytes that are not a GIF leave width, height and frame count at 0, without an exception
        // reaching the test.
        assertEquals(listOf(0, 0, 0), listOf(notAGif.width, notAGif.height, notAGif.frameCount))
    }
}
