/*
 * Holds encoded url pieces under the keys 0 to 11 and turns one of them into a readable url on
 * request. The constructor picks the server base and some of the entries by version. buildUrl runs
 * each piece through decode and, for the lower indices, puts the decoded server base in front.
 */
package com.miberen.mapapp

/**
 * Builds service urls from obfuscated url templates.
 *
 */
class AtlUrlBuilder(version: Int) {

    private val serverBase: String
    private val template: String
    private val urlTemplates = HashMap<Int, String>()

    init {
        val pre = "9EEADi^^"
        val baseUrl = pre + "E4a]2E=@8:D]4@>^"
        // Only version 3 uses baseUrl as the server base, while entries 8 to 11 use baseUrl for
        // every version.
        serverBase = if (version == 3) {
            baseUrl
        } else {
            pre + "E4]2E=@8:D]4@>igccb^2E=@8:D0H63^"
        }
        template = pre + "C@FE6D]2E=@8:D]4@>^"
        urlTemplates[0] = ";D@?^v6Ew6:89E"      // 0
        urlTemplates[1] = ";D@?^v6Ep=EDu@C!@:?ED"  // 1
        urlTemplates[2] = "2A:^%C24<&A=@25]24E:@?"        // 2
        urlTemplates[3] = "2A:^p55(2JA@:?E]24E:@?"    // 3
        urlTemplates[4] = ""
        urlTemplates[5] = ";D@?^8ED"

        // Version 3 and later replace entries 0, 1 and 5; the other entries stay the same for all
        // versions.
        if (version >= 3) {
            urlTemplates[0] = "DCE>^86Ew6:89E"      // 0
            urlTemplates[1] = "DCE>^86Ep=EDu@C!@:?ED"  // 1
            urlTemplates[5] = "=5D^8ED"   // 5
        }

        urlTemplates[6] = "2E=_8`D"   // 6
        urlTemplates[7] = pre + "C@FE6D]2E=@8:D]4@>^" + "C@FE6n"  // 7
        urlTemplates[8] = baseUrl + "=49<^4964<{2J6Cn"         // 8
        urlTemplates[9] = baseUrl + "852=H>ED^86E(2CA65%:=6"    // 9
        urlTemplates[10] = baseUrl + ":?5:46D^E:=6D6CG6CD];D@?"   // 10
        urlTemplates[11] = baseUrl + ":?5:46D^:?56I024E:G60@?=J];D@?"  // 11

    }

    // shifts printable ASCII characters by 47 positions, other characters are kept
    private fun decode(adr: String): CharArray {
        val cArr = CharArray(adr.length)
        for (i in 0 until adr.length) {
            val s = adr[i].code
            // Characters from 0x21 to 0x7e are shifted down by 47 and wrap around by 94, so '!'
            // (33) becomes 33 - 47 + 94 = 80.
            cArr[i] = if (0x21 > s || s >= 0x7f) {
                s.toChar()
            } else {
                var c = s - 47
                c += if (c < 33) 94 else 0
                c.toChar()
            }
        }
        return cArr
    }

    fun buildUrl(idx: Int): String {
        // The map always holds the 12 keys 0 to 11, so any index outside that range throws.
        if (idx < 0 || idx >= urlTemplates.size) throw IllegalStateException("Invalid atl url")

        val sb = StringBuilder()
        val s = urlTemplates[idx] ?: return sb.toString()
        // Indices 0 to 5 are paths placed after the server base, and higher indices are decoded on
        // their own.
        if (idx <= 5) {
            sb.append(decode(serverBase)).append(decode(s))
        } else {
            sb.append(decode(s))
        }
        return sb.toString()
    }
}
