/*
 * Unchecked exception raised when a scanner path cannot be resolved; the message includes the
 * path.
 */
package com.teldano.sdk;

/**
 * スキャナ機器(scanner device)が見つからない時に送出する例外。<br>
 *
 */
public class NoSuchDeviceException extends RuntimeException {

    public NoSuchDeviceException(String path) {
        super("device at " + path + " cannot be found");
    }
}
