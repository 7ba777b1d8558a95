/*
 * Converts x/y values between WGS84 longitude/latitude and coordinate systems keyed by integer
 * codes, using proj4j. It also answers lookups about those codes: label, datum, units and whether
 * the system is geographic. getProj4String is the one table that both the lookups and the
 * transforms read. Transforms are built from its strings and, on request, kept in transformCache
 * keyed by code and direction. Codes 4267 and 27700 go to transformNative instead, which throws
 * IllegalStateException in this class. Every transform writes through two ProjCoordinate objects
 * shared by all calls.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.Logger
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateReferenceSystem
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate

/**
 * Helper class providing functions related to projections.
 */
open class ProjectionManager protected constructor() {

    companion object {

        /**
         * The lazy delegate creates the instance on first access. getInstance always yields a
         * plain ProjectionManager, never a subclass.
         */
        private val instance = lazy { ProjectionManager() }

        fun getInstance(): ProjectionManager{
            return instance.value
        }

        private val transformFactory = CoordinateTransformFactory()
        private val crsFactory = CRSFactory()

        /**
         * This is a plain membership test, separate from the tables below. 3857 appears in both,
         * while 900913 appears only here.
         */
        fun isWebMercator(pType: Int): Boolean {
            return when (pType) {
                3785, 3857, 41001, 54004, 102113, 900913 -> true
                else -> false
            }
        }
    }

    /**
     * The key is pType for the direction from WGS84 to the target and -pType for the reverse. For
     * example, 3857 to WGS84 is stored under -3857. Entries are never removed.
     */
    private val transformCache: HashMap<Int, CoordinateTransform> = HashMap()
    /**
     * These are scratch coordinates reused by transform and transformTo. Each call overwrites
     * them.
     */
    private val inputCoord = ProjCoordinate()
    private val resultCoord: ProjCoordinate = ProjCoordinate()

    /**
     * With fromWGS true, the source is trgt and the result is WGS84. Any exception is logged and
     * null returned with nothing cached. pType is used only as the cache key, so getTransform
     * passes its signed key.
     */
    private fun createTransform(pType: Int, projParams: String, cache: Boolean, fromWGS: Boolean): CoordinateTransform? {
        try {
            val src = crsFactory.createFromParameters("WGS84", "+proj=longlat +ellps=WGS84 +datum=WGS84")
            val trgt = parseCrs(projParams)
            val result = when (fromWGS) {
                true -> transformFactory.createTransform(trgt, src)
                false -> transformFactory.createTransform(src, trgt)
            }
            if (cache) {
                transformCache[pType] = result
            }
            return result
        } catch (e: Exception) {
            Logger.logException(e)
            return null
        }
    }

    private fun parseCrs(projParams: String): CoordinateReferenceSystem {
        // Text with neither "+" nor "=" is treated as a system name. Anything else, such as
        // "+proj=utm +zone=33", is parsed as proj4 parameters.
        return if (projParams.indexOf("+") < 0 && projParams.indexOf("=") < 0) {
            crsFactory.createFromName(projParams)
        } else {
            crsFactory.createFromParameters("Anon", projParams)
        }
    }

    /**
     * The cache is checked first. An unknown code returns null without touching the cache. A
     * failed creation also returns null and, since only successes are cached, is retried on the
     * next call.
     */
    private fun getTransform(pType: Int, fromWGS: Boolean): CoordinateTransform? {
        val key = when (fromWGS) {
            true -> -pType
            else -> pType
        }
        if (transformCache.containsKey(key)) {
            return transformCache[key]
        }
        val projParams = getProj4String(pType)
        if (null == projParams) {
            return null
        }
        return createTransform(key, projParams, true, fromWGS)
    }

    private fun datumNameOf(datum: Int): String? = when (datum) {
        27 -> "NAD27"
        83 -> "NAD83"
        84 -> "WGS84"
        else -> null
    }

    private fun getUnitsParam(spec: String?): String? = extractParam(spec, "+units=")

    /**
     * Example: spec "+proj=utm +zone=33 +units=m" with param "+proj=" gives pos 0 and start 6. The
     * first space after that ends the value, so "utm" is returned. With no following space, the
     * value runs to the end.
     */
    private fun extractParam(spec: String?, param: String?): String? {
        if (spec == null || param == null) return null
        val pos = spec.indexOf(param)
        if (pos == -1) return null
        val start = pos + param.length
        val end = spec.indexOf(' ', start)
        return spec.substring(start, if (end == -1) spec.length else end)
    }

    private fun isNadOrOsgb(pType: Int): Boolean {
        return pType == 4267 || pType == 27700
    }

    /**
     * Returns 0 when the code is unknown or its string has no +datum=. For example, 2180 gives 0
     * and 4267 gives 27.
     */
    fun getDatumCode(pType: Int): Int {
        val proj4 = getProj4String(pType) ?: return 0
        return parseDatumCode(proj4)
    }

