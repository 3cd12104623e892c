/*
 * Pairs a response code with a message that already includes the code, so getMessage and toString
 * show both.
 */
package com.welmeto.sigtrax.iab.billing;

/**
 * The outcome of a billing operation: Google Play's response code (0 = OK) and a message.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        // E.g. ("Purchase of gold", 1) gives "Purchase of gold (response: 1)".
        this.message = message + " (response: " + response + ")";
    }

    /**
     * Any code but 0, including the helper's own -1002, counts as a failure.
     */
    public boolean isSuccess() { return response == 0; }
    public boolean isFailure() { return !isSuccess(); }
    public String getMessage() { return message; }

    @Override
    public String toString() { return "BillingResult: " + message; }
}
