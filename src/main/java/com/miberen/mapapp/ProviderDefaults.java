package com.miberen.mapapp;

public final class ProviderDefaults {

    public static final ProviderDefaults INSTANCE = new ProviderDefaults();

    /** The same singleton, as Kotlin callers name it. */
    public static final ProviderDefaults instance = INSTANCE;

    private static final MapProvider defaultProvider = MapProvider.GOOGLE;

    public final MapProvider getDefaultProvider() {
        return defaultProvider;
    }

    private ProviderDefaults() {
    }
}
