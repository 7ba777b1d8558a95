package app.geo

/**
 * Keys of the key/value cache (CacheStore) for values that belong to an address.
 */
object CacheKeys {

    /** The key of the values cached for [url]: the md5 of the address. */
    @JvmStatic
    fun of(url: String): String = Md5Hasher.md5Hex(url)
}
