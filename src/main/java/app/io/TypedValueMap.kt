/*
 * Keeps named values in separate maps by type, so the same key can hold a boolean and a double
 * independently.
 */
package app.io

import app.geo.Logger

abstract class TypedValueMap {

    private val booleans: HashMap<String, Boolean> = HashMap()
    private val strings: HashMap<String, Any> = HashMap()
    private val doubles: HashMap<String, Double> = HashMap()
    private val dates: HashMap<String, Any> = HashMap()

    fun getDouble(key: String): Double {
        // Throws if the key is absent, so callers check hasDouble first.
        return doubles[key]!!
    }

    fun hasDouble(key: String): Boolean {
        return doubles.containsKey(key)
    }

    fun putBoolean(key: String, value: Boolean) {
        booleans[key] = value
    }

    fun putDouble(key: String, value: Double) {
        doubles[key] = value
    }

    /**
     * Text that cannot be parsed, such as "abc", is logged, and any earlier value for the key
     * stays in place.
     */
    fun putParsedDouble(key: String, doubleValue: String) {
        try {
            doubles[key] = doubleValue.toDouble()
        } catch (Ex: NumberFormatException) {
            Logger.logError(Ex)
        }
    }
}
