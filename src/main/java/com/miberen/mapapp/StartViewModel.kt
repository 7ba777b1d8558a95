package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import app.geo.FileUtils
import app.geo.Logger
import core.CoreInitializer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the start-up steps of the app off the main thread. Progress (1..9 of 10), a status text and
 * the outcome are published for MapAppStartActivity2.
 */
class StartViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Ok: go on to the main activity. WarningLowMemory: less than 1 MiB free in the cache root,
     * all steps ran. ErrorCacheDirNotWritable: the cache root is not writable, the steps after
     * that check did not run.
     */
    enum class State { Ok, WarningLowMemory, ErrorCacheDirNotWritable }

    private val progressData = MutableLiveData<Int>()
    private val statusData = MutableLiveData<String>()
    private val stateData = MutableLiveData<State>()

    val progress: LiveData<Int> get() = progressData
    val status: LiveData<String> get() = statusData
    val state: LiveData<State> get() = stateData

    private var firstStart = false
    private var recoveryMode = false

    val isFirstStart: Boolean get() = firstStart
    val isRecoveryMode: Boolean get() = recoveryMode

    fun setFirstStart(firstStart: Boolean) {
        this.firstStart = firstStart
    }

    fun setRecoveryMode(recoveryMode: Boolean) {
        this.recoveryMode = recoveryMode
    }

    /**
     * Starts the steps; the outcome arrives through [state] on the main thread.
     */
    fun continueStartup() {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { runStartupSteps() }
            stateData.value = result
        }
    }

    private fun publishProgress(value: Int) {
        progressData.postValue(value)
        when (value) {
            2, 3 -> statusData.postValue(getApplication<Application>().getString(R.string.startup_state_2))
            6 -> statusData.postValue("Checking for new messages...")
        }
    }

    private fun runStartupSteps(): State {
        val ctx: Context = getApplication<Application>().applicationContext
        val mapAppSpecifics = ServiceLocator.getInstance(ctx)
        var result = State.Ok

        try {
            publishProgress(1)

            mapAppSpecifics.prepare()

            publishProgress(3)

            val cacheRoot = UnitConverter.getCacheRootDir(ctx)
            // The steps below need the cache root, so they are skipped when it is not writable.
            if (!FileUtils.isUsableDir(cacheRoot)) {
                return State.ErrorCacheDirNotWritable
            }

            // The warning is shown after all steps have run.
            if (cacheRoot.exists() && FileUtils.getFreeSpace(cacheRoot) < 1024L * 1024L) {
                result = State.WarningLowMemory
            }

            // the app specific start-up steps work on the cache root
            mapAppSpecifics.createSources(getApplication())?.forEach { it.initialize(ctx, cacheRoot) }

            // The start scale is derived from the display density once. Later starts keep the
            // stored "map.scale".
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            if (!prefs.getBoolean("bs.inited", false)) {
                val startScale = UnitConverter.roundToHalfStep(ctx.resources.displayMetrics.density, 2)
                prefs.edit {
                    putFloat("map.scale", startScale)
                    putBoolean("bs.inited", true)
                }
            }

            publishProgress(4)

            CoreInitializer.initialize(ctx)

            publishProgress(5)

            mapAppSpecifics.configure(ctx)

            if (ctx.resources.getBoolean(R.bool.check_new_msgs_on_start)) {
                publishProgress(6)
                mapAppSpecifics.resetMessages()
            }

            publishProgress(7)

            ctx.startService(Intent(ctx, TrackingService::class.java))

            publishProgress(9)
        } catch (e: Exception) {
            Logger.error(e)
        }

        return result
    }
}
