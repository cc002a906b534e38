/*
 * Holds the two charsets used when building upload bodies.
 */
package com.jalrolix.mocha.network.transfer;

import java.nio.charset.Charset;

/**
 * Charsets of the multipart body: boundaries are plain ASCII, part headers and field values UTF-8.
 */
final class UploadCharsets {
    /**
     * Charset.forName is run once, when the class is first loaded, and the constants are shared
     * from then on.
     */
    static final Charset DEFAULT = Charset.forName("US-ASCII");
    static final Charset UTF8 = Charset.forName("UTF-8");

    private UploadCharsets() {
    }
}
