package com.quatador.mobile.client.android.abu.bus.ui.stop

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A row of the stop list. */
class Breadcrumbs(itemView: View) : RecyclerView.ViewHolder(itemView)
