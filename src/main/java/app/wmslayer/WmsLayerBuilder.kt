/*
 * Downloads a WMS capabilities document and walks it with a SAX handler that fills one
 * WmsCapabilities. The handler keeps the open element names in a path, the open Layer elements in
 * a stack, and the text seen since the last tag. A Layer is added when it starts, so parents come
 * before their nested layers. Its Name, Title, Abstract and scale limits are set as its direct
 * child elements close.
 */
package app.wmslayer

import app.geo.HttpClient
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler
import java.io.IOException
import java.io.StringReader
import javax.xml.parsers.SAXParserFactory
import kotlin.math.sqrt

/**
 * Reads the capabilities document of a WMS service.
 */
class WmsLayerBuilder {

    /** Downloads and reads the capabilities at [url]; throws IOException when it can't be had. */
    @Throws(IOException::class)
    fun build(url: String): WmsCapabilities {
        val result = HttpClient().fetchText(url, 10000, 10000)
        // A null body becomes an IOException rather than an empty document.
        val text = result.body ?: throw IOException("no capabilities from $url")
        return read(text)
    }

    @Throws(IOException::class)
    fun parse(url: String): WmsCapabilities? = build(url)

    /** Reads a capabilities document. */
    fun read(xml: String): WmsCapabilities {
        val handler = Handler()
        val factory = SAXParserFactory.newInstance()
        factory.isNamespaceAware = false
        factory.newSAXParser().parse(InputSource(StringReader(xml)), handler)
        return handler.capabilities
    }

    private class Handler : DefaultHandler() {
        val capabilities = WmsCapabilities()
        private val path = ArrayList<String>()
        private val layerStack = ArrayList<WmsCapabilities.WmsLayer>()
        private val text = StringBuilder()

        /**
         * Every external entity resolves to empty text, so a DOCTYPE's DTD is never fetched while
         * parsing.
         */
        override fun resolveEntity(publicId: String?, systemId: String?) = InputSource(StringReader(""))

        override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
            // substringAfter returns the whole name when there is no colon, so "wms:Layer" and
            // "Layer" match alike.
            val name = qName.substringAfter(':')
            text.setLength(0)
            when (name) {
                "WMT_MS_Capabilities", "WMS_Capabilities" -> capabilities.version = attributes.getValue("version")
                "Layer" -> {
                    val layer = WmsCapabilities.WmsLayer()
                    // scale limits are inherited from the enclosing layer
                    layerStack.lastOrNull()?.let {
                        layer.minScaleDenominator = it.minScaleDenominator
                        layer.maxScaleDenominator = it.maxScaleDenominator
                    }
                    layerStack.add(layer)
                    capabilities.addLayer(layer)
                }
                "OnlineResource" -> if (path.contains("GetMap") && capabilities.getMapUrl == null) {
                    // Only the first OnlineResource below a GetMap element is kept. The path holds
                    // only ancestors here, because the current name is added after this when.
                    capabilities.getMapUrl = attributes.getValue("xlink:href") ?: attributes.getValue("href")
                }
                "ScaleHint" -> layerStack.lastOrNull()?.let { layer ->
                    // 1.1.1 gives the ground size of a pixel's diagonal in metres
                    attributes.getValue("min")?.toDoubleOrNull()?.let { layer.minScaleDenominator = hintToScale(it) }
                    attributes.getValue("max")?.toDoubleOrNull()?.let { layer.maxScaleDenominator = hintToScale(it) }
                }
            }
            path.add(name)
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            val name = qName.substringAfter(':')
            // The closing element is removed first, so path.lastOrNull() below is its parent.
            path.removeAt(path.size - 1)
            val value = text.toString().trim()
            val layer = layerStack.lastOrNull()
            // only direct children of a Layer describe it
            if (layer != null && path.lastOrNull() == "Layer") {
                when (name) {
                    "Name" -> layer.name = value
                    "Title" -> layer.title = value
                    "Abstract" -> layer.abstractText = value
                    "MinScaleDenominator" -> value.toDoubleOrNull()?.let { layer.minScaleDenominator = it }
                    "MaxScaleDenominator" -> value.toDoubleOrNull()?.let { layer.maxScaleDenominator = it }
                }
            }
            if (name == "Layer") layerStack.removeAt(layerStack.size - 1)
            // Cleared on every tag, so an element's value is only the text after its last start or
            // end tag. For leaf elements such as Name, that is their whole content.
            text.setLength(0)
        }

        /**
         * Turns a ScaleHint into a scale denominator: dividing by the square root of 2 gives a
         * pixel's side, and dividing by 0.00028 m per pixel gives the scale. A hint of 1.0 gives 1
         * / 1.41421 / 0.00028 ≈ 2525.4.
         */
        private fun hintToScale(hint: Double): Double = hint / sqrt(2.0) / 0.00028
    }
}
