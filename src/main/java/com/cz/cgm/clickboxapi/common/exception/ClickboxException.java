/*
 * Unchecked exception that carries only a message, for Clickbox failures.
 */
package com.cz.cgm.clickboxapi.common.exception;

public class ClickboxException extends RuntimeException {
    public ClickboxException(String message) {
        super(message);
    }
}
