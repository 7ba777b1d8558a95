/*
 * Checks WMS and WMTS tile sources that TileSourceFactory builds from a JSON service description,
 * and the layer list that WmsLayerBuilder reads from a capabilities document. description wraps a
 * type and its parameters in the result structure that fromJsonResult reads. isPng fetches a tile
 * url to confirm that the answer is a PNG image.
 */
package app.wmslayer

import app.geo.WmsCapabilitiesUrl
import com.miberen.mapapp.TileSourceFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer
import java.net.HttpURLConnection
import java.net.URL

/** WMS/WMTS layers from a service description and the services' capabilities. */
@RunWith(RobolectricTestRunner::class)
class WmsSourcesTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private fun isPng(url: String): Boolean {
        val c = URL(url).openConnection() as HttpURLConnection
        val bytes = c.inputStream.use { it.readBytes() }
        // PNG data begins with one byte followed by the letters PNG, so bytes 1 and 2 are
        // compared, and requiring more than 8 bytes ensures the full signature is present.
        return c.responseCode == 200 && bytes.size > 8 && bytes[1] == 'P'.code.toByte() && bytes[2] == 'N'.code.toByte()
    }

    /**
     * params.put adds the type to the passed object itself and returns it, so the caller's params
     * end up inside the description.
     */
    private fun description(type: String, params: JSONObject, url: String) = JSONObject()
        .put("ld", org.json.JSONArray().put("x"))
        .put("result", org.json.JSONArray().put(JSONObject().put("tsUrl", url).put("params", params.put("type", type))))

    @Test
    fun capabilitiesListTheLayersAndSourcesLoadTiles() {
        StandInServer.start()
        val capsUrl = WmsCapabilitiesUrl.build("https://tiles.example/wms1/wms?", "1.1.1")
        val caps = WmsLayerBuilder().build(capsUrl)
        assertEquals("Stand-in layer", caps.layerList()!!.findLayer("0")!!.title())
        assertNull(caps.layerList()!!.findLayer("nope"))

        val wms = TileSourceFactory.fromJsonResult(description("wms", JSONObject().put("crsEPSG", "3857")
            .put("imgFormat", "image/png").put("layers", "0").put("transparent", true), "https://tiles.example/wms?"), tmp.root)!!
        val url = wms.getTileUrl(1, 1, 1)!!
        // At zoom 1, tile x 1, y 1 is the south-east quarter of the web mercator square, whose
        // half-side is 20037508.34 m. Its box therefore runs from 0 to that value in easting and
        // from minus that value to 0 in northing.
        assertTrue(url, url.contains("LAYERS=0") && url.contains("SRS=EPSG:3857") && url.contains("BBOX=0.0,-2.0037508342789244E7,2.0037508342789244E7,0.0"))
        assertTrue(isPng(url))

        val wmts = TileSourceFactory.fromJsonResult(description("wmts", JSONObject().put("imgFormat", "image/png")
            .put("layers", "standin").put("style", "default").put("tileMatrixSetId", "GoogleMapsCompatible"),
            "https://tiles.example/wmts?SERVICE=WMTS&REQUEST=GetCapabilities"), tmp.newFolder())!!
        assertTrue(isPng(wmts.getTileUrl(2, 1, 3)!!))
    }

    @Test
    fun manualZoomSwitchAndUnknownTypes() {
        val src = TileSourceFactory.fromJsonResult(description("wms", JSONObject().put("subtype", "zldLayerSwitchManual")
            .put("crsEPSG", "4326").put("imgFormat", "image/png").put("layers", "A[0-3],B[4-16]"), "https://w/wms"), tmp.root)!!
        // The layers string ties layer A to zooms 0–3 and layer B to zooms 4–16, so zoom 3 picks
        // A, zoom 16 still picks B, and zoom 17 has no layer and therefore no url.
        assertTrue(src.getTileUrl(0, 0, 3)!!.contains("LAYERS=A&"))
        assertTrue(src.getTileUrl(0, 0, 16)!!.let { it.contains("LAYERS=B&") && it.contains("SRS=EPSG:4326") })
        assertNull(src.getTileUrl(0, 0, 17))
        assertNull(TileSourceFactory.createFromDescription(null, JSONObject().put("params", JSONObject().put("type", "x")), tmp.root))
    }
}
