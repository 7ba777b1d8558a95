package com.miberen.mapapp.whatsnew

/** The key under which a message goes to the detail screen (argument or intent extra). */
object MessageArgs {
    fun getItemKey() = "whatsnew.msg"
}
