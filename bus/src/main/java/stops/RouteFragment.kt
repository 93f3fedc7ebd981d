/*
 * Shows one direction's stops in a StopRecyclerView fed by a LiveData of estimations. The LiveData
 * can be set before or after the view exists: setLiveData observes at once only when there is a
 * view, and otherwise onViewCreated does it. Both observe with the view's lifecycle, so the
 * observation ends with the view. Every emission rebuilds the rows, reapplies the selection and
 * marks again the stop nearest the last known location.
 */
package stops

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import busdata.BusStopInfo
import com.quatador.mobile.client.android.abu.bus.ui.stop.StopRecyclerView
import estimation.StopEstimation
import stoplist.StopItem

/**
 * A page of the route screen: the stops of one direction with their estimates. The stop the
 * screen was opened for, if any, is selected and scrolled to, until the user picks another; the
 * stop nearest the user is marked.
 */
class RouteFragment : Fragment() {
    private var stopList: StopRecyclerView? = null
    private var liveData: LiveData<List<StopEstimation>>? = null
    private var location: Location? = null
    /**
     * Set once the opened-for stop has been found and scrolled to, so later updates no longer move
     * the list or override the user's pick. It is held only in this instance's memory.
     */
    private var scrolled = false
    /**
     * One observer instance serves every source, so removeObserver in setLiveData can detach it
     * from the previous LiveData.
     */
    private val observer = Observer<List<StopEstimation>> { showEstimations(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = StopRecyclerView(requireContext())
        stopList = list
        return list
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        liveData?.observe(viewLifecycleOwner, observer)
    }

    override fun onDestroyView() {
        // With the list dropped, showEstimations ignores updates that arrive while there is no
        // view.
        stopList = null
        super.onDestroyView()
    }

    /** Shows the estimates of [liveData] in place of those of an earlier one. */
    fun setLiveData(liveData: LiveData<List<StopEstimation>>) {
        this.liveData?.removeObserver(observer)
        this.liveData = liveData
        if (view != null) {
            liveData.observe(viewLifecycleOwner, observer)
        }
    }

    fun updateLocation(location: Location) {
        // Stored so each later list can be marked again; before the view exists, only this store
        // happens.
        this.location = location
        stopList?.findNearestStop(location)
    }

    /** The stop selected on this page, else the one nearest the user, else null. */
    fun getSelectedStop(): BusStopInfo? {
        val list = stopList ?: return null
        // getOrNull covers a selection that is unset or past the end of the current rows; in that
        // case the nearest stop is returned.
        return list.getStopAdapter()?.stops?.getOrNull(list.selectedPosition)?.data?.stop ?: list.getNearByStop()
    }

    private fun showEstimations(estimations: List<StopEstimation>) {
        val list = stopList ?: return
        list.getStopAdapter()?.submit(estimations.map { StopItem(it) })
        val stop = arguments?.getParcelable<BusStopInfo>(ARG_STOP)
        if (stop != null && !scrolled) {
            // Until the stop shows up in a list, each update repeats this lookup and scrolled
            // stays false.
            val index = estimations.indexOfFirst { it.stop.stopId == stop.stopId }
            if (index != -1) {
                scrolled = true
                list.selectedPosition = index
                list.scrollToPosition(index)
            }
        } else {
            // the selection (the stop opened for, or the one the user picked since) marked on the new rows
            list.selectedPosition = list.selectedPosition
        }
        location?.let { list.findNearestStop(it) }
    }

    companion object {
        private const val ARG_STOP = "stop"

        fun newInstance(): RouteFragment = RouteFragment()

        fun newInstance(stop: BusStopInfo): RouteFragment = RouteFragment().apply {
            arguments = Bundle().apply { putParcelable(ARG_STOP, stop) }
        }
    }
}
