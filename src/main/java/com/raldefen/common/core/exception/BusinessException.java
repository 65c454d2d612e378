package com.raldefen.common.core.exception;

/**
 * A failure of a business rule, such as a malformed spreadsheet URL or a duplicate header name.
 */
public class BusinessException extends RuntimeException {
    /**
     * Takes only a message; no cause can be attached.
     */
    public BusinessException(String message) {
        super(message);
    }
}
