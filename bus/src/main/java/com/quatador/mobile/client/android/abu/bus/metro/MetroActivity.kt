/*
 * Shows metro information for one city at a time inside a single fragment container, with the city
 * chosen through a spinner or, once per activity instance, by the nearest of three reference
 * locations. onCreate reads the starting city from the intent and sets up the spinner. A spinner
 * selection goes to showFragment, which puts a new MetroFragment into the container. Registered
 * fragment callbacks then hand the shared MetroTab to each new fragment's view, and tab clicks are
 * forwarded to whichever fragment is current. Each resume requests a location that may switch the
 * city and is passed to a route fragment, and each pause saves the current fragment's city.
 */
package com.quatador.mobile.client.android.abu.bus.metro

import delegate.ActivityProvider
import delegate.ViewLazyProperty
import common.Features
import common.SwitchHints
import common.ThemeColors
import utils.ActivityLauncher
import util.ActivityUtil
import utils.Analytics
import util.ThemeBackgrounds
import tracking.TrackingEvent
import tracking.TrackingScreen
import res.LayoutIds
import res.ResourceArrays
import res.ResourceIds
import res.ResourceStrings
import location.LocationPermissions
import base.BaseActivity
import units.UnitsUtils

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.quatador.mobile.client.android.abu.bus.metro.ui.MetroTab

import kotlinx.coroutines.launch

class MetroActivity : BaseActivity() {
    /**
     * Becomes true after the first location-driven city check and is never reset, so later
     * location updates in this activity instance cannot change the city again.
     */
    private var locationHandled = false
    /**
     * Each Location's provider string is a city value, so nearestProvider can return the provider
     * of the closest point directly as a city.
     */
    private val locations : List<Location> by lazy {
        arrayOf(
                createLocation(LocationPermissions.METRO_CITY_TPC, LocationPermissions.tpeLatLng()),
                createLocation(LocationPermissions.METRO_CITY_TCC, LocationPermissions.tccLatLng()),
                createLocation(LocationPermissions.METRO_CITY_KHC, LocationPermissions.khhLatLng())
        ).asList()
    }

    /**
     * Stays true until the first onItemSelected callback, so that first selection, which follows
     * setup, is not reported as a user city switch.
     */
    private var spinnerReady = true
    private val metroSelectSpinner by ViewLazyProperty(ActivityProvider(this)) {
        findViewById<Spinner>(ResourceIds.metroSelectSpinner)
    }

    private val displayTypeTab by ViewLazyProperty(ActivityProvider(this)) {
        findViewById<MetroTab>(ResourceIds.displayTypeTab)
    }

