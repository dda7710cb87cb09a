package com.garderel.util;

import java.io.IOException;

/**
 *  An exception that indicates that the userid was not found or was unacceptable in some way, e.g. zero length
 */

public class UnknownUserException extends IOException {
    /**
     * The argument becomes the exception message.
     */
    public UnknownUserException(String host) {
        super(host);
    }
    
    public UnknownUserException() {}

}
