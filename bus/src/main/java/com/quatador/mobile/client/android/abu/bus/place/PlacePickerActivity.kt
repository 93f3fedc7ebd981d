/*
 * Lets the user pick a place on a map and returns it to the caller as an activity result. The
 * activity opens on a default Place taken from the launching intent. It runs a nearby search
 * through the view model when the camera first settles or when the search button is pressed, and
 * shows the in-view results both as map markers and as a list. Tapping a marker or a map point of
 * interest selects that place; panning shows a centre pin and rebinds the header to the map
 * centre. Choosing the header or a list row finishes the activity with that place, or with only
 * its coordinates when it has no name. The callbacks share initialCameraPending, placeSelected,
 * lastSearchLatLng and the markers list, while PlaceResultContract and PlacePickerLauncher wrap
 * launching and parse the result.
 */
package com.quatador.mobile.client.android.abu.bus.place

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.Button
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PointOfInterest
import com.google.android.libraries.places.api.model.Place
import com.quatador.mobile.client.android.abu.bus.model.GossipPlace
import com.quatador.mobile.client.android.abu.bus.ui.placepicker.PlacePickerLayout
import adapter.PlacesAdapter
import base.BaseActivity
import permission.LocationPermissions
import nearby.NearbySearchCallback
import res.LayoutIds
import res.ResourceIds
import search.PlaceListener
import search.SearchResults
import tracking.TrackingEvent
import tracking.TrackingScreen
import utils.Analytics
import util.DialogHelper
import util.Themes
import java.lang.ref.WeakReference

/**
 * Each GoogleMap interface here is wired to this activity in onMapReady, so none of those
 * callbacks fire before the map exists.
 */
