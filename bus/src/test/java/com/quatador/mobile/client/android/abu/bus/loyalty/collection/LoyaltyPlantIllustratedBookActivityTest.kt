/*
 * Starts `LoyaltyPlantIllustratedBookActivity` through its `start` helper from a bare host, then
 * builds it from the intent the application recorded. Each recycler row holds a tree's name and
 * grown count, and the header texts sum the counts and the kinds that have grown. Tapping a row
 * opens a dialog whose message marks a newly grown tree as new the first time only. The activity
 * must therefore remember which trees were looked at between taps.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.collection

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tree.Tree

/** The tree collection as the programme opens it: each tree listed, a newly grown one marked new once. */
@RunWith(RobolectricTestRunner::class)
class LoyaltyPlantIllustratedBookActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theCollectionListsTheTreesAndMarksANewlyGrownOneNewUntilLookedAt() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // One tree has progress 2 and the other has no progress at all; the second is shown as
        // zero.
        LoyaltyPlantIllustratedBookActivity.start(host, listOf(Tree("Camphor", Tree.Progress(2)), Tree("Taiwan Red Cypress", null)))
        val book = Robolectric.buildActivity(LoyaltyPlantIllustratedBookActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val list = book.findViewById<RecyclerView>(R.id.collection_recycler)
        // A recycler only creates rows during layout, so it is measured and laid out at phone size
        // to make `childCount` and `getChildAt` usable.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // Rows come out in list order, and a null progress is shown as × 0.
        assertEquals(listOf("Camphor" to "× 2", "Taiwan Red Cypress" to "× 0"), (0 until list.childCount).map {
            val row = list.getChildAt(it)
            row.findViewById<TextView>(R.id.tree_name).text.toString() to row.findViewById<TextView>(R.id.tree_count).text.toString()
        })
        // Trees grown sums the counts: 2 + 0 = 2.
        assertEquals("Trees grown: 2", book.findViewById<TextView>(R.id.collected_count_text).text.toString())
        // Only the first of the two trees has grown, so the kinds read 1/2.
        assertEquals("Kinds grown 1/2", book.findViewById<TextView>(R.id.earned_count_text).text.toString())

        list.getChildAt(0).performClick()
        // The dialog is shown through posted work, so the looper runs before its text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("New! × 2", message())
        (ShadowDialog.getLatestDialog() as AlertDialog).dismiss()
        list.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The second tap on the same tree drops the New! prefix, so the mark lasts for one look.
        assertEquals("× 2", message())
    }

    /**
     * Reads the message view of the most recent `AlertDialog`; the `!!` fails the test if that
     * dialog has no message.
     */
    private fun message() =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
}
