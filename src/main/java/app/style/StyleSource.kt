package app.style

import model.GeoPoint
import org.json.JSONArray
import org.json.JSONObject

/**
 * The elements of a shape file, read from its GeoJSON text (a FeatureCollection, a Feature or a
 * bare geometry): points, lines (polylines) and areas (features, their outer rings) with their holes
 * (rings); vertices are the corners of the lines and areas. A text that is no JSON throws.
 */
class StyleSource(val geoJson: String) {
    val points = ArrayList<GeoPoint>()
    val polylines = ArrayList<List<GeoPoint>>()
    val features = ArrayList<List<GeoPoint>>()
    val rings = ArrayList<List<GeoPoint>>()
    val vertices = ArrayList<GeoPoint>()

    init {
        add(JSONObject(geoJson))
    }

    fun isEmpty() = points.isEmpty() && polylines.isEmpty() && features.isEmpty()

    /** All points, the corners of lines and areas included. */
    fun allPoints(): List<GeoPoint> = points + vertices

    private fun add(o: JSONObject) {
        val c = o.optJSONArray("coordinates")
        when (o.optString("type")) {
            "FeatureCollection" -> o.getJSONArray("features").let { a -> for (i in 0 until a.length()) add(a.getJSONObject(i)) }
            "Feature" -> o.optJSONObject("geometry")?.let { add(it) }
            "GeometryCollection" -> o.getJSONArray("geometries").let { a -> for (i in 0 until a.length()) add(a.getJSONObject(i)) }
            "Point" -> points.add(point(c!!))
            "MultiPoint" -> for (i in 0 until c!!.length()) points.add(point(c.getJSONArray(i)))
            "LineString" -> polylines.add(line(c!!))
            "MultiLineString" -> for (i in 0 until c!!.length()) polylines.add(line(c.getJSONArray(i)))
            "Polygon" -> area(c!!)
            "MultiPolygon" -> for (i in 0 until c!!.length()) area(c.getJSONArray(i))
        }
    }

    private fun point(c: JSONArray) = GeoPoint(c.getDouble(1), c.getDouble(0))

    private fun line(c: JSONArray) = (0 until c.length()).map { point(c.getJSONArray(it)) }.also { vertices.addAll(it) }

    private fun area(c: JSONArray) {
        features.add(line(c.getJSONArray(0)))
        for (i in 1 until c.length()) rings.add(line(c.getJSONArray(i)))
    }
}
