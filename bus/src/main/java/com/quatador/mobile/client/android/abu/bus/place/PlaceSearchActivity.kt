/*
 * Lets the user pick a place. It takes a starting LatLng from its launch extras or the last known
 * location, then shows a Compose search screen. The screen's callbacks send the query text to the
 * ReportProcessor view model, and the screen reads that model's suggestion and route flows.
 * Picking a suggestion logs a tracking event, returns the place as the activity result and
 * finishes. Callers go through PlaceSearchResultContract or PlaceSearchLauncher, which write the
 * location with createArguments and read the result with getPlaceFromIntent.
 */
package com.quatador.mobile.client.android.abu.bus.place

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.model.GossipPlace
import theme.AppTheme
import extensions.put
import extensions.toLatLng
import ui.PlaceSearchScreen
import util.yi13nSend
import util.yi13nSendScreenView
import tracking.TrackingScreen as ScreenName
import tracking.ExtraKey as TrackingExtraKey
import tracking.TrackingScreen
import java.lang.ref.WeakReference
import permission.LocationPermissions
import base.BaseActivity

/**
 * Activity for searching places with auto-suggestions.
 * Uses Jetpack Compose for UI.
 */
class PlaceSearchActivity : BaseActivity() {

    private val viewModel: ReportProcessor by viewModels()
    /**
     * Set at the start of onCreate, before setContent, so every search callback reads an
     * initialized value.
     */
    private lateinit var location: LatLng
    private val trackingScreen = TrackingScreen.Autocomplete

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A location passed through createArguments takes priority; the last known location is
        // used only when the extras are missing or toLatLng yields null.
        location = intent.extras?.toLatLng()
            ?: LocationPermissions.lastLocation().let { 
                LatLng(it.latitude, it.longitude) 
            }

        // Searches with an empty query up front, so the suggestion and route flows have a first
        // result before the user types.
        viewModel.search("", location = location)

        setContent {
            AppTheme {
                // Kept with remember, not rememberSaveable, so the typed text survives
                // recomposition but not a configuration change.
                var query by remember { mutableStateOf("") }
                // Collection pauses while the activity is below STARTED and resumes afterwards.
                val suggestionState by viewModel.suggestionsFlow().collectAsStateWithLifecycle()
                val routeState by viewModel.routesFlow().collectAsStateWithLifecycle()

                // onInputTextChanged updates the text and searches, onSearchQueryChanged only
                // searches, and onSearchQueryRequested only clears the text. On selection, each
                // suggestion kind sends the same event with TYPE set to poi, stop or address.
                // recordSelection still runs after returnPlace, because finish does not stop the
                // lambda.
                PlaceSearchScreen(
                    source = trackingScreen,
                    query = query,
                    suggestionState = suggestionState,
                    routeState = routeState,
                    onInputTextChanged = {
                        query = it
                        viewModel.search(it, location = location)
                    },
                    onSearchQueryChanged = { viewModel.search(it, location = location) },
                    onSearchQueryRequested = { query = "" },
                    onSuggestionSelected = { preview ->
                        when (preview) {
                            is PlaceSuggestion.Poi -> yi13nSend("route_autocomplete_result") { source(trackingScreen); extras { put(TrackingExtraKey.TYPE, "poi") } }
                            is PlaceSuggestion.Stop -> yi13nSend("route_autocomplete_result") { source(trackingScreen); extras { put(TrackingExtraKey.TYPE, "stop") } }
                            is PlaceSuggestion.Outcome -> yi13nSend("route_autocomplete_result") { source(trackingScreen); extras { put(TrackingExtraKey.TYPE, "address") } }
                        }
                        returnPlace(GossipPlace.from(preview.payload()))
                        viewModel.recordSelection(preview.payload())
                    },
                    onStartLoading = { viewModel.clearSearch() },
                    onCancel = { viewModel.retry() },
                    onClose = { viewModel.dismiss() }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a screen view is logged again each time the activity comes back
        // to the foreground.
        yi13nSendScreenView(ScreenName.Autocomplete) { source(trackingScreen) }
    }

    private fun returnPlace(place: GossipPlace) {
        val resultIntent = Intent().apply {
            // This key must match the one read in getPlaceFromIntent.
            putExtra("bundle_key_result_place_search", place)
        }
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    class PlaceSearchResultContract : ActivityResultContract<LatLng, GossipPlace?>() {
        override fun createIntent(context: Context, currentLocation: LatLng): Intent {
            return Intent(context, PlaceSearchActivity::class.java).apply {
                putExtras(createArguments(currentLocation))
            }
        }

        /**
         * Returns null for a missing intent, for any result code other than RESULT_OK, or when
         * extraction throws. A cancelled search therefore reaches the caller as null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): GossipPlace? {
            if (intent == null) return null
            return if (resultCode == Activity.RESULT_OK) {
                try {
                    getPlaceFromIntent(intent)
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
        }
    }

    class PlaceSearchLauncher(
        activity: ComponentActivity,
        private val callback: ((GossipPlace?) -> Unit)? = null
    ) : DefaultLifecycleObserver {
        
        /**
         * Held weakly so the lifecycle observer does not keep the activity alive.
         */
        private val activityRef = WeakReference(activity)
        /**
         * Assigned only in onCreate. Calling launchSearch before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var launcher: ActivityResultLauncher<LatLng>

        init {
            activity.lifecycle.addObserver(this)
        }

        fun launchSearch(currentLocation: LatLng) {
            launcher.launch(currentLocation)
        }

        override fun onCreate(owner: LifecycleOwner) {
            super.onCreate(owner)
            // If the activity has already been collected, the launcher is never assigned.
            val activity = activityRef.get() ?: return
            launcher = activity.registerForActivityResult(PlaceSearchResultContract()) { result ->
                callback?.invoke(result)
            }
        }
    }

    companion object {
        fun createArguments(location: LatLng): Bundle {
            return Bundle().apply {
                // Written by the put extension and read back by toLatLng in onCreate.
                put(location)
            }
        }

        fun getPlaceFromIntent(intent: Intent): GossipPlace? {
            // The extra is read as a plain Parcelable and then type-checked, so a value of any
            // other type comes back as null.
            val result = intent.getParcelableExtra<Parcelable>("bundle_key_result_place_search")
            return if (result is GossipPlace) result else null
        }
    }
}
