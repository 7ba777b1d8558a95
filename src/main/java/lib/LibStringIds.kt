package lib

import com.miberen.mapapp.R

/** The layer library's texts that the suggestions wizard shows, beside the app's own. */
object LibStringIds {
    /** No network, which the suggestions need. */
    @JvmField
    val resIdW = R.string.W

    /** Shown while the suggestions load. */
    @JvmField
    val resIdZ = R.string.suggestionsLoading
}
