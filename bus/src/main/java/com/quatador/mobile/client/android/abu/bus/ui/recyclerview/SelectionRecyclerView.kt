/*
 * Shows a list of strings as rows of checkboxes (multi-select) or radio buttons (single-select), a
 * choice made once when the view is built, from a styleable boolean attribute. setItems installs a
 * private adapter that keeps a mutable copy of the selected positions, plus a LinearLayoutManager.
 * A tap on a row's button passes the holder's adapter position to the adapter. The adapter updates
 * the set, fires the caller's callback, then rebinds every row so each checked state matches the
 * set. selectPos and selectionPositions read the selection back, and give null when no such
 * adapter is set.
 */
package com.quatador.mobile.client.android.abu.bus.ui.recyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import res.LayoutIds
import res.ResourceIds
import res.StyleableResources
import widget.BaseRecyclerView

class SelectionRecyclerView : BaseRecyclerView {
    /**
     * Fixed for the life of the view and handed to every adapter that setItems creates; false when
     * no attributes are given.
     */
    private val multiSelect: Boolean

    constructor(context: Context) : super(context) {
        multiSelect = readMultiSelect(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        multiSelect = readMultiSelect(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        multiSelect = readMultiSelect(attrs)
    }

    /**
     * Returns [multiSelect] from the given [attrs]
     */
    private fun readMultiSelect(attrs: AttributeSet?): Boolean {
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, StyleableResources.SelectionRecyclerView)?.apply {
                // The value is read before recycle(), because a recycled TypedArray can't be read;
                // the return inside the inline apply exits readMultiSelect.
                val multiSelect = getBoolean(StyleableResources.SelectionRecyclerView_multiSelect, false)
                recycle()
                return multiSelect
            }
        }

        return false
    }

    /**
     * Sets the data for the [RecyclerView] and allows for callbacks when selection updates
     */
    fun setItems(
        items: List<String>,
        selected: Set<Int>,
        onSelectionChanged: ((SelectionRecyclerView) -> Unit)? = null,
    ) {
        // Each call replaces the adapter, so any earlier selection state is dropped; the callback
        // receives this view so the caller can read selectPos or selectionPositions.
        adapter = SelectionAdapter(items, selected, multiSelect) {
            onSelectionChanged?.invoke(this)
        }
        layoutManager = LinearLayoutManager(context)
    }

    val selectPos: Int?
        get() = (adapter as? SelectionRecyclerView.SelectionAdapter)?.firstSelected()

    val selectionPositions: Set<Int>?
        get() = (adapter as? SelectionRecyclerView.SelectionAdapter)?.allSelected()

    private class SelectionAdapter(
        private val items: List<String>,
        selected: Set<Int>,
        private val multiSelect: Boolean,
        private val onSelectionChanged: () -> Unit,
    ) : RecyclerView.Adapter<SelectionViewHolder>() {

        /** Selected Positions of the list  */
        private val selectedPositions = selected.toMutableSet()

        fun firstSelected(): Int? {
            return selectedPositions.firstOrNull()
        }

        fun allSelected(): Set<Int> {
            // Returns a copy, so callers can't change the adapter's selection.
            return selectedPositions.toSet()
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectionViewHolder {
            return if (multiSelect) {
                // Tapping a row toggles its position in the set.
                CheckBoxViewHolder(parent) { pos ->
                    if (selectedPositions.contains(pos)) {
                        selectedPositions.remove(pos)
                    } else {
                        selectedPositions.add(pos)
                    }

                    onSelectionChanged()
                    // Every row is rebound, because a change can affect rows other than the tapped
                    // one.
                    notifyDataSetChanged()
                }
            } else {
                // Single-select replaces the set with the tapped position, so tapping the
                // already-selected row leaves it selected.
                RadioViewHolder(parent) { pos ->
                    selectedPositions.clear()
                    selectedPositions.add(pos)

                    onSelectionChanged()
                    notifyDataSetChanged()
                }
            }
        }

        override fun onBindViewHolder(holder: SelectionViewHolder, position: Int) {
            holder.bindText(items[position])
            // The checked state comes from the set and not from the view, so a recycled holder
            // never shows another row's state.
            holder.setChecked(selectedPositions.contains(position))
        }
    }

    private class CheckBoxViewHolder(
        parent: ViewGroup,
        listener: (Int) -> Unit
    ) : SelectionViewHolder(
        LayoutInflater.from(parent.context).inflate(
            LayoutIds.item_selection_checkbox,
            parent,
            false
        ),
        listener
    ) {
        override val button = itemView.findViewById<CheckBox>(ResourceIds.selection_checkbox)

        init {
            attachClick(button)
        }
    }

    private class RadioViewHolder(parent: ViewGroup, listener: (Int) -> Unit) :
        SelectionViewHolder(
            LayoutInflater.from(parent.context).inflate(
                LayoutIds.item_selection_radio,
                parent,
                false
            ),
            listener
        ) {
        override val button = itemView.findViewById<RadioButton>(ResourceIds.selection_radio)

        init {
            attachClick(button)
        }
    }

    private abstract class SelectionViewHolder(
        itemView: View,
        private val listener: (Int) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        abstract val button: CompoundButton

        protected fun attachClick(button: Button) {
            button.setOnClickListener { onItemClicked() }
        }

        private fun onItemClicked() {
            // The position is NO_POSITION while the row is being removed or the adapter is not yet
            // laid out; such clicks are dropped.
            if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                listener.invoke(bindingAdapterPosition)
            }
        }

        fun setChecked(checked: Boolean) {
            // This is a click listener and not a checked-change listener, so setting isChecked
            // here does not call back into the adapter.
            button.isChecked = checked
        }

        fun bindText(text: String) {
            button.text = text
        }
    }
}
