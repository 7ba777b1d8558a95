package com.miberen.mapapp.dlg

/**
 * The dialog that asks for a server address; its host gets the address typed in.
 */
class UrlDialog {

    interface UrlListener {
        fun onUrlSelected(url: String)
    }
}
