// Stand-in for PubNub 3.x's Callback: every method does nothing unless overridden.
package com.pubnub.api;

public abstract class Callback {
    public void successCallback(String channel, Object message) {
    }

    public void errorCallback(String channel, PubnubError error) {
    }

    public void connectCallback(String channel, Object message) {
    }

    public void reconnectCallback(String channel, Object message) {
    }

    public void disconnectCallback(String channel, Object message) {
    }
}
