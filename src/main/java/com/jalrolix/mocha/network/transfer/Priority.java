/*
 * Ranks requests; compareRequests puts higher ordinals, such as IMMEDIATE, first.
 */
package com.jalrolix.mocha.network.transfer;

public enum Priority {
    LOW,
    NORMAL,
    HIGH,
    IMMEDIATE;
}
