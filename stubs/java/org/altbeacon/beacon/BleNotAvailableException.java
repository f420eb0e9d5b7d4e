// Stand-in for altbeacon's BleNotAvailableException.
package org.altbeacon.beacon;

public class BleNotAvailableException extends RuntimeException {
    public BleNotAvailableException(String message) {
        super(message);
    }
}
