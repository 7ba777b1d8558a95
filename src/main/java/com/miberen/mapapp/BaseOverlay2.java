/*
 * Declares an empty abstract class; subclasses inherit no members.
 */
package com.miberen.mapapp;

public abstract class BaseOverlay2 {
}
