/*
 * Holds the style being edited as LiveData and exposes the repository's styleSource; the
 * repository comes from StyleRepository's instance holder using the application context.
 */
package app.shapes.list

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.style.StyleOption
import waypoints.StyleRepository

class StyleViewModel(app: Application) : AndroidViewModel(app) {
    private val styleRepository = StyleRepository.instanceHolder.getInstance(getApplication<Application>().applicationContext)
    internal val styleSource = styleRepository.styleSource

    val styleLiveData = MutableLiveData<StyleOption>()
}
