package com.miberen.mapapp

/**
 * A screen that can ask the user to restart the app, e.g. after a check changed a setting that
 * only applies on the next start.
 */
interface RestartPromptHost {
    fun showRestartPrompt()
}
