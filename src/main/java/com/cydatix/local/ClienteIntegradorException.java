/*
 * Unchecked wrapper that carries the underlying failure as its cause.
 */
package com.cydatix.local;

public class ClienteIntegradorException extends RuntimeException {


    public ClienteIntegradorException(Throwable cause) {
        super(cause);
    }
}
