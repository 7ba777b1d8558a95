package app.style

/** The style of a shape's elements that the style editor changes in place. */
interface StyleOption

interface MarkerStyle : StyleOption {
    enum class Size { Small, Medium, Large }

    var markerColor: Int
    var markerSize: Size
    var markerSymbol: String?
}

interface StrokeStyle : StyleOption {
    var strokeColor: Int
    var strokeWidth: Float
    var strokeOpacity: Float
}

interface FillStyle : StyleOption {
    var fillColor: Int
    var fillOpacity: Float
}

/** One shape's style: its points, lines and areas. */
class ShapeStyle(
    override var markerColor: Int = 0xFFD32F2F.toInt(),
    override var markerSize: MarkerStyle.Size = MarkerStyle.Size.Medium,
    override var markerSymbol: String? = null,
    override var strokeColor: Int = 0xFF1976D2.toInt(),
    override var strokeWidth: Float = 3f,
    override var strokeOpacity: Float = 1f,
    override var fillColor: Int = 0xFF1976D2.toInt(),
    override var fillOpacity: Float = 0.3f,
) : MarkerStyle, StrokeStyle, FillStyle
