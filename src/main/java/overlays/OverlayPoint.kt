package overlays

/** The zoom range of an overlay's content: it is drawn from zoom level [fromZoom] to [toZoom]. */
class OverlayPoint(val fromZoom: Int, val toZoom: Int)
