package provider

/** The name the tracking service uses for the platform location provider. */
internal typealias LocationProviderAndroid = location.AndroidLocationProvider
