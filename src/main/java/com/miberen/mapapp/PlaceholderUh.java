/*
 * Empty abstract class with no members; it cannot be instantiated directly.
 */
package com.miberen.mapapp;

public abstract class PlaceholderUh {
}
