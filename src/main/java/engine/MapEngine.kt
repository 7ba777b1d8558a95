package engine

/**
 * The view model's "engine" slot holds the compass overlay (overlay id 27).
 */
typealias MapEngine = layers.CompassValueView
