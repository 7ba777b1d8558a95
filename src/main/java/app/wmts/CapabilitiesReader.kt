/*
 * Downloads a WMTS capabilities XML document into a cache folder and parses it with a SAX handler
 * into a Capabilities object. readCapabilities builds the parser and a fresh CapabilitiesHandler,
 * calls downloadCapabilities to write the file, then streams that file through the handler. The
 * handler keeps nesting flags and "current" objects: startElement creates layers, tile matrix sets
 * and matrices and turns on text collection for leaf elements, characters fills a shared buffer,
 * and endElement moves the buffered text into the current object and attaches finished objects to
 * their parents. Each tile matrix gets a zoom level chosen by the ReaderConfig.
 */
package app.wmts

import app.geo.HttpClient
import app.geo.Logger
import app.geo.TileMatrixUtils
import model.BoundingBox
import app.geometry.BoundingBox2
import java.io.File
import java.io.IOException
import java.io.StringReader
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

class CapabilitiesReader(
    private val readerConfig: ReaderConfig
) {
    /**
     * Downloads the capabilities document from a given url into a given cache folder.
     * If the cache folder does not exist, it will be created.
     * Returns the downloaded file if successful (otherwise null).
     */
    private fun downloadCapabilities(
        url: String,
        targetDir: File
    ): File? {
        if (!targetDir.exists()) {
            // mkdirs also creates missing parent folders, and its result is not checked.
            targetDir.mkdirs()
        }

        return try {
            // The file name is fixed, so each download into the same folder overwrites the
            // previous document.
            val targetFile = File(targetDir, "capabilities.xml")
            val connection = client.downloadFile(url, targetFile)
            // When the client returns a connection, it is closed once the download call has
            // returned; a null connection is skipped and the file is still returned.
            connection?.disconnect()
            targetFile
        } catch (e: IOException) {
            Logger.logException(e)
            null
        }
    }


    /**
     * SAX callbacks share the flags and current-object fields below, so one handler instance must
     * be used for exactly one parse.
     */
    private class CapabilitiesHandler(
        private val readerConfig: ReaderConfig
    ) : DefaultHandler() {
        /**
         * Filled during the parse and read by readCapabilities only after parse returns.
         */
        val capabilities: Capabilities = Capabilities()

        /**
         * These point at the object being built and are replaced when a new matching start element
         * arrives; endElement writes child values into them.
         */
        private var currentLayer: Capabilities.Layer? = null
        private var currentTileSet: Capabilities.TileMatrixSet? = null
        private var currentTileMatrix: Capabilities.TileMatrix? = null

        /**
         * Element names are matched on qName, so the "ows:" prefixes must appear in the document
         * exactly as written in the when branches.
         */
        private var inLayer: Boolean = false
        private var inStyle: Boolean = false
        private var inWgs84Box: Boolean = false
        private var inBoundingBox: Boolean = false
        private var inTileMatrixSetLink: Boolean = false
        private var inTileMatrixSet: Boolean = false
        private var inTileMatrix: Boolean = false
        private var inOperationsMetadata: Boolean = false
        private var inOperation: Boolean = false
        private var inGetTileOperation: Boolean = false
        private var inAllowedValues: Boolean = false
        /**
         * Set by startElement for elements whose text is needed and cleared at the end of every
         * element, so only leaf text is buffered.
         */
        private var collectText: Boolean = false

        private val textBuffer: StringBuilder = StringBuilder()
        /**
         * Encoding and GetTile URL of the operation being read; both are reset when an
         * ows:Operation ends.
         */
        private var currentEncoding: Capabilities.Encoding? = null
        private var currentGetUrl: String? = null


        /**
         * Splits on single spaces and reads the first two numbers, e.g. "5.9 47.3" gives (5.9,
         * 47.3); too few parts, doubled spaces or non-numeric text give null instead of throwing.
         */
        private fun parseCorner(encoded: String): Pair<Double, Double>? {
            return try {
                val corners = encoded.split(" ")
                Pair(corners[0].toDouble(), corners[1].toDouble())
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Extracts the zoom level for a TileMatrix
         * Depending on the ReaderConfig this may be derived from the MatrixId or
         * calculated from the scaleDenominator
         *
         * @param tileMatrix TileMatrix to extract zoom level for
         * @return zoom level
         */
        private fun resolveZoomLevel(tileMatrix: Capabilities.TileMatrix): Int {
            // FromMatrixID with identifier "12" and zoomOffset 2 gives 14; a non-numeric
            // identifier throws NumberFormatException and a missing one throws
            // IllegalStateException. The other mode hands scaleDenominator and matrixWidth to
            // TileMatrixUtils.
            return when(readerConfig.zoomLevelDetermination) {
                ReaderConfig.ZoomLevelDetermination.FromMatrixID -> {
                    val owsId: String = tileMatrix.identifier ?: throw IllegalStateException("owsId not parseable as zoom !!")
                    owsId.toInt()+readerConfig.zoomOffset
                }
                ReaderConfig.ZoomLevelDetermination.CalcEPSG3857ZoomLevels -> {
                    TileMatrixUtils.zoomLevelFromScale(tileMatrix.scaleDenominator, tileMatrix.matrixWidth)
                }
            }
        }

        // External entities are never resolved
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource {
            // An empty source is returned for every external entity, so entity references read as
            // empty text.
            return InputSource(StringReader(""))
        }


        override fun characters(ch: CharArray, start: Int, length: Int) {
            // The parser may deliver one element's text in several chunks, so text is appended
            // rather than assigned.
            if (collectText) textBuffer.appendRange(ch, start, start + length)
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            when (qName) {
                "TopLeftCorner" -> {
                    // Splitting "-180 90 " and dropping trailing empty entries gives ["-180",
                    // "90"]; fewer than two parts leave the corner unchanged.
                    val tlc = textBuffer.toString().split(" ".toRegex())
                    val corner: Array<String> = tlc.dropLastWhile { it.isEmpty() }.toTypedArray() // remove trailing empty entries
                    if (corner.size >=2) {
                        currentTileMatrix?.let {
                            it.topLeftCorner[0] = corner[0].toDouble()
                            it.topLeftCorner[1] = corner[1].toDouble()
                        }
                    }
                }

                "TileHeight" -> currentTileMatrix?.tileHeight = textBuffer.toString().toInt()

                "TileMatrix" -> {
                    currentTileMatrix?.let {
                        // Resolved at the end of TileMatrix because the identifier, scale and
                        // width it needs come from child elements read earlier.
                        it.zoomLevel = resolveZoomLevel(it)
                        currentTileSet?.tileMatrices?.add(it)
                    }
                    inTileMatrix = false
                }

                "ScaleDenominator" -> {
                    // Malformed numeric text throws NumberFormatException here, and
                    // readCapabilities does not catch it.
                    val scaleDenominator = textBuffer.toString().toDouble()
                    currentTileMatrix?.scaleDenominator = scaleDenominator
                }

                "TileWidth" -> currentTileMatrix?.tileWidth = textBuffer.toString().toInt()

                "MatrixHeight" -> currentTileMatrix?.matrixHeight = textBuffer.toString().toInt()

                "MatrixWidth" -> currentTileMatrix?.matrixWidth = textBuffer.toString().toInt()

                "ows:SupportedCRS" -> {
                    // SupportedCRS is only recorded inside a TileMatrixSet definition; other
                    // occurrences are ignored.
                    if (inTileMatrixSet) {
                        currentTileSet?.addCrs(textBuffer.toString())
                    }
                }

                "ows:Identifier" -> {
                    // The same element feeds four targets depending on nesting: a matrix inside a
                    // set, the set itself, a layer, or the layer's legend holder when inside a
                    // Style.
                    if (inTileMatrix && inTileMatrixSet) {
                        currentTileMatrix?.identifier = textBuffer.toString()
                    }
                    if (inTileMatrixSet && !inTileMatrix) {
                        currentTileSet?.identifier = textBuffer.toString()
                    }
                    if (inLayer) {
                        if (!inStyle)
                            currentLayer?.identifier = textBuffer.toString()
                        else
                            currentLayer?.legendHolder?.identifier = textBuffer.toString()
                    }
                }

                "ows:Operation" -> {
                    // Clearing these stops the encoding or URL of one operation from being paired
                    // with values of the next.
                    this.inOperation = false
                    this.inGetTileOperation = false
                    currentEncoding = null
                    currentGetUrl = null
                }

                "ows:AllowedValues" -> this.inAllowedValues = false


                "ows:Value" -> {
                    // Only values inside the GetTile operation set an encoding, matched
                    // case-insensitively, so "RESTful" maps to REST; unrecognised values keep the
                    // previous encoding.
                    if (inGetTileOperation) {
                        when (textBuffer.toString().lowercase()) {
                            "kvp" -> {
                                currentEncoding = Capabilities.Encoding.KVP
                                capabilities.encodings.add(Capabilities.Encoding.KVP)
                            }
                            "rest", "restful" -> {
                                currentEncoding = Capabilities.Encoding.REST
                                capabilities.encodings.add(Capabilities.Encoding.REST)
                            }
                        }
                    }
                    // Both ows:Value and ows:Get store the pair, so the mapping is made whichever
                    // of the encoding and the href is known last; a later pair for the same
                    // encoding overwrites the earlier URL.
                    currentEncoding?.let {
                        currentGetUrl?.let { url ->
                            capabilities.urls[it] = url
                        }
                    }
                }

                "ows:Get" -> {
                    currentEncoding?.let {
                        currentGetUrl?.let { url ->
                            capabilities.urls[it] = url
                        }
                    }
                }

                "ows:OperationsMetadata" -> this.inOperationsMetadata = false

                "ows:Title" -> {
                    // Titles inside a Style are skipped so they do not overwrite the layer title.
                    if (inLayer && !inStyle) {
                        currentLayer?.title = textBuffer.toString()
                    }
                }

                "TileMatrixSet" -> {
                    // For a set definition (not a link), TileMatrixUtils returns height at index 0
                    // and width at index 1 before the set is added to the result.
                    if (inTileMatrixSet && !inTileMatrixSetLink) {
                        currentTileSet?.let {
                            val dimensions = TileMatrixUtils.matrixDimensions(it)
                            it.matrixHeight = dimensions[0]
                            it.matrixWidth = dimensions[1]
                            capabilities.tileMatrixSets.add(it)
                        }
                    }
                    // Inside a TileMatrixSetLink the element text is the name of a referenced set
                    // and is stored on the layer.
                    if (inLayer && inTileMatrixSetLink) {
                        currentLayer?.tileMatrixSetLinks?.add(textBuffer.toString())
                    }

                    // The SRID is parsed from the set identifier; this also runs when a link ends,
                    // reapplying it to the last defined set.
                    if (currentTileSet?.boundingBox != null && currentTileSet?.identifier != null) {
                        // Set SRID of BoundingBox
                        currentTileSet!!.boundingBox!!.srid = TileMatrixUtils.parseSrid(currentTileSet!!.identifier!!)
                    }

                    // Cleared for both definitions and links, since both open with the same
                    // element name.
                    inTileMatrixSet = false
                }
                "TileMatrixSetLink" -> inTileMatrixSetLink = false

                "ows:WGS84BoundingBox" -> {
                    inWgs84Box = false
                }
                "ows:BoundingBox" -> {
                    inBoundingBox = false
                }

                "Layer" -> {
                    // Each Layer start creates a new layer, so currentLayer is set whenever a
                    // Layer element closes.
                    capabilities.layers.add(currentLayer!!)
                    inLayer = false
                }
                "Style" -> {
                    inStyle = false
                }

                "ows:LowerCorner" -> {
                    // WGS84 corners are read as longitude then latitude: the first value becomes
                    // west, the second south.
                    if (inLayer && inWgs84Box) {
                        val corner = parseCorner(textBuffer.toString())
                        if (corner != null) {
                            currentLayer?.bounds?.apply { west = corner.first; south = corner.second }
                        }
                    } else if (inTileMatrixSet && inBoundingBox) {
                        // A tile matrix set's box is filled only if startElement created it inside
                        // that set.
                        val corner = parseCorner(textBuffer.toString())
                        if (corner != null) {
                            currentTileSet?.boundingBox?.let {
                                it.minX = corner.first
                                it.minY = corner.second
                            }
                        }
                    }
                }
                "ows:UpperCorner" -> {
                    if (inLayer && inWgs84Box) {

                        val corner = parseCorner(textBuffer.toString())
                        if (corner != null) {
                            // The upper corner gives east then north, mirroring the lower-corner
                            // order above.
                            currentLayer?.bounds?.apply { east = corner.first; north = corner.second }
                        }
                    } else if (inTileMatrixSet && inBoundingBox) {
                        val corner = parseCorner(textBuffer.toString())
                        if (corner != null) {
                            currentTileSet?.boundingBox?.let {
                                it.maxX = corner.first
                                it.maxY = corner.second
                            }
                        }
                    }
                }
            }

            // Reset after every element so text between later elements is not buffered.
            collectText = false
        }

        override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes?) {
            when (qName) {
                "Layer" -> {
                    currentLayer = Capabilities.Layer()
                    inLayer = true
                }

                "ows:OperationsMetadata" -> this.inOperationsMetadata = true
                "ows:Operation" -> {
                    // Only the exact attribute value "GetTile" enables encoding detection; other
                    // operations still set inOperation.
                    attributes?.getValue("name")?.let {
                        if (it == "GetTile") {
                            this.inGetTileOperation = true
                        }
                    }
                    inOperation = true

                }
                "ows:AllowedValues" -> this.inAllowedValues = true



                "ows:BoundingBox" -> {
                    // The flag is set even outside a set or layer, but endElement checks the
                    // enclosing context before using corner text.
                    if (inTileMatrixSet) {
                        currentTileSet?.boundingBox = BoundingBox2()
                    }
                    inBoundingBox = true
                }
                "ows:WGS84BoundingBox" -> {
                    if (inLayer) {
                        currentLayer?.bounds = BoundingBox()
                    }
                    inWgs84Box = true
                }


                // The start of a TileMatrixSetLink
                "TileMatrixSetLink" -> inTileMatrixSetLink = true
                // The start of a TileMatrixSet
                "TileMatrixSet" -> {
                    // Inside a link the element carries only a reference name, so its text is
                    // collected instead of creating a new set.
                    if (!inTileMatrixSetLink) {
                        currentTileSet = Capabilities.TileMatrixSet()
                    } else {
                        collectText = true
                    }
                    inTileMatrixSet = true
                }
                // the start of a TileMatrix
                "TileMatrix" -> {
                    // A TileMatrix outside a set gets no new object and keeps the previous
                    // currentTileMatrix.
                    if (inTileMatrixSet) {
                        currentTileMatrix = Capabilities.TileMatrix()
                    }
                    inTileMatrix = true
                }

                "ows:LowerCorner" -> collectText = true
                "ows:UpperCorner" -> collectText = true
                "ScaleDenominator" -> collectText = true
                "TopLeftCorner" -> collectText = true

                "ResourceURL" -> {
                    val url = Capabilities.ResourceUrl()
                    // Missing attributes give null values; a later ResourceURL in the same layer
                    // replaces the earlier one.
                    url.format = attributes!!.getValue("format")
                    url.resourceType = attributes.getValue("resourceType")
                    url.template = attributes.getValue("template")

                    if (currentLayer != null) {
                        currentLayer!!.resourceUrl = url
                    }
                }

                "ows:SupportedCRS" -> collectText = true
                "ows:Identifier" -> collectText = true
                "ows:Title" -> collectText = true

                "TileWidth" -> collectText = true
                "TileHeight" -> collectText = true
                "MatrixWidth" -> collectText = true
                "MatrixHeight" -> collectText = true
                "ows:Value" -> collectText = true

                "ows:Get" -> {
                    // The href is looked up by its qualified name "xlink:href".
                    currentGetUrl = attributes?.getValue("xlink:href")
                }

                "Style" -> {
                    if (inLayer) {
                        // Each Style replaces the layer's legend holder, so only the last style's
                        // legends remain.
                        currentLayer?.legendHolder = Capabilities.LegendHolder()
                    }
                    inStyle = true
                }

                "LegendURL" -> {
                    if (inLayer && inStyle) {
                        currentLayer?.legendHolder?.let {
                            val legendUrl = Capabilities.LegendUrl()
                            legendUrl.format = attributes?.getValue("format")
                            legendUrl.href = attributes?.getValue("xlink:href")
                            it.addLegendUrl(legendUrl)
                        }
                    }
                }
            }

            // Clearing at the start of a collected element keeps earlier text out of this
            // element's value.
            if (collectText) textBuffer.clear()

        }

    }

    /**
     * Chooses how resolveZoomLevel derives zoom levels; zoomOffset is added only in the
     * FromMatrixID mode.
     */
    class ReaderConfig(
        val zoomLevelDetermination: ZoomLevelDetermination,
        val zoomOffset: Int = 0
    ) {
        enum class ZoomLevelDetermination {
            FromMatrixID, // use TileMatrix id as zoom level
            CalcEPSG3857ZoomLevels // calculate zoom level based on scale denominator
        }
    }

    /**
     * Created on first use, which is the first download.
     */
    private val client: HttpClient by lazy { HttpClient() }

    /**
     * IOException and SAXException from reading or parsing the file are passed to the caller.
     */
    @Throws(IOException::class, SAXException::class)
    fun readCapabilities(
        uriString: String,
        cacheDir: File
    ): Capabilities? {
        return try {
            val factory = SAXParserFactory.newInstance()
            val saXParser = factory.newSAXParser()
            // A new handler per call is needed because its flags and buffers are never reset.
            val saxHandler = CapabilitiesHandler(readerConfig)
            val capabilities = downloadCapabilities(uriString, cacheDir)

            // Parsing happens only when the download returned a file that exists; otherwise the
            // result is null.
            if (capabilities != null && capabilities.exists()) {
                capabilities.inputStream().use { capabilitiesStream ->
                    saXParser.parse(InputSource(capabilitiesStream), saxHandler)
                }
                return saxHandler.capabilities
            } else null
        } catch (e: ParserConfigurationException) {
            // Only parser setup failures are logged and turned into null here.
            Logger.logException(e)
            null
        }
    }

    companion object

}