    /**
     * The match is case-insensitive. "+datum=NAD83 +units=m" cuts at the first space after the key
     * and yields 83. Any other datum name yields 0.
     */
    fun parseDatumCode(proj4String: String): Int {
        val pos = proj4String.indexOf("+datum=")
        if (pos == -1) return 0
        val end = proj4String.indexOf(' ', pos + 1)
        val value = if (end == -1) proj4String.substring(pos + "+datum=".length) else proj4String.substring(pos + "+datum=".length, end)
        val datum = value.trim()
        return when {
            "wgs84".equals(datum, true) -> 84
            "nad27".equals(datum, true) -> 27
            "nad83".equals(datum, true) -> 83
            else -> 0
        }
    }

    /**
     * The argument is first read as a datum code, and only 27, 83 and 84 have names. Otherwise it
     * is read as a projection code, and the datum in its proj4 string is named. For example, 84
     * gives "WGS84", 4269 gives "NAD83" and 2180 gives null.
     */
    fun getDatumNameForCode(datum: Int): String? = datumNameOf(datum) ?: datumNameOf(getDatumCode(datum))


    fun toCodeString(pType: Int): String? {
        // Only 100000 has no code string. Every other value becomes its decimal text.
        return if (pType == 100000) null else pType.toString()
    }

    fun getLabel(ctx: Context, pType: Int): String {
        // Unlisted codes fall back to label_other_projection, including 4647, which does have a
        // proj4 string.
        return when (pType) {
            2180 -> ctx.getString(R.string.label_epsg_2180)
            2193 -> ctx.getString(R.string.label_epsg_2193)
            2263 -> ctx.getString(R.string.label_epsg_2263)
            3006 -> ctx.getString(R.string.label_epsg_3006)
            3347 -> ctx.getString(R.string.label_epsg_3347)
            3348 -> ctx.getString(R.string.label_epsg_3348)
            3395 -> ctx.getString(R.string.label_epsg_3395)
            3857 -> "3857"
            3978 -> ctx.getString(R.string.label_epsg_3978)
            4267 -> "EPSG:4267"
            4269 -> "EPSG:4269"
            4283 -> "EPSG:4283"
            4326 -> ctx.getString(R.string.label_epsg_4326)
            25830 -> ctx.getString(R.string.label_epsg_25830)
            25831 -> ctx.getString(R.string.label_epsg_25831)
            25832 -> ctx.getString(R.string.label_epsg_25832)
            25833 -> ctx.getString(R.string.label_epsg_25833)
            27700 -> "OS National Grid Reference"
            28992 -> "Amersfoort / RD New"
            32118 -> ctx.getString(R.string.label_epsg_32118)
            100000 -> ctx.getString(R.string.label_proj_100000)
            else -> ctx.getString(R.string.label_other_projection)
        }
    }

    fun getProj4String(pType: Int): String? {
        // 3006 and 25833 share one definition. Any unlisted code returns null, which the callers
        // treat as unsupported.
        return when (pType) {
            2180 -> "+proj=tmerc +lat_0=0 +lon_0=19 +k=0.9993 +x_0=500000 +y_0=-5300000 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            2193 -> "+proj=tmerc +lat_0=0 +lon_0=173 +k=0.9996 +x_0=1600000 +y_0=10000000 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            2263 -> "+proj=lcc +lat_1=41.03333333333333 +lat_2=40.66666666666666 +lat_0=40.16666666666666 +lon_0=-74 +x_0=300000.0000000001 +y_0=0 +ellps=GRS80 +datum=NAD83 +to_meter=0.3048006096012192 +no_defs"
            3006, 25833 -> "+proj=utm +zone=33 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            3347 -> "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=63.390675 +lon_0=-91.86666666666666 +x_0=6200000 +y_0=3000000 +ellps=GRS80 +datum=NAD83 +units=m +no_defs"
            3348 -> "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=63.390675 +lon_0=-91.86666666666666 +x_0=6200000 +y_0=3000000 +ellps=GRS80 +units=m +no_defs"
            3395 -> "+proj=merc +lon_0=0 +k=1 +x_0=0 +y_0=0 +datum=WGS84 +units=m +no_defs"
            3857 -> "+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 +x_0=0.0 +y_0=0 +k=1.0 +units=m +nadgrids=@null +wktext  +no_defs"
            3978 -> "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=49 +lon_0=-95 +x_0=0 +y_0=0 +datum=NAD83 +units=m +no_defs"
            4267 -> "+proj=longlat +datum=NAD27 +no_defs"
            4269 -> "+proj=longlat +datum=NAD83 +no_defs"
            4283 -> "+proj=longlat +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +no_defs"
            4326 -> "+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs"
            4647 -> "+proj=tmerc +lat_0=0 +lon_0=9 +k=0.9996 +x_0=32500000 +y_0=0 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            25830 -> "+proj=utm +zone=30 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            25831 -> "+proj=utm +zone=31 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            25832 -> "+proj=utm +zone=32 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            27700 -> "+proj=tmerc +lat_0=49 +lon_0=-2 +k=0.9996012717 +x_0=400000 +y_0=-100000 +datum=OSGB36 +units=m +no_defs"
            28992 -> "+proj=sterea +lat_0=52.15616055555555 +lon_0=5.38763888888889 +k=0.9999079 +x_0=155000 +y_0=463000 +ellps=bessel +towgs84=565.417,50.3319,465.552,-0.398957,0.343988,-1.8774,4.0725 +units=m +no_defs"
            32118 -> "+proj=lcc +lat_1=41.03333333333333 +lat_2=40.66666666666666 +lat_0=40.16666666666666 +lon_0=-74 +x_0=300000 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs"
            100000 -> "+proj=lcc +lat_1=20 +lat_2=60 +lat_0=40 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs"
            else -> null
        }
    }

