/*
 * Turns JSON tile-source descriptions into tile sources. fromJsonResult unwraps a response
 * envelope, raising any error message, taking the first result and the first "ld" entry as cache
 * location, then hands off to createFromDescription. That method picks a builder from params.type,
 * or "ts" when params are absent. Each builder reads "tsUrl", derives the cache suffix through
 * getSuffix and wraps the configured source. createUrlBuilder maps a URL scheme name to a builder
 * class and sends "wms" back through buildWmsSource.
 */
package com.miberen.mapapp

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import app.geo.JsonFields
import geo.JsonValues
import app.geo.Logger
import app.geo.WmsCapabilitiesUrl
import app.wmslayer.WmsLayerBuilder
import app.wmslayer.WmsSourceWrapper
import app.wmslayer.WmsTileSource
import app.wmslayer.WmsVersion
import app.wmslayer.ZoomSwitchSource
import app.wmts.CapabilitiesReader
import app.wmts.WmtsSourceWrapper
import app.wmts.WmtsTileSource

/**
 * Factory for creating instances of tile sources implementation.
 */
object TileSourceFactory {

    /**
     * An unknown type is logged and yields null, but the builders themselves throw when required
     * keys are missing.
     */
    fun createFromDescription(cacheLocation: String?, result: JSONObject, cacheDir: File): TileSource? {
        val sourceType = getSourceType(result)
        return when (sourceType) {
            "ts" -> buildTsSource(cacheLocation, result)
            "wmts" -> buildWmtsSource(cacheLocation, result, cacheDir)
            "wms" -> buildWmsSource(cacheLocation, result)
            else -> {
                Logger.warn("Can not build an instance for type $sourceType")
                null
            }
        }
    }

    fun fromJsonResult(json: JSONObject, cacheDir: File): TileSource? {
        // "result" must exist and be a JSONArray, or the cast fails before the error message is
        // even checked.
        val resultArray = json.get("result") as JSONArray

        val errMessage: String? = if (json.has("errorMessage")) {
            json.getString("errorMessage")
        } else {
            null
        }

        // A present errorMessage is raised as a plain Exception, so no result element is read.
        if (errMessage != null) {
            throw Exception(errMessage)
        }

        // Only the first result is used; an empty array makes getJSONObject(0) throw.
        val result = resultArray.getJSONObject(0)
        // The first "ld" entry becomes the cache location that getSuffix uses to resolve a
        // "suffixe" template.
        val ld: String? = getFirstLd(json)

        return createFromDescription(ld, result, cacheDir)
    }

    private fun getSourceType(description: JSONObject): String {
        return if (!description.has("params")) {
            "ts"
        } else {
            // With params present, "type" is required; getString throws if it is absent.
            description.getJSONObject("params").getString("type")
        }
    }

    private fun getFirstLd(description: JSONObject): String? {
        if (!description.has("ld")) {
            return null
        }
        val ldArray = description.getJSONArray("ld")
        if (ldArray.length() <= 0) {
            return null
        }
        return ldArray.getString(0)
    }

    private fun buildWmtsSource(cacheLocation: String?, description: JSONObject, cacheDir: File): WmtsSourceWrapper {
        val url = description.getString("tsUrl")
        val suffix = getSuffix(cacheLocation, description)
        // Zoom levels are computed as EPSG:3857 levels rather than read from the capabilities.
        val config = CapabilitiesReader.ReaderConfig(zoomLevelDetermination = CapabilitiesReader.ReaderConfig.ZoomLevelDetermination.CalcEPSG3857ZoomLevels)

        val reader = CapabilitiesReader(config)
        // The capabilities are fetched from tsUrl, with cacheDir passed to the reader.
        val cpts = reader.readCapabilities(url, cacheDir)
        val params = description.getJSONObject("params")
        val tileMatrixSetId = JsonFields.optString(params, "tileMatrixSetId")
        val style = JsonFields.optString(params, "style")

        // tileMatrixSetId and style are required; if either is absent, the !! throws
        // NullPointerException.
        val tileSource = WmtsTileSource(cpts!!, tileMatrixSetId!!, style!!)
        if (params.has("imgFormat")) {
            val format = params.getString("imgFormat")
            tileSource.imgFormat = format
        }

        if (params.has("layers")) {
            tileSource.layers = params.getString("layers")
        }
        val wmtsWrapper = WmtsSourceWrapper(tileSource)
        wmtsWrapper.setSuffix(suffix)
        return wmtsWrapper
    }

