package com.miberen.mapapp;

public final class ProviderDefaults {

    public static final ProviderDefaults INSTANCE = new ProviderDefaults();

    /** The same singleton, as Kotlin callers name it. */
    public static final ProviderDefaults instance = INSTANCE;

    public static final MapProvider defaultProvider = MapProvider.GOOGLE;

    /** Release constants of this build (the build info dialog lists them). */
    public static final boolean hasAds = false;
    public static final boolean licenseCheck = true;
    public static final boolean inAppReview = true;

    public static MapProvider getDefaultProvider() {
        return defaultProvider;
    }

    private ProviderDefaults() {
    }
}
