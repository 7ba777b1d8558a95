package com.miberen.mapapp

/**
 * For screens that only need to hear of a failed launch check (see [LaunchPromptBase.showPrompt]).
 */
interface LaunchPromptCallback {
    fun onCheckFailed()
}
