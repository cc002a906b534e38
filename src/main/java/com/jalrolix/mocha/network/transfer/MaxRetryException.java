package com.jalrolix.mocha.network.transfer;

/**
 * Custom Exception thrown after the maximum number of attempts is reached
 */
public class MaxRetryException extends Exception {
    /**
     * Thrown by RetryPolicy.retry once retryCount exceeds maxRetries.
     */
    public MaxRetryException() {
        super("Maximum retry exceeded");
    }
}
