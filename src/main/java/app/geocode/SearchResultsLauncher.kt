/*
 * Builds the arguments for an ExpandableListDialogFragment and shows it through DialogHelper. The
 * dialog offers the tag dictionary groups as a single-choice list with a "search" button. It also
 * carries the action code and, when known, the search location.
 */
package app.geocode

import android.content.Intent
import android.location.Location
import android.os.Bundle
import app.dialogs.ExpandableListDialogFragment
import app.geo.DialogHelper
import app.search.TagDictionary
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.R

object SearchResultsLauncher {

    /**
     * Opens a dialog which lists the entries of the [TagDictionary] as groups.
     */
    fun launch(activity: BaseMapActivity, action: Int, location: Location?) {
        val appCtx = activity.applicationContext

        // The groups are rebuilt from the dictionary on each launch, using the application
        // context.
        val groups = ExpandableListDialogFragment.GroupData.fromMap(TagDictionary.getInstance(appCtx).entries)
        val newFragment = ExpandableListDialogFragment()
        val args = Bundle()
        args.putBoolean("multislct", false)
        args.putParcelable("groups", groups)
        args.putString("bt.pos.txt", appCtx.getString(R.string.search))
        args.putInt("action", action)
        // The location travels inside an Intent stored as "returnData". With a null location, that
        // argument is left out entirely.
        if (location != null) {
            val data = Intent()
            data.putExtra("searchLoc", location)
            args.putParcelable("returnData", data)
        }

        newFragment.arguments = args

        DialogHelper.show(activity, newFragment)
    }
}
