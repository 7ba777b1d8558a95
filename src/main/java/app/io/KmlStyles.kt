package app.io

import app.geo.KmlTags

/** The Style blocks and namespaces of the KML files the track exporters write. */
object KmlStyles {

    @JvmStatic
    fun kmlNamespace(): String = "xmlns=\"http://www.opengis.net/kml/2.2\""

    @JvmStatic
    fun gxNamespace(): String = "xmlns:gx=\"http://www.google.com/kml/ext/2.2\""

    /** The "track" line style referenced by the Placemark's styleUrl "#track". */
    @JvmStatic
    fun trackStyles(): String = lineStyle("track", "7f0000ff", 4f)

    /** A paddle icon named after the style id ("sh_grn-circle" -> grn-circle.png), anchored at its tip. */
    @JvmStatic
    fun iconStyle(id: String): String =
        iconStyle(id, "<hotSpot x=\"32\" y=\"1\" xunits=\"pixels\" yunits=\"pixels\"/>\n")

    /** The same icon, anchored at its centre. */
    @JvmStatic
    fun altIconStyle(id: String): String =
        iconStyle(id, "<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>\n")

    /**
     * A line style for gx:Track; [color] is ARGB and written as KML's aabbggrr. With [tour] the
     * style also carries the directional icon shown at the tour's moving position.
     */
    @JvmStatic
    fun trackLineStyle(id: String, color: Int, width: Float, tour: Boolean): String {
        val sb = StringBuilder(KmlTags.startTagWithAttr("Style", "id", id))
        if (tour) {
            sb.append(KmlTags.startTag("IconStyle"))
            sb.append(KmlTags.startTag("Icon"))
            sb.append(KmlTags.element("href", "http://earth.google.com/images/kml-icons/track-directional/track-0.png"))
            sb.append(KmlTags.endTag("Icon"))
            sb.append(KmlTags.endTag("IconStyle"))
        }
        sb.append(KmlTags.startTag("LineStyle"))
        sb.append(KmlTags.element("color", abgr(color)))
        sb.append(KmlTags.element("width", width.toString()))
        sb.append(KmlTags.endTag("LineStyle"))
        sb.append(KmlTags.endTag("Style"))
        return sb.toString()
    }

    private fun lineStyle(id: String, abgr: String, width: Float): String =
        KmlTags.startTagWithAttr("Style", "id", id) +
            KmlTags.startTag("LineStyle") +
            KmlTags.element("color", abgr) +
            KmlTags.element("width", width.toString()) +
            KmlTags.endTag("LineStyle") +
            KmlTags.endTag("Style")

    private fun iconStyle(id: String, hotSpot: String): String =
        KmlTags.startTagWithAttr("Style", "id", id) +
            KmlTags.startTag("IconStyle") +
            KmlTags.startTag("Icon") +
            KmlTags.element("href", "http://maps.google.com/mapfiles/kml/paddle/${id.removePrefix("sh_")}.png") +
            KmlTags.endTag("Icon") +
            hotSpot +
            KmlTags.endTag("IconStyle") +
            KmlTags.endTag("Style")

    private fun abgr(argb: Int): String {
        val a = argb ushr 24 and 0xff
        val r = argb shr 16 and 0xff
        val g = argb shr 8 and 0xff
        val b = argb and 0xff
        return String.format("%02x%02x%02x%02x", a, b, g, r)
    }
}
