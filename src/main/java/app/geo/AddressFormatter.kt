package app.geo

object AddressFormatter {
    /**
     * Formats the address in an OpenStreetMap-like address-scheme
     * The address is created from relevant addr:* tags inside the map
     * @param consumeAddressTags when `true` any used address-tags will be removed from the map
     */
    fun format(map: MutableMap<String, String>, consumeAddressTags: Boolean = true): String {
        val sb = StringBuilder()

        // The house number is only added after a street. Without a street it is neither shown nor
        // consumed.
        if (AddressFormatter.appendTagValue(sb, map, "addr:street", consumeAddressTags)) {
            appendTagValue(sb, map, "addr:housenumber", consumeAddressTags, " ")
        }

        // Postcode, city and state are skipped entirely when nothing precedes them, so they never
        // start the result; the country below follows the same rule. Example: "Main St 5, 12345
        // Town, Land".
        if (sb.isNotBlank() && hasAnyKey(map, "addr:postcode", "addr:city", "addr:state")) {
            sb.append(", ")
            appendTagValue(sb, map, "addr:postcode", consumeAddressTags)
            appendTagValue(sb, map, "addr:city", consumeAddressTags, " ")
            appendTagValue(sb, map, "addr:state", consumeAddressTags, " ")
        }

        if (sb.isNotBlank() && hasAnyKey(map, "addr:country")) {
            sb.append(", ")
            appendTagValue(sb, map, "addr:country", consumeAddressTags)
        }

        return sb.toString()
    }

    /* add tag <key> to <sb>, prefix is added before value */
    private fun appendTagValue(sb: StringBuilder, tags:  MutableMap<String, String>, key: String, consumeTag: Boolean, prefix: String? = null): Boolean {
        var ret = false
        
        // Uses containsKey, so a key mapped to an empty string still counts, appends its prefix
        // and returns true.
        if (tags.containsKey(key)) {
            //space only when neccessary
            if (prefix != null) {
                sb.append(prefix)
            }

            sb.append(tags[key])
            if (consumeTag) {
                tags.remove(key)
            }
            
            ret =true
        }
        return ret
    }

    /* check if any of the keys exists */
    private fun hasAnyKey(tags: Map<String, String>, vararg keys: String): Boolean {
        for (key in keys) {
            if (tags.containsKey(key)) {
                return true
            }
        }
        return false
    }
}
