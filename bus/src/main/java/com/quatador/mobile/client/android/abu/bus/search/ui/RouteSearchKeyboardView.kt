/*
 * Builds an on-screen keypad inside a vertical layout from a JSON asset whose name depends on the
 * locale. The keypads are parsed once per view, on the first `showKeypad` call. That call rebuilds
 * the view as rows of key views sized by weight, and each key view carries its `Key` as a tag.
 * Clicks arrive in `onClick`, which hands that tag to `onKeyPressedListener`.
 */
package com.quatador.mobile.client.android.abu.bus.search.ui

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quatador.mobile.client.android.abu.bus.model.Key
import java.io.IOException
import common.Features
import res.LayoutIds
import display.UnitsUtils

class RouteSearchKeyboardView : LinearLayoutCompat, View.OnClickListener {
    companion object {
        /**
         * The JSON maps each keypad name to rows of keys, and Gson builds that nested map through
         * the anonymous `TypeToken`.
         */
        fun loadKeypads(context: Context): Map<String, List<List<Key>>> {
            // An asset that can't be read leaves the JSON null
            val json = try {
                // The Chinese locale reads `keyboards/zh.json`, and every other locale reads
                // `keyboards/en.json`.
                val assetPath = if (Features.isChineseLocale()) "zh" else "en"
                context.assets.open("keyboards/$assetPath.json").bufferedReader().use {
                    it.readText()
                }
            } catch (e: IOException) {
                null
            }
            return Gson().fromJson(json, object : TypeToken<Map<String, List<List<Key>>>>() {}.type)
        }
    }

    /**
     * The asset is read and parsed lazily, on first use, not during construction.
     */
    private val keypads: Map<String, List<List<Key>>> by lazy { loadKeypads(context) }
    /**
     * Each click passes the clicked view's `Key` here. While this is null, clicks do nothing.
     */
    var onKeyPressedListener: ((Key) -> Unit)? = null

    /**
     * Every constructor sets the same vertical orientation. Each also sets a transition that
     * animates children shifting when new views appear.
     */
    constructor(context: Context) : super(context) {
        orientation = LinearLayoutCompat.VERTICAL
        layoutTransition = LayoutTransition().apply { enableTransitionType(LayoutTransition.CHANGE_APPEARING) }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = LinearLayoutCompat.VERTICAL
        layoutTransition = LayoutTransition().apply { enableTransitionType(LayoutTransition.CHANGE_APPEARING) }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        orientation = LinearLayoutCompat.VERTICAL
        layoutTransition = LayoutTransition().apply { enableTransitionType(LayoutTransition.CHANGE_APPEARING) }
    }

    /**
     * All children are removed first, so repeated calls replace the keypad instead of stacking
     * them. A name with no keypad leaves the view empty.
     */
    fun showKeypad(key: String) {
        removeAllViews()

        val inflater = LayoutInflater.from(context)
        keypads[key]?.forEach { row ->
            val keyRow = LinearLayoutCompat(context).apply {
                // A height of 0 with weight 1 splits the height evenly. With four rows, each gets
                // a quarter, less its 8dp of vertical margin.
                layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0).also {
                    it.weight = 1f
                    it.topMargin = UnitsUtils.dpToPx(4)
                    it.bottomMargin = UnitsUtils.dpToPx(4)
                }
            }
            row.forEach { rowItem ->
                val keyRowItem = when (rowItem.input) {
                    // Delete uses its own layout and gets no text, while every other key is a
                    // `Button` labelled with `display`.
                    Key.Input.Delete -> inflater.inflate(LayoutIds.keyboardDeleteKey, keyRow, false)
                    else -> (inflater.inflate(LayoutIds.keyboardKey, keyRow, false) as Button).apply {
                        text = rowItem.display
                    }
                }
                keyRowItem.apply {
                    // A width of 0 with weight `span` sizes keys by span. With spans 1, 1, 2, the
                    // last key takes half the row before margins.
                    layoutParams = LinearLayoutCompat.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT).also {
                        it.weight = rowItem.span
                        it.leftMargin = UnitsUtils.dpToPx(4)
                        it.rightMargin = UnitsUtils.dpToPx(4)
                    }
                    // The tag is how `onClick` learns which `Key` was pressed.
                    tag = rowItem
                    setOnClickListener(this@RouteSearchKeyboardView)
                }
                keyRow.addView(keyRowItem)
            }
            addView(keyRow)
        }
    }

    /**
     * Views whose tag is not a `Key` are ignored.
     */
    override fun onClick(v: View) {
        (v.tag as? Key)?.let {
            onKeyPressedListener?.invoke(it)
        }
    }
}
