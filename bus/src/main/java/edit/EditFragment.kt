/*
 * Builds the favourites edit pages: [EditFragment] inflates a titled page, rebuilds its rows
 * whenever the shared favourites view model emits groups, and leaves each subclass to choose which
 * rows and buttons to show. [GroupStopsFragment] hands a chosen stop to the screen's stop actions,
 * while [ManageGroupsFragment] writes group changes to the database itself and then calls
 * [changed], so the groups load again and the rows redraw.
 */
package edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesViewModel
import database.BusDatabaseHelper
import group.StopGroupItem
import model.BusStopInfo
import navigation.Navigator

/**
 * A page over the favourites screen that changes its groups: a list of rows, each with a button.
 * Each change is told to the screen under the result key "favorite_edit_fragment".
 */
abstract class EditFragment : Fragment() {

    /**
     * Set in onCreateView; [addRow] must not run before then.
     */
    protected lateinit var rows: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_favorite_edit, container, false)
        rows = view.findViewById(R.id.edit_rows)
        view.findViewById<TextView>(R.id.edit_title).setText(titleRes())
        // Done pops this page off the back stack and returns to the favourites screen.
        view.findViewById<Button>(R.id.edit_done).setOnClickListener { parentFragmentManager.popBackStack() }
        return view
    }

    /** The rows follow the screen's groups as they load. */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view model comes from the activity, so these rows follow the same groups as the
        // favourites screen; each emission clears the rows and builds them anew.
        ViewModelProvider(requireActivity())[FavoritesViewModel::class.java].groups().observe(viewLifecycleOwner) { tokens ->
            rows.removeAllViews()
            showRows(tokens.map { it.group })
        }
    }

    override fun onStart() {
        super.onStart()
        // Does nothing when the activity offers no stop actions.
        Navigator.stopActions(activity)?.onEditStarted?.invoke()
    }

    protected abstract fun titleRes(): Int

    protected abstract fun showRows(groups: List<StopGroupItem>)

    /** A row of [text] with a button of [button] text. */
    protected fun addRow(text: String, button: Int, onClick: () -> Unit) {
        // The row is inflated against [rows] for its layout parameters but added by hand, so the
        // rows keep the order of the calls.
        val row = layoutInflater.inflate(R.layout.item_favorite_edit, rows, false)
        row.findViewById<TextView>(R.id.edit_row_text).text = text
        row.findViewById<Button>(R.id.edit_row_button).apply {
            setText(button)
            setOnClickListener { onClick() }
        }
        rows.addView(row)
    }

    /** Tells the screen its groups changed: they load again. */
    protected fun changed() = setFragmentResult("favorite_edit_fragment", Bundle())
}

/** The stops of one group: a stop picked here goes to the screen to be removed. */
class GroupStopsFragment : EditFragment() {
    override fun titleRes() = R.string.favorites_edit_title

    override fun showRows(groups: List<StopGroupItem>) {
        val groupId = requireArguments().getInt(ARG_GROUP_ID)
        // When the group is missing from the emission, for example after it was deleted, the page
        // stays empty.
        val group = groups.firstOrNull { it.id() == groupId } ?: return
        for (favorite in group.favorites) {
            addRow("${favorite.routeName} ${favorite.stopName}", R.string.favorites_remove) {
                // The stop carries the favourite's route key, stop id, name and path id; the other
                // fields are given fixed values.
                val stop = BusStopInfo(favorite.routeKey, favorite.stopId, favorite.stopName, 0.0, 0.0, null, favorite.pathId)
                Navigator.stopActions(activity)?.let {
                    // The action is reported before the edit finishes.
                    it.actionListener.onAction("remove")
                    it.onEditFinished(groupId, stop)
                }
            }
        }
    }

    companion object {
        const val ARG_GROUP_ID = "arg_group_id"
    }
}

/** The groups: a new one is added by name, one deleted with its stops. */
class ManageGroupsFragment : EditFragment() {
    override fun titleRes() = R.string.favorites_manage_title

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val name = view.findViewById<EditText>(R.id.edit_new_group)
        name.visibility = View.VISIBLE
        view.findViewById<Button>(R.id.edit_add_group).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                val text = name.text.toString().trim()
                // A blank name adds nothing and sends no change.
                if (text.isNotEmpty()) {
                    BusDatabaseHelper.openDatabase(requireContext()).use {
                        BusDatabaseHelper.findOrAddStopGroup(it, text)
                    }
                    name.text.clear()
                    changed()
                }
            }
        }
    }

    override fun showRows(groups: List<StopGroupItem>) {
        // The default group is left out, so it cannot be deleted here.
        for (group in groups.filterNot { it.isDefault() }) {
            addRow(group.name(), R.string.favorites_delete) {
                BusDatabaseHelper.openDatabase(requireContext()).use { BusDatabaseHelper.deleteStopGroup(it, group.id()) }
                changed()
            }
        }
    }
}

object EditFragments {
    /**
     * The group id goes in the arguments, which [GroupStopsFragment.showRows] reads to find its
     * group.
     */
    fun newInstance(groupId: Int): EditFragment = GroupStopsFragment().apply { arguments = bundleOf(GroupStopsFragment.ARG_GROUP_ID to groupId) }
}

object ManageFragments {
    fun newInstance(): EditFragment = ManageGroupsFragment()
}
