/*
 * Unchecked exception for data errors; its factory methods build it with fixed messages for a key
 * or permission failure, a bad data format, and a service reply that is not a response.
 */
package com.midaza.gl.exception;

public class DataException extends RuntimeException {

    public DataException() {}

    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }

    public static DataException appKeyError() {
        return new DataException("appKey error or permission denied!");
    }

    public static DataException dataFormatError() {
        return new DataException("data format error !");
    }

    public static DataException serviceBodyNull() {
        return new DataException("service is not Response !");
    }

}