    /**
     * Create (proxy) a WMS tile source.
     */
    private fun buildWmsSource(cacheLocation: String?, description: JSONObject): WmsSourceWrapper {
        val url = description.getString("tsUrl")
        // When called from createUrlBuilder, the synthetic description has neither "suffix" nor
        // "suffixe", so the suffix is null there.
        val suffix = getSuffix(cacheLocation, description)

        // This check runs after tsUrl is read, so a missing tsUrl fails first with a
        // JSONException.
        if (!description.has("params")) {
            throw IllegalStateException("Params needed to configure new wms tile url builder")
        }

        val params = description.getJSONObject("params")

        val type = JsonFields.optString(params, "subtype")
        val version = getWmsVersion(params)

        val crsStr = params.getString("crsEPSG")
        val epsg = crsToEpsg(crsStr)

        val layers = JsonFields.optString(params, "layers")
        val imgFormat = params.getString("imgFormat")

        val transparent = JsonValues.getBoolean(params, "transparent", false)
        val styles = JsonFields.getStringOrDefault(params, "style", "")

        // The scale-denominator switch applies only with version "1.3.0"; that subtype with any
        // other version falls through to a plain WMS source.
        return when {
            "zldLayerSwitchManual" == type -> {
                requireNotNull(layers) { "layers parameter must be given!" }

                // This branch fixes the WMS version to V1_1_1 whatever params.version holds, and
                // the whole layers string is passed as given before it is parsed into a zoom map
                // below.
                val source = WmsTileSource(wmsVersion = WmsVersion.V1_1_1, baseURL = url, epsgCode = epsg, layer = layers, imgFormat = imgFormat, style = styles)

                source.suffix = suffix

                val manLayers = parseLayerMap(layers)
                ZoomSwitchSource.createManual(source, manLayers)
            }
            "zldLayerSwitchFromScaleDenom" == type && "1.3.0" == version -> {
                val lb = WmsLayerBuilder()
                // The layer list comes from the 1.3.0 capabilities document built from tsUrl
                // rather than from the layers parameter.
                val cpts = lb.build(url = WmsCapabilitiesUrl.build(url, "1.3.0"))

                val source = ZoomSwitchSource.createFromScaleDenom(cpts, epsg, imgFormat)

                source.suffix = suffix
                source
            }
            else -> {
                val wmsTS = WmsTileSource.create(version, url, epsg, layers, imgFormat, styles)
                // transparent defaults to false when the key is absent.
                wmsTS.setTransparent(transparent)
                wmsTS.suffix = suffix
                WmsSourceWrapper(wmsTS)
            }
        }
    }

    /**
     * Get the value of ":suffix" included in the description or generated
     * from the ":suffixe"-value.
     *
     * @param description the description of the wms tile source
     * @param cl the cache location
     * @return null or the calculated value of ":suffix"
     */
    private fun getSuffix(cl: String?, description: JSONObject): String? {
        // An explicit "suffix" wins verbatim. Otherwise a "suffixe" template is resolved against
        // the cache location, and a template error is logged and gives null. With neither key the
        // result is null. A template with a null cache location throws at cl!!.
        val suffix = JsonFields.optString(description, "suffix") ?: return JsonFields.optString(description, "suffixe")?.let {
            try {
                UrlTemplate.resolve(it, cl!!)
            } catch (e: UrlTemplate.UrlTemplateException) {
                Logger.error(e)
                null
            }
        }

        return suffix
    }

