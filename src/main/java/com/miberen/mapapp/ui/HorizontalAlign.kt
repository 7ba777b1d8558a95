package com.miberen.mapapp.ui

/**
 * Horizontal place of a label relative to its anchor point.
 */
enum class HorizontalAlign { LEFT, CENTER, RIGHT }
