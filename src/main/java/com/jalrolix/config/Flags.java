/*
 * Holds one global boolean switch, parsed as true when the class loads.
 */
package com.jalrolix.config;

public final class Flags {

    public static final boolean enabled = Boolean.parseBoolean("true");

}
