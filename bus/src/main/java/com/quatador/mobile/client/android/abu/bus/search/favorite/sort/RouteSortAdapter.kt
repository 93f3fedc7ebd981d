/*
 * A RecyclerView adapter that lets the user reorder rows by dragging them up and down. An
 * ItemTouchHelper, attached when the adapter is set on a list, reports each drag step to move().
 * move() reorders the adapter's own copy of the rows and tells the list to animate the change. The
 * caller reads items afterwards for the new order.
 */
package com.quatador.mobile.client.android.abu.bus.search.favorite.sort

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.quatador.mobile.client.android.abu.bus.R
import sorting.SortItem

/** The rows to reorder: a row is dragged by a long press; [items] holds the order shown. */
class RouteSortAdapter(
    items: List<SortItem>,
    private val accentColor: Int,
    private val titleTypeface: Typeface?
) : RecyclerView.Adapter<RouteSortAdapter.Holder>() {

    /**
     * A copy, so reordering never changes the list passed in.
     */
    val items: MutableList<SortItem> = items.toMutableList()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.sort_title)
        val subtitle: TextView = view.findViewById(R.id.sort_subtitle)
        val handle: TextView = view.findViewById(R.id.sort_handle)
    }

    /**
     * Drag directions are up and down; the swipe directions are 0, so rows cannot be swiped away.
     */
    private val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // Returning true accepts the move, so the drag can go on past the target row.
            move(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
    })

    /** Moves the row at [from] to [to]. */
    fun move(from: Int, to: Int) {
        // Remove, then insert: for [a, b, c], move(0, 2) gives [b, c, a], which matches what
        // notifyItemMoved(0, 2) animates.
        items.add(to, items.removeAt(from))
        notifyItemMoved(from, to)
    }

    /**
     * The helper is attached to whichever list this adapter is set on.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) = touchHelper.attachToRecyclerView(recyclerView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_route_sort, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.title.typeface = titleTypeface
        holder.subtitle.text = item.subtitle
        holder.handle.setTextColor(accentColor)
    }

    override fun getItemCount(): Int = items.size
}
