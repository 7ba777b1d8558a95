/*
 * Empty abstract class with no members.
 */
package com.miberen.mapapp;

public abstract class PlainBase {
}
