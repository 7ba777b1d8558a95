package com.miberen.mapapp

/**
 * Dialogs the map screen creates by default.
 */
object AppDialogs {

    /** The layer picker the map screen shows under the tag "layerToggle" (three tabs). */
    class DefaultDialogFragment : LayerToggleTabsDialog()
}
