/*
 * Adapts a fixed list of news messages to a list view, showing each message's title in an inflated
 * row; item ids are just the positions.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.Message

/** The headlines of the breaking news ticker, one title a row. */
class NewsAdapter(private val messages: List<Message>) : BaseAdapter() {
    override fun getCount(): Int = messages.size

    override fun getItem(position: Int): Message = messages[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled row when one is given; otherwise it inflates a row without attaching
        // it, because the list view adds the row itself.
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.item_breaking_news, parent, false)
        view.findViewById<TextView>(R.id.news_title).text = getItem(position).title
        return view
    }
}
