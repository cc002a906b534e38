/*
 * Interface with no methods, so implementing it adds no behaviour.
 */
package com.jalrolix.mocha.listener;

public interface MarkerListener {
}
