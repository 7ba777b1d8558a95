/*
 * Shares, through one instance, a fixed list of three command names; Arrays.asList gives a
 * fixed-size list, so add or remove throws.
 */
package com.miberen.mapapp;

import java.util.List;

/**
 * Singleton
 *
 */
public final class AllowedCommands {
    public static final AllowedCommands instance = new AllowedCommands();

    private static final List commands;

    public final List getCommands() {
        return commands;
    }

    static {
        commands = java.util.Arrays.asList(new String[]{"import", "start_locate_me", "start_trackrecord"});
    }

    private AllowedCommands() {
    }
}
