package com.quatador.mobile.client.android.abu.bus.loyalty.collection

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.loyalty.CollectionTree

/** The collection's grid: one badge a tree. */
class TreeCollectionAdapter(
    private var trees: List<CollectionTree>,
    private val listener: TreeCollectionViewHolder.OnBadgeClickListener,
) : RecyclerView.Adapter<TreeCollectionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TreeCollectionViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_tree_collection, parent, false), listener
    )

    override fun onBindViewHolder(holder: TreeCollectionViewHolder, position: Int) = holder.bind(trees[position])

    override fun getItemCount() = trees.size

    fun updateItems(items: List<CollectionTree>) {
        trees = items
        notifyDataSetChanged()
    }
}
