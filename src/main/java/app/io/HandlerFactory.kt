package app.io

import org.xml.sax.helpers.DefaultHandler

/** Makes the SAX handler that reads one XML format into a [WaypointCollection]. */
abstract class HandlerFactory {

    abstract fun createHandler(dCol: WaypointCollection, options: ParseOptions?): DefaultHandler
}
