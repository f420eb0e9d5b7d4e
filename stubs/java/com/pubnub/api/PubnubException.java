// Stand-in for PubNub 3.x's PubnubException.
package com.pubnub.api;

public class PubnubException extends Exception {
    public PubnubException(String message) {
        super(message);
    }
}
