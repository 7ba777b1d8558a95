package com.miberen.mapapp

import androidx.lifecycle.ViewModel

/**
 * The map screen's layer state, kept across configuration changes.
 */
class LayerViewModel : ViewModel()