    /**
     * Registered recursively in onCreate; every MetroFragment whose view is created receives the
     * tab, including fragments swapped in later by showFragment.
     */
    private val fragmentCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(fm: FragmentManager, fragment: Fragment, v: View, savedInstanceState: Bundle?) {
            super.onFragmentViewCreated(fm, fragment, v, savedInstanceState)
            if (fragment is MetroFragment) {
                fragment.attachTab(displayTypeTab)
            }
        }
    }

    private val trackingPage = TrackingEvent.MRTRoute

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityMetro)
        ActivityUtil.setToolbarTitle(this, ResourceStrings.metroTitle)
        val themeColors = ThemeColors(this)

        // startWithLocation sets this extra; a plain start() falls back to the theme's default
        // city.
        val selectedCity = intent?.getStringExtra("key_city") ?: themeColors.defaultCity()
        // Both callbacks wait for the spinner's layout before showing the switch hint; only the
        // first also reloads a route fragment.
        ActivityUtil.observe(this, {
            val fragment = findCurrentFragment()
            if (fragment is MetroRouteFragment) fragment.reload()
            selectWhenLaidOut(metroSelectSpinner)
        }, {
            selectWhenLaidOut(metroSelectSpinner)
        })
        setupCitySpinner(metroSelectSpinner, selectedCity)
        setupTabs(displayTypeTab, findViewById(ResourceIds.appBarLayout), themeColors)
        // commitAllowingStateLoss only schedules the transaction, so the first fragment's view is
        // created after this registration and still gets the tab.
        supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentCallbacks, true)
    }

    override fun onDestroy() {
        supportFragmentManager.unregisterFragmentLifecycleCallbacks(fragmentCallbacks)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        val fragment = findCurrentFragment()
        // Nothing is saved when the container holds no MetroFragment or its city is null.
        fragment?.city()?.let { ThemeColors(this).saveCity(it) }
    }

    override fun onResume() {
        super.onResume()
        Analytics.trackScreenView(TrackingScreen.MRTRoute, {
            page(trackingPage)
        })
        // A null result gives a null location, which onLocationUpdate ignores.
        lifecycleScope.launch {
            val result = permission.LocationPermissions.requestLocation(true, "metro", applicationContext)
            onLocationUpdate(result?.location())
        }
    }

    private fun trackCitySwitch(city: String) {
        // Cities without an event name map to "", and the empty name is not tracked.
        val t = when (city) {
            LocationPermissions.METRO_CITY_TPC -> "mrt_switch_tpe"
            LocationPermissions.metroTymetro() -> "mrt_switch_tymetro"
            LocationPermissions.METRO_CITY_TCC -> "mrt_switch_tcc"
            LocationPermissions.METRO_CITY_KHC -> "mrt_switch_khh"
            LocationPermissions.metroNtmetro() -> "mrt_switch_ntmetro"
            LocationPermissions.metroKlrt() -> "mrt_switch_klrt"
            LocationPermissions.metroAnkeng() -> "mrt_switch_ankeng"
            else -> ""
        }

        if (t.isNotEmpty()) {
            Analytics.trackEvent(t) { page(trackingPage) }
        }
    }

    private fun createLocation(provider: String, latLng: LatLng): Location {
        return Location(provider).apply {
            latitude = latLng.latitude
            longitude = latLng.longitude
        }
    }

    private fun onLocationUpdate(location: Location?) {
        location ?: return
        val fragment = findCurrentFragment()
        val followSwitch = Features.isEnabled()
        // Auto-switching needs the feature flag on, no explicit coordinates in the intent, and no
        // earlier switch. Example: opened via start() with the device near the KHC point while the
        // fragment shows TPC, selectCity(KHC) moves the spinner and its listener shows the KHC
        // fragment.
        if (followSwitch && !intent.hasExtra("key_latitude") && !locationHandled) {
            locationHandled = true
            val newCity = nearestProvider(location)
            if (newCity != fragment?.city()) {
                selectCity(newCity)
            }
        }
        (fragment as? MetroRouteFragment)?.updateLocation(location)
    }

    private fun selectCity(city: String) {
        metroSelectSpinner.setSelection(indexOfCity(city))
    }

    private fun selectWhenLaidOut(spinner: Spinner) {
        // If the spinner is already laid out, the hint shows now; otherwise a one-shot listener
        // removes itself on the first layout change and then shows it.
        if (ViewCompat.isLaidOut(spinner) && !spinner.isLayoutRequested) {
            showSwitchHint(spinner)
        } else {
            spinner.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    showSwitchHint(spinner)
                }
            })
        }
    }

    private fun showSwitchHint(spinner: Spinner) {
        SwitchHints.show(this, anchor = spinner, type = SwitchHints.Type.METRO_SWITCH)
    }

    private fun setupCitySpinner(spinner: Spinner, selectedCity: String) {
        val cities = resources.getStringArray(ResourceArrays.metroCityNames)
        // With only one city the spinner is hidden and the fragment is shown directly, after
        // resolveCity maps an unknown city to a valid one.
        if (cities.size > 1) {
            val citySpinnerAdapter = ArrayAdapter(
                    this, LayoutIds.spinnerItem, cities)
            citySpinnerAdapter.setDropDownViewResource(LayoutIds.spinnerDropdownItem)

            // indexOfCity turns an unknown city into position 0.
            spinner.setSelection(indexOfCity(selectedCity))
            spinner.adapter = citySpinnerAdapter
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The position indexes metroCityValues while the adapter shows metroCityNames,
                    // so the two arrays must list cities in the same order; an out-of-range
                    // position falls back to the first value.
                    val cities = resources.getStringArray(ResourceArrays.metroCityValues)
                    val city = cities.getOrNull(position) ?: cities[0]
                    showFragment(city)
                    // Only selections after the first are tracked.
                    if (!spinnerReady) {
                        trackCitySwitch(city)
                    }
                    spinnerReady = false
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // no value
                }
            }
            setDropdownOffset(spinner)
            selectCity(selectedCity)
        } else {
            spinner.visibility = View.GONE
            showFragment(resolveCity(selectedCity))
        }
    }

    private fun showFragment(city: String) {
        val container = ResourceIds.container
        val fragment = createFragment(city)
        if (fragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            // add is used for an empty container and replace otherwise; allowing state loss keeps
            // selections made after state is saved from throwing.
            if (findCurrentFragment() == null) {
                transaction.add(container, fragment)
            } else {
                transaction.replace(container, fragment)
            }
            transaction.commitAllowingStateLoss()
        }
    }

    private fun setupTabs(tab: MetroTab, layout: AppBarLayout, themeColors: ThemeColors) {
        tab.setOnTabSelectedListener(object: MetroTab.TabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                findCurrentFragment()?.selectTab(tab.position)
            }
        })
        // A null outline provider removes the app bar's elevation shadow.
        layout.outlineProvider = null
        layout.background = ThemeBackgrounds.background(this, themeColors)
    }


    private fun setDropdownOffset(spinner: Spinner) {
        // Shifts the dropdown 48dp left on top of any existing offset; at density 2.0 this adds
        // -96px.
        val offset = -UnitsUtils.dpToPx(48).toInt()
        spinner.dropDownHorizontalOffset += offset
    }

    private fun createFragment(city: String): MetroFragment? {
        // The city returned by metroTymetro gets its own fragment type. Other cities get a route
        // fragment, which is centred on the intent coordinates only when both extras are present
        // and differ from the -1.0 default.
        return if (LocationPermissions.metroTymetro() == city) {
            TymetroFragment.create(city)
        } else if (intent != null && intent.getDoubleExtra("key_longitude", -1.0) != -1.0 && intent.getDoubleExtra("key_latitude", -1.0) != -1.0) {
            MetroRouteFragment.createWithLocation(city, intent.getDoubleExtra("key_longitude", -1.0), intent.getDoubleExtra("key_latitude", -1.0))
        } else {
            MetroRouteFragment.create(city)
        }
    }

    private fun nearestProvider(location: Location): String {
        // Sorts the three points by distance from the device and takes the closest, so the list is
        // never empty; a null provider gives "".
        return locations.sortedBy {
            location.distanceTo(it)
        }[0].provider ?: ""
    }

    /**
     * An unknown city becomes the first configured value, or METRO_CITY_TPC if the array is empty.
     */
    private fun resolveCity(city: String): String {
        val values = resources.getStringArray(ResourceArrays.metroCityValues)
        return if (values.contains(city)) {
            city
        } else {
            values.firstOrNull() ?: LocationPermissions.METRO_CITY_TPC
        }
    }

    /**
     * Unknown cities map to index 0, so the spinner never receives -1.
     */
    private fun indexOfCity(city: String): Int {
        return resources.getStringArray(ResourceArrays.metroCityValues).indexOf(city).let {
            if (it == -1) 0 else it
        }
    }

    private fun findCurrentFragment(): MetroFragment? {
        return supportFragmentManager.findFragmentById(ResourceIds.container) as? MetroFragment
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, MetroActivity::class.java)
            ActivityLauncher.launch(context, intent)
        }

        /**
         * These coordinate extras make createFragment build a located route fragment and, through
         * the key_latitude check, turn off location-based city switching.
         */
        fun startWithLocation(context: Context, lng: Double, lat: Double, city: String) {
            val intent = Intent(context, MetroActivity::class.java)
            intent.putExtra("key_longitude", lng)
            intent.putExtra("key_latitude", lat)
            intent.putExtra("key_city", city)
            ActivityLauncher.launch(context, intent)
        }
    }
}
