package com.miberen.mapapp

/**
 * App-specific settings a flavour may offer through [MapAppSpecifics.getSettingsProvider]; none is
 * offered by default.
 */
abstract class SettingsProvider
