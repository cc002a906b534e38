/*
 * One static mutable flag, false by default, read and written directly.
 */
package com.jalrolix.config;

/**
 * Debug switch for the chat connection; XmppConnectionManager turns it off when it is built.
 */
public class DebugConfig {
    public static boolean DEBUG = false;
}
