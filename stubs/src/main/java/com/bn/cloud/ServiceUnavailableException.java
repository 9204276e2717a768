/*
 * Stand-in for the device's cloud request service client (com.bn.cloud.ServiceUnavailableException):
 * the request service can't take a request.
 */
package com.bn.cloud;

public class ServiceUnavailableException extends Exception {
    public ServiceUnavailableException(String message) {
        super(message);
    }
}
