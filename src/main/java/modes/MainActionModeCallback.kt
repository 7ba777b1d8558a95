package modes

import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import app.geo.LocationProvider
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.MiberenSearchManager
import com.miberen.mapapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The map's search mode (search key, menu item 300): a search field in the action bar. The search
 * manager asks its providers (cities, coordinates, MGRS, what3words, place names) and keeps a term
 * that found something in the search history; the places found are shown on the map with the
 * result sheet.
 */
class MainActionModeCallback(private val activity: BaseMapActivity) : ActionMode.Callback {

    private fun search(mode: ActionMode, term: String) {
        CoroutineScope(Dispatchers.Main).launch {
            val bbox = activity.mapView.getVisibleBoundingBox()
            val loc = LocationProvider.getLastLocation(activity)
            val places = withContext(Dispatchers.IO) {
                MiberenSearchManager.getInstance(activity).search(activity, term, bbox, loc).flatMap { it.results }
            }
            if (places.isEmpty()) {
                Toast.makeText(activity, R.string.no_results, Toast.LENGTH_SHORT).show()
            } else {
                mode.finish()
                activity.showSearchResults(places, term)
            }
        }
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.customView = SearchView(activity).apply {
            isIconified = false
            queryHint = activity.getString(R.string.search)
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    // the field lets go of the keyboard, whose Enter would submit once more on its way up
                    clearFocus()
                    if (query.isNotBlank()) search(mode, query.trim())
                    return true
                }

                override fun onQueryTextChange(newText: String) = false
            })
        }
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false

    override fun onDestroyActionMode(mode: ActionMode) {
        activity.gestureHandler?.mainActionMode = null
    }
}
