/*
 * Checked exception that carries a BillingResult. Every constructor ends in the last one, which
 * uses the result's message as the exception message and keeps the result for getResult.
 */
package com.welmeto.sigtrax.iab.billing;

public class IabException extends Exception {
    BillingResult result;

    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }
    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }
    public IabException(BillingResult r) {
        this(r, null);
    }
    public IabException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public BillingResult getResult() { return result; }
}
