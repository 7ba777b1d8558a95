package app.wmts

import model.BoundingBox
import app.geometry.BoundingBox2

/**
 * The parts of a WMTS capabilities document the app reads: layers, tile matrix sets and the
 * GetTile URLs by request encoding.
 */
class Capabilities {

    enum class Encoding {
        KVP, REST
    }

    val layers = ArrayList<Layer>()
    val tileMatrixSets = ArrayList<TileMatrixSet>()
    val encodings = LinkedHashSet<Encoding>()
    val urls = HashMap<Encoding, String>()

    class Layer {
        var identifier: String? = null
        var title: String? = null
        /** WGS84 bounds of the layer. */
        var bounds: BoundingBox? = null
        /** Identifiers of the tile matrix sets the layer is served in. */
        val tileMatrixSetLinks = ArrayList<String>()
        var resourceUrl: ResourceUrl? = null
        var legendHolder: LegendHolder? = null
    }

    class TileMatrixSet {
        var identifier: String? = null
        var boundingBox: BoundingBox2? = null
        val supportedCrs = ArrayList<String>()
        val tileMatrices = ArrayList<TileMatrix>()
        var matrixWidth = 0
        var matrixHeight = 0

        fun addCrs(crs: String) {
            supportedCrs.add(crs)
        }
    }

    class TileMatrix {
        var identifier: String? = null
        var scaleDenominator = 0.0
        /** x and y of the top left corner in the set's reference system. */
        val topLeftCorner = DoubleArray(2)
        var tileWidth = 0
        var tileHeight = 0
        var matrixWidth = 0
        var matrixHeight = 0
        var zoomLevel = 0
    }

    /** A REST URL template of a layer. */
    class ResourceUrl {
        var format: String? = null
        var resourceType: String? = null
        var template: String? = null
    }

    /** The legends of a layer's style. */
    class LegendHolder {
        var identifier: String? = null
        val legendUrls = ArrayList<LegendUrl>()

        fun addLegendUrl(url: LegendUrl) {
            legendUrls.add(url)
        }
    }

    class LegendUrl {
        var format: String? = null
        var href: String? = null
    }
}
