package engine

/**
 * The view model's "controller" slot holds the label overlay (overlay id 30), released when the
 * view model is cleared.
 */
typealias MapController = com.miberen.mapapp.LabelOverlay