    /**
     * Create (proxy) a tile source.
     */
    private fun buildTsSource(cacheLocation: String?, description: JSONObject): TileSource {
        val params = if (description.has("params")) {
            description.getJSONObject("params")
        } else null
        // subtype defaults to "osm"; an unrecognised subtype makes createUrlBuilder throw
        // IllegalArgumentException.
        val subtype = if (params != null && params.has("subtype")) {
            params.getString("subtype")
        } else {
            "osm"
        }
        val url = description.getString("tsUrl")
        val suffix = getSuffix(cacheLocation, description)
        return createUrlBuilder(subtype, url, suffix)
    }

    /**
     * Build a url builder tile source for the given url scheme.
     */
    fun createUrlBuilder(type: String, baseURL: String, suffix: String? = null): TileSource = when (type) {
        "bing" -> TileUrlBuilder.BingUrlBuilder(baseURL, suffix, false)
        "osm" -> TileUrlBuilder.OsmUrlBuilder(baseURL, suffix)
        "google" -> TileUrlBuilder.GoogleUrlBuilder(baseURL, suffix)
        "tms" -> TileUrlBuilder.TmsUrlBuilder(baseURL, suffix)
        "zyx" -> TileUrlBuilder.ZyxUrlBuilder(baseURL, suffix)
        // a WMS layer the user added keeps its GetMap parameters in the suffix
        "wms" -> buildWmsSource(null, JSONObject().put("tsUrl", baseURL).put("params", JSONObject(suffix!!)))
        else -> throw IllegalArgumentException("unknown url scheme: $type")
    }

    /**
     * Translate crs-string to epsg int-code.
     */
    private fun crsToEpsg(crs: String): Int {
        // The code must be a bare number string; a prefixed form such as "EPSG:3857" or any
        // unlisted code throws IllegalArgumentException.
        return when (crs) {
            "3857" -> 3857
            "4326" -> 4326
            "900913" -> 900913
            "102100" -> 102100
            "102113" -> 102113
            else -> throw IllegalArgumentException("unsupported crs: $crs")
        }
    }

    /**
     * Get the version, if included in the params. Defaults to "1.1.1".
     */
    private fun getWmsVersion(params: JSONObject): String {
        return if (params.has("version")) {
            params.getString("version")
        } else {
            "1.1.1"
        }
    }

    /**
     * Parse a string in the format
     * "AA[0-3],BB[4-16],CCC[17],DDDD[18]"
     */
    private fun parseLayerMap(layerMap: String): HashMap<Int, String> {
        // For example, "AA[0-3],BB[4-16]" maps zoom levels 0..3 to "AA" and 4..16 to "BB". A later
        // token overwrites an earlier one for the same level.
        val result = HashMap<Int, String>()
        val tokens = Regex(",").split(layerMap, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (token in tokens) {
            val trimmed = token.trim()

            var pos = 0
            // Both searches start at index 0, so they find the first '[' and the first ']' in the
            // token.
            val s1: Int = trimmed.indexOf('[', pos, false)
            pos = 0
            val s2: Int = trimmed.indexOf(']', pos, false)
            // Tokens without both brackets are skipped silently.
            if (s1 == -1 || s2 == -1) continue

            val layerId = trimmed.substring(0, s1)
            val indices = trimmed.substring(s1 + 1, s2)

            if (indices.contains("-", false)) {
                // A range like "3-" splits to a single element after empty trailing parts are
                // dropped, so minMax[1] throws.
                val minMax = Regex("-").split(indices, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                val min = Integer.parseInt(minMax[0].trim())
                val max = Integer.parseInt(minMax[1].trim())
                // If min exceeds max the range is empty and nothing is assigned.
                for (i in min..max) {
                    result[i] = layerId
                }
            } else {
                // A single index is not trimmed, so spaces inside the brackets make parseInt throw
                // NumberFormatException.
                val idx = Integer.parseInt(indices)
                result[idx] = layerId
            }
        }
        return result
    }
}
