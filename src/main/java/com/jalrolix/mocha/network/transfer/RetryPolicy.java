package com.jalrolix.mocha.network.transfer;

/**
 * Defines an object which dictates how many times a particular file request
 * needs to be tried to ensure successful completion within a given time limit.
 */
public class RetryPolicy {

    /**
     * Number current timeout is set to
     */
    private int currentTimeout;

    /**
     * Counter to track the number of retry attempts made
     */
    private int retryCount;

    /**
     * Maximum amount of retry attempts to try before throwing Exception
     * Initialised by constructor.
     */
    private final int maxRetries;

    /**
     * Initialised by constructor, invoked by retry method
     */
    private final float backoffMultiplier;

    /**
     * Constructor with default values
     */

    public RetryPolicy() {
        // Defaults: 7000 ms timeout, 2 retries, multiplier 1.
        this(7 * 1000, 2, 1f);
    }

    /**
     * @param timeoutMs         the initial timeout in milliseconds
     * @param maxRetries        the amount of attempts to contact the server before failing
     * @param backoffMultiplier factor by which the timeout grows on each retry
     */
    public RetryPolicy(int timeoutMs, int maxRetries, float backoffMultiplier) {
        this.currentTimeout = timeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
        retryCount = 0;
    }

    /**
     * @return the current timeout in milliseconds
     */

    public int getCurrentTimeout() {
        return currentTimeout;
    }

    public void retry() throws MaxRetryException {
        retryCount++;
        // The timeout grows by timeout × multiplier; with 1, it doubles: 7000 → 14000 → 28000. The
        // compound assignment truncates the float result back to int.
        currentTimeout += (currentTimeout * backoffMultiplier);
        // Growth happens even on the call that throws. With maxRetries 2, the first two calls pass
        // and the third throws, allowing three attempts in all.
        if (!hasAttemptsLeft()) {
            throw new MaxRetryException();
        }
    }

    protected boolean hasAttemptsLeft() {
        // Uses <=, so reaching exactly maxRetries still counts as having attempts left.
        return retryCount <= maxRetries;
    }
}