    fun getProjParam(params: String?): String? = extractParam(params, "+proj=")

    /**
     * 2180 gives "m". 4326 and 2263 give null, because their strings carry no +units=.
     */
    fun getUnitsFor(pType: Int): String? = getUnitsParam(getProj4String(pType))

    /**
     * This warms the cache only for the direction from WGS84 to the target. The reverse transform
     * is still built on first use.
     */
    fun preloadTransform(pType: Int) {
        getTransform(pType, false)
    }

    fun isGeographic(pType: Int): Boolean {
        // An unknown code throws IllegalArgumentException. Every listed string contains "+proj=",
        // so the !! holds for known codes. 4267, 4269, 4283 and 4326 are geographic.
        val proj4 = getProj4String(pType) ?: throw IllegalArgumentException("illegal pType!")
        val proj = getProjParam(proj4.trim())!!
        return "longlat".equals(proj, true) || "latlon".equals(proj, true)
    }

    /**
     * Transforms the given x/y values between WGS84 and the crs given by [pType]. The result is written to
     * the first two elements of the provided [result] array.
     *
     * @param pType
     * the epsg code of the crs.
     * @param x
     * the x-value
     * @param y
     * the y-value
     * @param result
     * the array where the result is written to. It must be of size 2 or greater. Your responsibility - no checks taking place!
     * @param fromWGS if true, x/y are given in the crs of [pType] and transformed to WGS84, otherwise x/y are WGS84 values
     * transformed to the crs of [pType].
     * @param cacheTransform if set to true, the transformation is cached for later usage.
     */
    fun transform(pType: Int, x: Double, y: Double, result: DoubleArray, fromWGS: Boolean = false, cacheTransform: Boolean = false) {
        // This branch ignores cacheTransform and builds nothing here.
        if (isNadOrOsgb(pType)) {
            val from: String?
            val to: String?
            if (fromWGS) {
                from = getProj4String(pType)
                to = getProj4String(4326)
            } else {
                from = getProj4String(4326)
                to = getProj4String(pType)
            }
            transformNative(from, to, x, y, result)
        } else {
            val transform: CoordinateTransform?
            if (cacheTransform) {
                // On the cached path, a null from getTransform (unknown code or failed creation)
                // makes transform!! throw NullPointerException. On the uncached path, an unknown
                // code throws IllegalStateException before anything is built.
                transform = getTransform(pType, fromWGS)
            } else {
                val proj4String = getProj4String(pType) ?: error("No proj4 definition found for $pType")
                transform = createTransform(pType, proj4String, false, fromWGS)
            }
            inputCoord.x = x
            inputCoord.y = y
            transform!!.transform(inputCoord, resultCoord)
            // Only result[0] and result[1] are written. Any further elements stay as they were.
            result[0] = resultCoord.x
            result[1] = resultCoord.y
        }
    }

    /**
     * The base version always throws. It is open so a subclass can supply a native implementation
     * for the codes routed here.
     */
    protected open fun transformNative(from: String?, to: String?, x: Double, y: Double, result: DoubleArray) {
        error("native lib proj calls not available!")
    }

    /**
     * A new transform is built from toSpec on every call and never cached. proj4j exceptions
     * propagate instead of being logged. fromWGS has the same meaning as in transform.
     */
    open fun transformTo(toSpec: String, x: Double, y: Double, result: DoubleArray, fromWGS: Boolean) {
        val src = crsFactory.createFromParameters("WGS84", "+proj=longlat +ellps=WGS84 +datum=WGS84")
        val trgt = parseCrs(toSpec)
        val converter = when (fromWGS) {
            true -> transformFactory.createTransform(trgt, src)
            false -> transformFactory.createTransform(src, trgt)
        }
        inputCoord.x = x
        inputCoord.y = y
        converter.transform(inputCoord, resultCoord)
        result[0] = resultCoord.x
        result[1] = resultCoord.y
    }
}
