package com.miberen.mapapp

import app.dialogs.AlertDialogFragment

/**
 * Dialogs the map screen creates by default.
 */
object AppDialogs {

    /** The plain alert dialog, filled from its arguments. */
    class DefaultDialogFragment : AlertDialogFragment()
}
