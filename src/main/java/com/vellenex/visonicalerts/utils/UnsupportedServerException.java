/*
 * Unchecked exception that carries only a detail message.
 */
package com.vellenex.visonicalerts.utils;

public class UnsupportedServerException extends RuntimeException {

    public UnsupportedServerException(String detailMessage) {
        super(detailMessage);
    }
}
