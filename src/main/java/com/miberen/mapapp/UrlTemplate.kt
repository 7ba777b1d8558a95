package com.miberen.mapapp

/**
 * Resolves the encrypted URL parts (keys, suffixes) the geo service and some layers carry.
 * The scheme is not part of this tree and is not reconstructed: every template is refused with
 * [UrlTemplateException], which callers treat as "no key/suffix".
 */
object UrlTemplate {

    class UrlTemplateException(message: String) : Exception(message)

    fun resolve(template: String, key: String): String? {
        throw UrlTemplateException("cannot resolve url template for '$key'")
    }
}
