/*
 * Registers itself with the SensorManager while at least one HeadingListener or SensorListener is
 * present. It uses the rotation vector sensor alone, or else the accelerometer and magnetometer
 * together. Each sensor event updates the rotation matrix, and getOrientation turns that matrix
 * into an azimuth. The azimuth is converted to degrees 0..360 and sent, with the last accuracy, to
 * both listener lists. The running flag keeps start and stopIfUnused from registering twice or
 * from unregistering while a listener still needs the sensors.
 */
package app.geo

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * The device's compass heading from its orientation sensors (rotation vector, else accelerometer
 * plus magnetometer), handed to the registered listeners in degrees 0..360 with the sensor
 * accuracy (SensorManager.SENSOR_STATUS_*). The sensors run only while a listener is registered.
 */
class UnitLabels(ctx: Context) : SensorEventListener {

    enum class SensorState { REGISTERED, NO_SENSOR }

    interface HeadingListener {
        fun onHeadingChanged(heading: Float, accuracy: Int)
        fun onAccuracyChanged(sensor: Int)
    }

    interface SensorListener {
        fun onHeadingChanged(heading: Float, accuracy: Int)
        fun onProviderStatusChanged(status: Int)
    }

    /**
     * Any of these is null when the device lacks the service or the sensor; hasSensor decides from
     * them whether a heading can be computed at all.
     */
    private val sensorManager = ctx.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private val rotationSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val accelSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    private val headingListeners = ArrayList<HeadingListener>()
    private val sensorListeners = ArrayList<SensorListener>()
    private var running = false

    private val rotation = FloatArray(9)
    private val orientation = FloatArray(3)
    /**
     * The latest accelerometer and magnetometer readings; both must have arrived before a rotation
     * matrix can be built from them.
     */
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null
    /**
     * Starts as unreliable until a non-accelerometer event or onAccuracyChanged sets it.
     */
    private var accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE

    private fun hasSensor() = rotationSensor != null || (accelSensor != null && magSensor != null)

    /**
     * Without a usable sensor the listener is not stored and NO_SENSOR is returned; a listener
     * added twice is kept once.
     */
    fun register(listener: HeadingListener): SensorState {
        if (!hasSensor()) return SensorState.NO_SENSOR
        if (!headingListeners.contains(listener)) headingListeners.add(listener)
        start()
        return SensorState.REGISTERED
    }

    fun unregister(listener: HeadingListener) {
        headingListeners.remove(listener)
        stopIfUnused()
    }

    /**
     * Unlike register, this keeps the listener even without a sensor, but in that case the sensors
     * are not started.
     */
    fun addListener(listener: SensorListener) {
        if (!sensorListeners.contains(listener)) sensorListeners.add(listener)
        if (hasSensor()) start()
    }

    fun removeListener(listener: SensorListener) {
        sensorListeners.remove(listener)
        stopIfUnused()
    }

    private fun start() {
        if (running) return
        val sm = sensorManager ?: return
        if (rotationSensor != null) {
            sm.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI)
        } else {
            sm.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_UI)
            sm.registerListener(this, magSensor, SensorManager.SENSOR_DELAY_UI)
        }
        running = true
    }

    private fun stopIfUnused() {
        if (running && headingListeners.isEmpty() && sensorListeners.isEmpty()) {
            sensorManager?.unregisterListener(this)
            running = false
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // The heading's accuracy is the magnetic part's; the accelerometer's does not matter.
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) accuracy = event.accuracy
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> SensorManager.getRotationMatrixFromVector(rotation, event.values)
            Sensor.TYPE_ACCELEROMETER -> {
                gravity = event.values.clone()
                // Returns without notifying until both readings exist, or when getRotationMatrix
                // cannot build a matrix from them.
                if (!fromAccelMag()) return
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                geomagnetic = event.values.clone()
                if (!fromAccelMag()) return
            }
            else -> return
        }
        SensorManager.getOrientation(rotation, orientation)
        // The azimuth comes in radians from -π to π; for example, -π/2 gives -90, which is stored
        // as 270.
        var heading = Math.toDegrees(orientation[0].toDouble()).toFloat()
        if (heading < 0) heading += 360f
        // Iterates over copies, so a listener can unregister from inside its callback without
        // disturbing the loop.
        for (l in ArrayList(headingListeners)) l.onHeadingChanged(heading, accuracy)
        for (l in ArrayList(sensorListeners)) l.onHeadingChanged(heading, accuracy)
    }

    private fun fromAccelMag(): Boolean {
        val g = gravity ?: return false
        val m = geomagnetic ?: return false
        return SensorManager.getRotationMatrix(rotation, null, g, m)
    }

    /**
     * HeadingListener gets onAccuracyChanged and SensorListener gets onProviderStatusChanged, both
     * with the new accuracy value.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        this.accuracy = accuracy
        for (l in ArrayList(headingListeners)) l.onAccuracyChanged(accuracy)
        for (l in ArrayList(sensorListeners)) l.onProviderStatusChanged(accuracy)
    }

    companion object {
        /** The label of a compass unit as [DistanceUnits.setCompassUnit] takes it. */
        @JvmStatic
        fun compassUnitLabel(ctx: Context, unit: Int): String =
            if (unit == DistanceUnits.COMPASS_MILS) DistanceFormatter.UnitType.MILS.label
            else DistanceFormatter.UnitType.DEGREES.label
    }
}
