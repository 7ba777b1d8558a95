package app.geo

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * An object to get md5 hashes of Strings.
 */
object Md5Hasher {

    private var digest: MessageDigest? = null

    init {
        try {
            this.digest = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            Logger.error(e)
        }
    }

    @Throws(IllegalStateException::class)
    private fun digestBytes(s: String): ByteArray {
        val d = this.digest ?: throw IllegalStateException("no instance")
        d.reset()
        val bytes = s.toByteArray(Charsets.UTF_8)
        d.update(bytes)
        return d.digest()
    }

    /**
     * Converts the digest byte array to a hex-String.
     */
    private fun toHex(bs: ByteArray): String {
        val buffer = StringBuilder()
        var i = 0
        for (b in bs) {
            i = b.toInt()
            i = i and 0xFF
            i += 0x100
            buffer.append(Integer.toString(i, 16).substring(1))
        }
        return buffer.toString()
    }

    /**
     * Computes the md5 hash of this String.
     */
    fun md5Hex(s: String): String {
        return toHex(digestBytes(s))
    }
}
