package com.miberen.mapapp

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Provides the creation extras from the default activity extras or a custom extras object as a lambda function.
 */
private class ActivityCreationExtrasHolder(
    private val extrasProvider: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : (() -> CreationExtras) {
    /**
     * A custom provider wins; the activity's default extras apply only when none was passed.
     */
    override fun invoke() = extrasProvider?.invoke() ?: activity.defaultViewModelCreationExtras
}
