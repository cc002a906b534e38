/*
 * Names which list edge, or both, a refresh pull may start from.
 */
package com.jalrolix.mocha.ui.SwipyRefresh;

/**
 * Edge of the list a refresh is pulled from.
 */
public enum SwipyDirection {
    TOP,
    BOTTOM,
    BOTH
}
