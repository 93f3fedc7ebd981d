package com.quatador.mobile.client.android.abu.bus.ui

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import androidx.appcompat.widget.LinearLayoutCompat
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.Key
import com.quatador.mobile.client.android.abu.bus.search.ui.RouteSearchKeyboardView
import com.quatador.mobile.client.android.abu.bus.ui.recyclerview.SelectionRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiViewsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun View.layOut() {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    private fun SelectionRecyclerView.clickItem(position: Int) {
        layOut()
        (findViewHolderForAdapterPosition(position)!!.itemView as CompoundButton).performClick()
    }

    @Test
    fun selectionListsCheckOneOrToggleMany() {
        val single = SelectionRecyclerView(activity)
        single.setItems(listOf("A", "B", "C"), setOf(0))
        single.clickItem(2)
        assertEquals(setOf(2), single.selectionPositions)
        assertEquals(2, single.selectPos)

        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.multiSelect, "true").build()
        val multi = SelectionRecyclerView(activity, attrs)
        var changes = 0
        multi.setItems(listOf("A", "B", "C"), setOf(0)) { changes++ }
        multi.clickItem(2)
        assertEquals(setOf(0, 2), multi.selectionPositions)
        multi.clickItem(0)
        assertEquals(setOf(2), multi.selectionPositions)
        assertEquals(2, changes)
    }

    @Test
    fun busKeyboardShowsItsKeypadsAndReportsKeys() {
        // every keypad page that a Route key opens is in the keypad file
        val keypads = RouteSearchKeyboardView.loadKeypads(activity)
        keypads.values.flatten().flatten().filter { it.action == Key.Action.Route }.forEach {
            assertTrue("page ${it.data}", keypads.containsKey(it.data))
        }

        val keyboard = RouteSearchKeyboardView(activity)
        val pressed = ArrayList<Key>()
        keyboard.onKeyPressedListener = { pressed.add(it) }
        keyboard.showKeypad("1")
        assertEquals(keypads.getValue("1").size, keyboard.childCount)
        val firstRow = keyboard.getChildAt(0) as LinearLayoutCompat
        assertEquals("1", (firstRow.getChildAt(0) as Button).text)
        firstRow.getChildAt(0).performClick()
        assertEquals(listOf(keypads.getValue("1")[0][0]), pressed)
    }
}
