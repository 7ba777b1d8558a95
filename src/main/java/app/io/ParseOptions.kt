package app.io

/** Options handed from an import request to the importer (typed values by key). */
class ParseOptions : TypedValueMap()
