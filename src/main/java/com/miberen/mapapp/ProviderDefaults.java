package com.miberen.mapapp;

public final class ProviderDefaults {

    public static final ProviderDefaults INSTANCE = new ProviderDefaults();

    /** The same singleton, as Kotlin callers name it. */
    public static final ProviderDefaults instance = INSTANCE;

    public static final MapProvider defaultProvider = MapProvider.GOOGLE;

    public static MapProvider getDefaultProvider() {
        return defaultProvider;
    }

    private ProviderDefaults() {
    }
}
