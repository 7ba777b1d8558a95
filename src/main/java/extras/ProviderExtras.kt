package extras

/**
 * Extra data a flavour's layer provider may offer through MapAppSpecifics.extras; none by default.
 */
abstract class ProviderExtras
