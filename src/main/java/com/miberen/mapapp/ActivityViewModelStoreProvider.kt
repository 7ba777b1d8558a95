package com.miberen.mapapp

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Provides the view model store from the activity as a lambda function.
 */
private class ActivityViewModelStoreProvider(private val activity: ComponentActivity) :
    (() -> ViewModelStore) {
    /**
     * Reads the activity's store on each call instead of keeping it.
     */
    override fun invoke() = activity.viewModelStore
}
