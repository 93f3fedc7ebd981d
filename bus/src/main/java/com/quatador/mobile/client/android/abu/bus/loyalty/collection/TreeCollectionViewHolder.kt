package com.quatador.mobile.client.android.abu.bus.loyalty.collection

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.loyalty.CollectionTree

/** A tree's badge: its name, how many were grown, and whether that is new. */
class TreeCollectionViewHolder(view: View, private val listener: OnBadgeClickListener) : RecyclerView.ViewHolder(view) {

    interface OnBadgeClickListener {
        fun onBadgeClick(badge: CollectionTree)
    }

    private val name: TextView = view.findViewById(R.id.tree_name)
    private val count: TextView = view.findViewById(R.id.tree_count)

    fun bind(tree: CollectionTree) {
        name.text = tree.tree.name
        count.text = itemView.context.getString(R.string.tree_count, tree.treeCount)
        count.isSelected = tree.shouldDisplayNewBadge && tree.treeCount > 0
        itemView.setOnClickListener { listener.onBadgeClick(tree) }
    }
}
