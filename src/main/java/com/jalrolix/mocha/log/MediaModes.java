/*
 * Holds PlayMode, naming single or multiple playback.
 */
package com.jalrolix.mocha.log;

public class MediaModes {

    public enum PlayMode {
        Single,
        Multiple
    }

}
