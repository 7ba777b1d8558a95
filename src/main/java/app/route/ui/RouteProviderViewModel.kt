/*
 * Holds route state for an activity scope as LiveData: a loading flag, the instructions and error
 * messages. It listens to the default shared preferences for as long as the view model lives. The
 * listener is registered in init and removed in onCleared only when the listening flag records
 * that registration happened. A change to "routeprovider_id" triggers a provider lookup by that
 * id. The error-reporting methods post fixed messages to errorMessage.
 */
package app.route.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import app.navigation.RouteProviderLookup
import app.routing.RouteHolder
import routing.RouteProviderInfo
import model.BoundingBox
import model.Instruction

class RouteProviderViewModel(app: Application) : AndroidViewModel(app), SharedPreferences.OnSharedPreferenceChangeListener {
    private val loading = MutableLiveData<Boolean>(false)
    val routeResult: RouteHolder? = null
    val instructions = MutableLiveData<List<Instruction>>()
    val errorMessage = MutableLiveData<String>()
    /**
     * Set only after registration succeeds, so onCleared never unregisters a listener that was
     * never added.
     */
    private var listening = false

    val provider: RouteProviderInfo?
        get() = null

    init {
        val prefs = PreferenceManager.getDefaultSharedPreferences(getApplication<Application>().applicationContext)
        prefs.registerOnSharedPreferenceChangeListener(this)
        listening = true
    }

    fun resetRouteService(ctx: Context) {
        RouteProviderLookup.getDefaultProvider(ctx.applicationContext)
        // Setting value directly must happen on the main thread, so callers of this method and of
        // reportMissingService must be on it.
        errorMessage.value = "No Route service"
    }

    fun setProvider(info: RouteProviderInfo?) = Unit

    fun reportMissingService(@Suppress("UNUSED_PARAMETER") ctx: Context, @Suppress("UNUSED_PARAMETER") boundingBox: BoundingBox? = null) {
        errorMessage.value = "No route service available"
    }

    override fun onCleared() {
        if (listening) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(getApplication<Application>().applicationContext)
            prefs.unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onCleared()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null preferences object or key ends handling early, and keys other than the provider
        // id fall through the when with no effect.
        if (sharedPreferences == null || key == null) return
        when (key) {
            "routeprovider_id" -> {
                val providerId = sharedPreferences.getString(key, null)
                // A provider id that was removed or never set reads as null, and the lookup is
                // skipped.
                if (providerId != null) {
                    RouteProviderLookup.findProvider(getApplication<Application>().applicationContext, providerId)
                }
            }
        }
    }
}
