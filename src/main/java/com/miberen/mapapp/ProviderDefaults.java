package com.miberen.mapapp;

public final class ProviderDefaults {

    public static final ProviderDefaults INSTANCE = new ProviderDefaults();

    private static final MapProvider defaultProvider = MapProvider.GOOGLE;

    public final MapProvider getDefaultProvider() {
        return defaultProvider;
    }

    private ProviderDefaults() {
    }
}
