/*
 * Listens to every enabled location provider and checks the distance to the target each time the
 * scheduler's update reaches the alarm. A new fix is stored only when it is not older than the
 * current one. An immediate update is then scheduled through the service rather than checked
 * inline. The first check within the radius sets arrived, removes the listener and pending
 * updates, and rings through the scheduler; later calls do nothing. The listener is also removed
 * when the owner's lifecycle is destroyed.
 */
package com.quatador.mobile.client.android.abu.bus.core.alarm

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.quatador.mobile.client.android.abu.bus.R
import model.BusStopInfo

/**
 * The distance alarm: it follows the device's location and rings once it is within [radius]
 * metres of the point ([latitude], [longitude]), showing the distance left meanwhile. It stays,
 * rung, until it is cancelled; without location permission it is cancelled at once.
 */
class RadiusAlarm private constructor(
    private val context: Context,
    private val id: Int,
    private val stop: BusStopInfo,
    private val longitude: Double,
    private val latitude: Double,
    private val radius: Int,
    private val scheduler: ReportProcessor,
    owner: LifecycleOwner
) : IJetpackPack, LocationListener, DefaultLifecycleObserver {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var location: Location? = null
    private var arrived = false

    init {
        owner.lifecycle.addObserver(this)
    }

    override fun getId(): Int = id

    override fun getTimeTableInfo(): BusStopInfo = stop

    override fun start() {
        try {
            for (provider in locationManager.getProviders(true)) {
                // Seeds the position with the newest last-known fix across the providers, so a
                // reading shows before the first update arrives.
                locationManager.getLastKnownLocation(provider)?.let { if (isNewer(it)) location = it }
                // Requests an update every 10 s with no minimum distance, delivered on the main
                // looper, where the scheduler's handler also runs.
                locationManager.requestLocationUpdates(provider, INTERVAL_MILLIS, 0f, this, Looper.getMainLooper())
            }
        } catch (e: SecurityException) {
            // Without location permission, the alarm is ended. cancel posts the ending, so it runs
            // after start has returned.
            scheduler.cancel(id)
            return
        }
        update()
    }

    override fun update() {
        if (arrived) return
        val current = location
        if (current == null) {
            scheduler.notify(this, context.getString(R.string.alarm_no_location))
            return
        }
        val distance = FloatArray(1)
        Location.distanceBetween(current.latitude, current.longitude, latitude, longitude, distance)
        // distanceBetween fills the array with a distance in metres. With a 200 m radius, a fix
        // 180 m away arrives, while a fix at 250 m shows 250 metres left.
        if (distance[0] <= radius) {
            arrived = true
            stop()
            scheduler.arrive(this)
            return
        }
        scheduler.notify(this, context.getString(R.string.alarm_meters_left, distance[0].toInt()))
    }

    override fun stop() {
        locationManager.removeUpdates(this)
        scheduler.cancelUpdates(id)
    }

    override fun onSpeechToggled() {
        scheduler.refresh(this)
    }

    override fun onLocationChanged(location: Location) {
        if (!isNewer(location)) return
        this.location = location
        // The check runs through the service, like the other updates.
        scheduler.scheduleUpdate(id, 0)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        locationManager.removeUpdates(this)
    }

    private fun isNewer(candidate: Location) = location.let { it == null || candidate.time >= it.time }

    companion object {
        private const val INTERVAL_MILLIS = 10_000L

        fun create(
            context: Context,
            id: Int,
            stop: BusStopInfo,
            longitude: Double,
            latitude: Double,
            radius: Int,
            scheduler: ReportProcessor,
            owner: LifecycleOwner
        ): IJetpackPack = RadiusAlarm(context, id, stop, longitude, latitude, radius, scheduler, owner)
    }
}
