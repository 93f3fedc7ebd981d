package com.quatador.mobile.client.android.abu.bus.directions

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mapping.MapElement
import res.LayoutIds

/** The listed parts of a plan beside its map; a tap on one reports it. */
class MapElementAdapter(
    private val elements: List<MapElement>,
    private val onClick: (MapElement) -> Unit,
) : RecyclerView.Adapter<MapElementAdapter.Holder>() {
    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun getItemCount(): Int = elements.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(LayoutIds.itemMapElement, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val element = elements[position]
        holder.text.text = element.description
        holder.text.setOnClickListener { onClick(element) }
    }
}
