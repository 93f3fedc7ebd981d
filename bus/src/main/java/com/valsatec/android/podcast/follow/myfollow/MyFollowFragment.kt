/*
 * Shows the followed items of the types given in its arguments, as clickable rows. The arguments
 * come from createArguments, which stores the BikeViewModel constant names and a title flag. While
 * the view is at least started, it collects EmbraceBridge.followed and rebuilds the rows on every
 * emission, showing the empty view when there are none. A tap opens the podcast activity for that
 * item's id.
 */
package com.valsatec.android.podcast.follow.myfollow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.quatador.mobile.client.android.abu.bus.R
import com.valsatec.android.podcast.ui.common.activity.PCTActivity
import j8.BikeViewModel
import kotlinx.coroutines.launch
import m8.EmbraceBridge
import n8.NumberFormatter

/** My follow: the followed items of the given types, the latest first; a podcast opens its page. */
class MyFollowFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_my_follow, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        view.findViewById<View>(R.id.my_follow_title).visibility = if (args.getBoolean(KEY_SHOW_TITLE)) View.VISIBLE else View.GONE
        // valueOf throws on a name that is not a constant, so arguments must come from
        // createArguments. Missing types give an empty list.
        val types = args.getStringArray(KEY_TYPES).orEmpty().map { BikeViewModel.valueOf(it) }
        val list = view.findViewById<LinearLayout>(R.id.my_follow_list)
        val empty = view.findViewById<View>(R.id.my_follow_empty)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view falls below STARTED and starts over on return, so the
            // flow is collected again from its start.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each emission clears every row and rebuilds the whole list.
                EmbraceBridge.followed(types).collect { items ->
                    list.removeAllViews()
                    empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                    items.forEach { item ->
                        list.addView(TextView(requireContext()).apply {
                            // The row reads as the name, a dot, and the formatted count inserted
                            // into follow_count_format.
                            text = "${item.displayName} · ${getString(R.string.follow_count_format, NumberFormatter.format(context, item.count))}"
                            setPadding(0, 16, 0, 16)
                            setOnClickListener { startActivity(PCTActivity.podcastIntent(context, item.id, false)) }
                        })
                    }
                }
            }
        }
    }

    companion object {
        private const val KEY_TYPES = "key_follow_types"
        private const val KEY_SHOW_TITLE = "key_show_title"

        /**
         * Stores the enum names, which onViewCreated turns back into constants.
         */
        fun createArguments(types: List<BikeViewModel>, showTitle: Boolean) = Bundle().apply {
            putStringArray(KEY_TYPES, types.map { it.name }.toTypedArray())
            putBoolean(KEY_SHOW_TITLE, showTitle)
        }

        fun newInstance(args: Bundle) = MyFollowFragment().apply { arguments = args }
    }
}
