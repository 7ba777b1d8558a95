package com.miberen.mapapp

/**
 * Host of a single form fragment; the fragment hands its submit and refresh requests to the host.
 */
abstract class NavActivity : BaseToolbarActivity() {

    /** The form was submitted; the default does nothing. */
    open fun onSubmit() {
    }

    /** The hosted fragment is to reload what it shows; the default does nothing. */
    open fun refreshFragment() {
    }
}
