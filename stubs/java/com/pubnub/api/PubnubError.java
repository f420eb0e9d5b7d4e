// Stand-in for PubNub 3.x's PubnubError.
package com.pubnub.api;

public class PubnubError {
    public final int errorCode;
    private final String errorString;

    PubnubError(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    @Override
    public String toString() {
        return "Error [" + errorCode + "] : " + errorString;
    }
}