class PlacePickerActivity : BaseActivity(), OnMapReadyCallback, GoogleMap.OnCameraIdleListener,
    GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnPoiClickListener,
    GoogleMap.OnMapLoadedCallback, PlaceListener {

    /**
     * Null until onMapReady and again after onDestroy; the map handlers and click handlers check
     * it before touching the map.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Mirrors the markers this activity has put on the map, so they can be deselected or removed
     * later; it must be cleared whenever the map itself is cleared.
     */
    private val markers: MutableList<Marker> = mutableListOf()
    private lateinit var placesAdapter: PlacesAdapter
    /**
     * Centre pin view: shown while the camera moves and hidden when a marker is selected.
     */
    private lateinit var placeMarker: View
    private lateinit var placePickerLayout: PlacePickerLayout
    private lateinit var searchNearByButton: Button
    private val spaceType: TrackingEvent = TrackingEvent.SpacePicker

    /**
     * Map centre at the time of the last nearby search request; onCameraIdle measures from it to
     * decide whether to offer a new search, and while it is null the button is always offered.
     */
    private var lastSearchLatLng: LatLng? = null

    /**
     * Renames the JVM getter so it does not collide with the private getViewModel() function,
     * which would otherwise have the same JVM signature.
     */
    @get:JvmName("placePickerViewModel")
    private val viewModel: PlacePickerViewModel by viewModels()

    /**
     * A place with a non-empty name is returned whole under the autocomplete key; otherwise only
     * its latLng is returned, so the map-centre Place built in onCameraIdle comes back as a
     * LatLngResult.
     */
    private fun finishWithResult(place: Place, googleMap: GoogleMap) {
        val returnIntent = Intent()
        if (!TextUtils.isEmpty(place.name)) {
            returnIntent.putExtra(KEY_RESULT_AUTOCOMPLETE, place)
        } else {
            returnIntent.putExtra(KEY_RESULT_LOCATION, place.latLng)
        }
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    /**
     * Records the map centre as the last search point, then asks the view model to search around
     * the camera target, passing the first-search flag and a callback bound to the application
     * context.
     */
    private fun searchNearby(googleMap: GoogleMap, first: Boolean) {
        val region = googleMap.projection.visibleRegion
        val latlngBounds = region.latLngBounds
        val distance = floatArrayOf(0f)
        val southwest = latlngBounds.southwest
        val northeast = latlngBounds.northeast
        Location.distanceBetween(
            southwest.latitude,
            southwest.longitude,
            northeast.latitude,
            northeast.longitude,
            distance
        )
        val cameraPosition = googleMap.cameraPosition
        val location = LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude)
        val center = PlaceMapHelper.getMapCenter(googleMap)
        // Set when the search is requested, not when it completes, so the 500 m check in
        // onCameraIdle measures from the requested spot.
        lastSearchLatLng = LatLng(center.latitude, center.longitude)
        viewModel.searchNearby(location, first, NearbySearchCallback(applicationContext))
    }

    private fun getViewModel(): PlacePickerViewModel {
        return viewModel
    }

    /**
     * Jumps without animation to the last known location; that move then goes through
     * onCameraMoveStarted and onCameraIdle like any other. Nothing happens before the map is
     * ready.
     */
    private fun onCurrentLocationClick(view: View) {
        val googleMap = googleMap
        if (googleMap != null) {
            val location = LocationPermissions.getLastLocation()
            val center = LatLng(location.latitude, location.longitude)
            val cameraUpdate = CameraUpdateFactory.newLatLng(center)
            googleMap.moveCamera(cameraUpdate)
            Analytics.yi13nSend("route_planning_spot_current") {
                setSpace(spaceType)
            }
        }
    }

    private fun onNearbyClick(view: View) {
        val googleMap = googleMap
        if (googleMap != null) {
            // Passing the pending flag and then clearing it makes a press before the first idle
            // count as the first search, so onCameraIdle will not run it a second time.
            searchNearby(googleMap, initialCameraPending)
            initialCameraPending = false
            Analytics.yi13nSend("route_planning_search_nearby") {
                setSpace(spaceType)
            }
        }
    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    /**
     * A failed result or an empty list shows the empty view. Otherwise only places whose latLng
     * lies in the current visible bounds are kept, and places without a latLng are dropped. For
     * example, 10 results with 6 in view give 6 markers and 6 list rows. When
     * animateToCurrentLocation is set, the default location's marker is selected and the centre
     * pin hidden.
     */
    private fun showSearchResults(data: Result<SearchResults>, animateToCurrentLocation: Boolean) {
        val googleMap = googleMap ?: return
        // clear() removes every marker from the map, so the markers list is emptied in step and
        // never holds removed markers.
        googleMap.clear()
        markers.clear()
        val result = data.getOrNull()
        if (result == null || result.places.isEmpty()) {
            placesAdapter.submitPlaces(emptyList())
            placePickerLayout.showEmptyView()
        } else {
            val latLngBounds = googleMap.projection.visibleRegion.latLngBounds
            val selectedList = result.places.filter { item ->
                item.place.latLng?.let { latLngBounds.contains(it) } ?: false
            }
            selectedList.forEach { item ->
                val marker = addPlaceMarker(googleMap, item.place, false)
                if (animateToCurrentLocation && item.place.id == getDefaultLocation().id) {
                    marker?.let { PlaceMapHelper.selectMarker(it) }
                    placeMarker.visibility = View.GONE
                }
            }
            placesAdapter.submitPlaces(selectedList)
            placePickerLayout.hideEmptyView()
        }
    }

    /**
     * Markers showing the same place id are removed from the map and the list because the place is
     * re-added below. Pin-coloured markers are taken off the map, and all others are only
     * deselected.
     */
    private fun selectPlace(place: Place, setPinColor: Boolean = false) {
        // drop the old marker of this place and any pin-colored marker, deselect the rest
        var iterator = markers.iterator()
        while (iterator.hasNext()) {
            val marker = iterator.next()
            if (PlaceMapHelper.getPlace(marker)?.id == place.id) {
                marker.remove()
                iterator.remove()
            } else {
                if (PlaceMapHelper.hasPinColor(marker)) {
                    marker.remove()
                } else {
                    PlaceMapHelper.deselectMarker(marker)
                }
            }
        }

        // add a marker for the chosen place and select it
        val selectedMarker = addPlaceMarker(googleMap, place, setPinColor)
        selectedMarker?.let { PlaceMapHelper.selectMarker(it) }

        // hide the center pin while a marker is selected
        placeMarker.visibility = View.GONE

        // show the chosen place in the header
        placePickerLayout.bindPlace(PlaceMapHelper.getTitle(place), place)
        // Tells the onCameraIdle that follows the camera animation below to keep the header on
        // this place instead of the map centre; that idle resets the flag.
        placeSelected = true

        place.latLng?.let {
            googleMap?.animateCamera(CameraUpdateFactory.newLatLng(it), 300, null)
        }
    }

    /**
     * Moves without animation, and does nothing if the default place has no latLng.
     */
    private fun moveCameraToDefaultLocation(googleMap: GoogleMap) {
        getDefaultLocation().latLng?.let {
            val cameraUpdate = CameraUpdateFactory.newLatLng(it)
            googleMap.moveCamera(cameraUpdate)
        }
    }

    /**
     * Returns null when the map is not ready, the place or its latLng is null, or addMarker yields
     * null. Each new marker starts deselected, is tagged with its place and pin-colour flag, and
     * is appended to markers.
     */
    private fun addPlaceMarker(
        googleMap: GoogleMap?,
        place: Place?,
        setPinColor: Boolean = false,
    ): Marker? {
        if (googleMap != null && place?.latLng != null) {
            val options = MarkerOptions().position(place.latLng!!)
                .title(place.name)
                .draggable(false)
                .visible(true)
            val marker = googleMap.addMarker(options) ?: return null
            PlaceMapHelper.deselectMarker(marker)
            PlaceMapHelper.setPlace(marker, place)
            PlaceMapHelper.setPinColor(marker, setPinColor)
            markers.add(marker)
            return marker
        }
        return null
    }

    /**
     * Reads the Place from the launching intent on each call and throws if the extras or the key
     * are absent, so the activity must be started with an intent built by
     * PlaceResultContract.createIntent.
     */
    private fun getDefaultLocation(): Place {
        return intent.extras!!.getParcelable(KEY_DEFAULT_LOCATION)!!
    }

    /**
     * Stays true until the first nearby search is started from onCameraIdle or onNearbyClick;
     * onMapLoaded passes it on but does not clear it.
     */
    private var initialCameraPending = true
    private var placeSelected = false

    /**
     * Searches only while the layout is expanded, and passes the pending flag unchanged.
     */
    override fun onMapLoaded() {
        if (googleMap == null) {
            return
        }
        if (placePickerLayout.isExpanded()) {
            runOnUiThread {
                searchNearby(googleMap!!, initialCameraPending)
            }
        }
    }

    /**
     * Any camera move, user-driven or programmatic, shows the centre pin, deselects every marker
     * and hides the search button until onCameraIdle decides again.
     */
    override fun onCameraMoveStarted(reason: Int) {
        placeMarker.visibility = View.VISIBLE
        markers.forEach {
            PlaceMapHelper.deselectMarker(it)
        }
        PlaceMapHelper.hideSearchButton(searchNearByButton)
    }

    /**
     * The built Place carries the point of interest's name, so picking it from the header returns
     * a full PlaceResult; the pin colour marks it as a temporary marker.
     */
    override fun onPoiClick(poi: PointOfInterest) {
        val place = Place.builder()
            .setName(poi.name)
            .setId(poi.placeId)
            .setLatLng(poi.latLng)
            .build()
        selectPlace(place, true)
        Analytics.yi13nSend("route_planning_spot_map_poi") {
            setSpace(spaceType)
        }
    }

    /**
     * The first idle runs the initial search. A later idle with no selection binds the header to a
     * nameless Place at the map centre. An idle that follows selectPlace only clears the flag. The
     * button check then applies: with a centre 800 m from the last search the button is shown, and
     * at 200 m it is hidden.
     */
    override fun onCameraIdle() {
        googleMap ?: return
        if (!initialCameraPending) {
            if (!placeSelected) {
                val place = Place.builder()
                    .setLatLng(PlaceMapHelper.getMapCenter(googleMap!!))
                    .build()
                placePickerLayout.bindPlace(PlaceMapHelper.getTitle(place), place)
            } else {
                placeSelected = false
            }
        } else {
            searchNearby(googleMap!!, initialCameraPending)
            initialCameraPending = false
        }
        // offer a new nearby search once the map center is far from the last searched spot
        val center = PlaceMapHelper.getMapCenter(googleMap!!)
        val last = lastSearchLatLng
        if (center != null && last != null) {
            val centerLocation = Location("").apply {
                latitude = center.latitude
                longitude = center.longitude
            }
            val lastLocation = Location("").apply {
                latitude = last.latitude
                longitude = last.longitude
            }
            if (centerLocation.distanceTo(lastLocation) > 500f) {
                PlaceMapHelper.showSearchButton(searchNearByButton)
            } else {
                PlaceMapHelper.hideSearchButton(searchNearByButton)
            }
        } else {
            PlaceMapHelper.showSearchButton(searchNearByButton)
        }
    }

    /**
     * The header is bound to the default location before the map is ready, but header and list
     * picks only finish the activity once googleMap is set. The loading observer hides the search
     * button during a search, and the result observer redraws markers and list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activityPlacePicker)
        getSupportActionBar()?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        val defaultLocation = getDefaultLocation()
        placePickerLayout = findViewById(ResourceIds.placePickerLayout)
        placePickerLayout.bindPlace(PlaceMapHelper.getTitle(defaultLocation), defaultLocation)
        placePickerLayout.headerClickListener = object : PlacePickerLayout.OnHeaderClickListener {
            override fun onPlaceSelected(place: Place?) {
                if (googleMap != null && place != null) {
                    Analytics.yi13nSend("route_planning_spot_this") {
                        setSpace(spaceType)
                    }
                    finishWithResult(place, googleMap!!)
                }
            }
        }
        placeMarker = findViewById(ResourceIds.placeMarker)

        val recyclerView = placePickerLayout.recyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        placesAdapter = PlacesAdapter(object : PlacesAdapter.OnItemClickListener {
            override fun onItemClick(i: Int) {
                googleMap?.let {
                    // Skips -1, which RecyclerView uses for a missing adapter position.
                    if (i != -1) {
                        Analytics.yi13nSend("route_planning_spot_nearby") {
                            setSpace(spaceType)
                        }
                        finishWithResult(placesAdapter.getItem(i).place, it)
                    }
                }
            }
        })
        recyclerView.adapter = placesAdapter
        val statusBarDrawable = Themes.createBackground(this, null)
        findViewById<View>(ResourceIds.statusBar).background = statusBarDrawable

        findViewById<View>(ResourceIds.currentLocationButton).setOnClickListener { view ->
            this@PlacePickerActivity.onCurrentLocationClick(view)
        }
        searchNearByButton = findViewById(ResourceIds.searchNearbyButton)
        searchNearByButton.setOnClickListener { view ->
            this@PlacePickerActivity.onNearbyClick(view)
        }

        findViewById<View>(ResourceIds.backButton).setOnClickListener { view ->
            this@PlacePickerActivity.onBackClick(view)
        }

        getViewModel().loading.observe(this, ObserverWrapper { isLoading ->
            if (isLoading) {
                placePickerLayout.showLoading()
                PlaceMapHelper.hideSearchButton(searchNearByButton)
            } else {
                placePickerLayout.hideLoading()
            }
        })

        getViewModel().searchResult.observe(this, ObserverWrapper { result ->
            showSearchResults(result.result, result.isFirstSearch)
        })

        try {
            val supportFragmentManager = supportFragmentManager
            // A missing fragment or a wrong type throws here and lands in the catch, which shows
            // the map error dialog; getMapAsync is then never called and googleMap stays null.
            val fragment = supportFragmentManager.findFragmentById(ResourceIds.mapFragment)!!
            val mapFragment = fragment as SupportMapFragment
            mapFragment.getMapAsync(this)
        } catch (e: Exception) {
            DialogHelper.showMapError(this)
        }

        lifecycle.addObserver(PlaceMapHelper.createPlaceObserver(this, this))
    }

    /**
     * Clearing the reference makes any late map callback return early.
     */
    override fun onDestroy() {
        super.onDestroy()
        googleMap = null
    }

    /**
     * Stores the map, centres it on the default location and registers this activity for every map
     * callback it implements.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        moveCameraToDefaultLocation(googleMap)
        googleMap.setOnCameraIdleListener(this)
        googleMap.setOnMarkerClickListener(this)
        googleMap.setOnCameraMoveStartedListener(this)
        googleMap.setOnMapLoadedCallback(this)
        googleMap.setOnPoiClickListener(this)
    }

    /**
     * Returning true consumes the click, so the map skips its default behaviour of centring on the
     * marker and opening its info window.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        Analytics.yi13nSend("route_planning_spot_map") {
            setSpace(spaceType)
        }
        PlaceMapHelper.getPlace(marker)?.let {
            selectPlace(it)
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        Analytics.yi13nSendScreenView(TrackingScreen.PlacePicker) {
            setSpace(spaceType)
        }
    }

    /**
     * Clears the selection flag so the next idle rebinds the header to the map centre, and offers
     * the search button again.
     */
    override fun onCameraMoveCanceled() {
        placeSelected = false
        PlaceMapHelper.showSearchButton(searchNearByButton)
    }

    /**
     * Intent extra keys shared by the activity, the contract and the result readers.
     */
    companion object Companion {
        private const val KEY_DEFAULT_LOCATION = "bundle_key_default_location"
        private const val KEY_RESULT_LOCATION = "bundle_key_result_location"
        private const val KEY_RESULT_AUTOCOMPLETE = "bundle_key_result_autocomplete"
        private const val KEY_FIRE_CURRENT_PLACE = "bundle_key_fire_current_place"
        private const val KEY_REQUEST_CODE = "bundle_key_request_code"

        /**
         * The cast to an erased T is unchecked, so a value of the wrong type at the key only fails
         * where the caller uses it.
         */
        @Suppress("UNCHECKED_CAST")
        private fun <T : Parcelable> getParcelableResult(intent: Intent, key: String): T? {
            return intent.getParcelableExtra<Parcelable>(key) as T?
        }

        fun getPlaceResult(intent: Intent): Place? {
            return getParcelableResult(intent, KEY_RESULT_AUTOCOMPLETE)
        }

        fun getLatLngResult(intent: Intent): LatLng? {
            return getParcelableResult(intent, KEY_RESULT_LOCATION)
        }
    }

    // contract for launching the place picker for a result
    data class ContractInput(
        val defaultLocation: Place,
        val fireCurrentPlace: Boolean
    )

    /**
     * Checks the place key before the location key, so a named place wins. A non-OK result code or
     * a null intent yields null.
     */
    class PlaceResultContract() : ActivityResultContract<ContractInput, PlacePickerResult?>() {

        override fun createIntent(context: Context, input: ContractInput): Intent =
            Intent(context, PlacePickerActivity::class.java).apply {
                putExtra(KEY_DEFAULT_LOCATION, input.defaultLocation)
                putExtra(KEY_FIRE_CURRENT_PLACE, input.fireCurrentPlace)
            }

        override fun parseResult(resultCode: Int, intent: Intent?): PlacePickerResult? {
            if (resultCode != Activity.RESULT_OK) {
                return null
            }
            if (intent == null) {
                return null
            }
            val place = getPlaceResult(intent)
            if (place != null) {
                return PlacePickerResult.PlaceResult(GossipPlace.from(place))
            }
            val latLng = getLatLngResult(intent)
            if (latLng != null) {
                return PlacePickerResult.LatLngResult(latLng)
            }
            return null
        }
    }

    /**
     * Either a full place, converted to GossipPlace, or bare coordinates when the picked place had
     * no name.
     */
    sealed class PlacePickerResult {
        data class PlaceResult(val result: GossipPlace) : PlacePickerResult()
        data class LatLngResult(val result: LatLng) : PlacePickerResult()
    }

    /**
     * Observes the activity's lifecycle so the result launcher is registered during onCreate,
     * which must happen before the activity is STARTED; it holds the activity weakly. A null
     * result, or a missing callback for its type, is ignored.
     */
    class PlacePickerLauncher(
        activity: ComponentActivity,
        private val onPlaceSelected: ((GossipPlace) -> Unit)? = null,
        private val onLatLngSelected: ((LatLng) -> Unit)? = null
    ) : DefaultLifecycleObserver {
        private lateinit var launcher: ActivityResultLauncher<ContractInput>
        private val activityRef: WeakReference<ComponentActivity> = WeakReference(activity)

        init {
            activity.lifecycle.addObserver(this)
        }

        override fun onCreate(owner: LifecycleOwner) {
            super.onCreate(owner)
            val activity = activityRef.get() ?: return
            launcher = activity.registerForActivityResult(
                PlaceResultContract()
            ) { result: PlacePickerResult? ->
                when (result) {
                    is PlacePickerResult.PlaceResult -> {
                        onPlaceSelected?.invoke(result.result)
                    }
                    is PlacePickerResult.LatLngResult -> {
                        onLatLngSelected?.invoke(result.result)
                    }
                    null -> {
                        // no result was returned
                    }
                }
            }
        }

        /**
         * Throws if called before the observed onCreate has initialised the launcher, or when the
         * activity was already gone at that point.
         */
        fun launch(defaultLocation: Place, fireCurrentPlace: Boolean) {
            launcher.launch(
                ContractInput(defaultLocation = defaultLocation, fireCurrentPlace = fireCurrentPlace)
            )
        }
    }
}
