package core

/** Something a plugin draws on the map, by kind. */
open class Symbol(val type: Type) {

    enum class Type { MapMarker }
}
