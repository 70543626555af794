/*
 * Unchecked exception built from a message, a cause, or both, so callers need not declare it.
 */
package com.up72.upsms.tool;

public class SmsHttpException extends RuntimeException {

    public SmsHttpException (String message) {
        super(message);
    }

    public SmsHttpException (Exception e) {
        super(e);
    }

    public SmsHttpException (String message, Exception e) {
        super(message, e);
    }
}
