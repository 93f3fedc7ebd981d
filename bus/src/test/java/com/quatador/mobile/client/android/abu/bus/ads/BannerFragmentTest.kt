/*
 * Adds a BannerFragment with padding enabled and a red background to a bare FragmentActivity. It
 * checks that the banner view in the slot gets 8 dp padding and that colour and stays GONE, and
 * that refreshing it adds no child view.
 */
package com.quatador.mobile.client.android.abu.bus.ads

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.quatador.mobile.client.android.abu.bus.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerFragmentTest {

    @Test
    fun theBannerSlotTakesItsStyleAndStaysEmptyWithNoAd() {
        Robolectric.buildActivity(FragmentActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val fragment = BannerFragment.newInstance(paddingEnabled = true, backgroundColor = Color.RED)
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

            val slot = fragment.requireView().findViewById<FrameLayout>(R.id.fl_fragment_banner)
            val banner = slot.getChildAt(0) as BikeViewModel
            // This is 8 dp in pixels for the test display, truncated toward zero; at density 1.5,
            // for example, it gives 12.
            val padding = (8 * activity.resources.displayMetrics.density).toInt()
            assertEquals(padding, banner.paddingTop)
            assertEquals(Color.RED, (banner.background as ColorDrawable).color)
            assertEquals(View.GONE, banner.visibility)
            // A refresh must leave the banner with no children.
            fragment.refreshIfEnabled()
            assertEquals(0, banner.childCount)
        }
    }
}
