/*
 * Keeps the latest compass heading from the rotation vector sensor while started, for a route
 * screen to compare with the road's direction. With no sensor manager or no rotation vector
 * sensor, [start] does nothing and [azimuth] stays null.
 */
package direction

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.quatador.mobile.client.android.abu.bus.BaseApplication

/**
 * Follows the device's compass heading between [start] and [stop], so a route screen can tell on
 * which side of the road its user stands. [State] names what the screen shows for a detection.
 */
class DirectionDetector : SensorEventListener {

    enum class State {
        ErrorNoSensor,
        UnknownSide,
        NoStopAround,
        Exception,
        OneStopStay,
        OneStopCross,
        TwoSameStopsStay,
        TwoSameStopsCross,
        TwoDiffStopsStay,
        TwoDiffStopsCross
    }

    private val sensorManager: SensorManager? =
        BaseApplication.instance.getSystemService(Context.SENSOR_SERVICE) as SensorManager?

    /** The heading in degrees from north, or null while no reading has come since [start]. */
    var azimuth: Float? = null
        private set

    fun start() {
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
        // Cleared so that a later start does not report a stale heading before its first reading.
        azimuth = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        val rotation = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        val orientation = SensorManager.getOrientation(rotation, FloatArray(3))
        // The azimuth comes in radians from -π to π, which is -180 to 180 in degrees; adding 360
        // and taking the remainder maps it to the range 0 up to 360, so -90 becomes 270.
        azimuth = (Math.toDegrees(orientation[0].toDouble()).toFloat() + 360f) % 360f
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }
}
