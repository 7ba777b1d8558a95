package app.wmslayer

/**
 * The parts of a WMS capabilities document the app reads: the version, the GetMap address and
 * the layers (nested layers listed in document order).
 */
class WmsCapabilities {

    var version: String? = null

    /** The address GetMap requests go to. */
    var getMapUrl: String? = null

    private val layers = ArrayList<WmsLayer>()

    fun addLayer(layer: WmsLayer) {
        layers.add(layer)
    }

    /** The layers, or null if the document names none. */
    fun layerList(): LayerList? = if (layers.isEmpty()) null else LayerList(layers)

    class LayerList(val layers: List<WmsLayer>) {
        /** The layer whose name is [id], or null. */
        fun findLayer(id: String): WmsLayer? = layers.firstOrNull { it.name == id }
    }

    class WmsLayer {
        var name: String? = null
        var title: String? = null
        var abstractText: String? = null
        /** Scale range the layer is drawn at; without limits 0 .. infinity. */
        var minScaleDenominator = 0.0
        var maxScaleDenominator = Double.POSITIVE_INFINITY

        fun title(): String? = title

        fun abstract(): String? = abstractText
    }
}
