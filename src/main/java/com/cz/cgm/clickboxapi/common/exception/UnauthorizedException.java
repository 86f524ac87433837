/*
 * Unchecked exception that exchange throws when Clickbox answers 401.
 */
package com.cz.cgm.clickboxapi.common.exception;

public class UnauthorizedException extends RuntimeException {
    public UnauthorizedException(String message) {
        super(message);
    }
}
