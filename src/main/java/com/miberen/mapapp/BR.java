package com.miberen.mapapp;

/**
 * Ids of the bindable properties, as the data-binding compiler would generate them (no
 * annotation processor runs under this build). 0 stands for "all properties".
 */
public class BR {
	public static final int _all = 0;
	public static final int baseUrl = 1;
	public static final int cachable = 2;
	public static final int enabled = 3;
	public static final int formatIndex = 4;
	public static final int hasTerms = 5;
	public static final int localCacheName = 6;
	public static final int model = 7;
	public static final int name = 8;
	public static final int overlay = 9;
	public static final int termsText = 10;
	public static final int termsVisibility = 11;
	public static final int tilingIndex = 12;
	public static final int urlSuffix = 13;
}
