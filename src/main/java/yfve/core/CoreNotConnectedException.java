/*
 * Checked exception signalling that the Core service is not connected. Core raises it in place of
 * a service IllegalStateException whose message is "CoreNotConnected", and its constructors only
 * pass their arguments to Exception.
 */
package yfve.core;

/**
 * Exception when the Core is not connected.
 */
public class CoreNotConnectedException extends Exception {
    private static final long serialVersionUID = -5629175439268813047L;

    public CoreNotConnectedException() {
        super();
    }

    public CoreNotConnectedException(String msg) {
        super(msg);
    }

    public CoreNotConnectedException(String message, Throwable cause) {
        super(message, cause);
    }

    public CoreNotConnectedException(Exception cause) {
        super(cause);
    }
}
