package com.miberen.mapapp

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Provides the factory from the activity as a lambda function.
 */
private class ActivityViewModelFactoryProvider(private val activity: ComponentActivity) :
    (() -> ViewModelProvider.Factory) {
    /**
     * Reads the activity's factory on each call instead of keeping it.
     */
    override fun invoke() = activity.defaultViewModelProviderFactory
}
