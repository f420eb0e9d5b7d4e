// Stand-in for PubNub 3.x's Pubnub client: an in-process publish/subscribe bus shared by every Pubnub object (keys
// are kept but not checked). Callbacks run in order on the thread that publishes or subscribes; one started from
// inside a callback runs after the current one ends, as the real client's are asynchronous. A subscriber gets its
// connectCallback, then every message published on the channel afterwards (its own included), as a fresh copy.
// Test hooks: a test or try plays the support agent with its own `new Pubnub(pub, sub)` (subscribe / publish on the
// same channels); Pubnub.getPublished(channel) lists what was published on a channel; Pubnub.resetBus() forgets all.
package com.pubnub.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Pubnub {
    private static final Map<String, Map<Pubnub, Callback>> subscribers = new HashMap<>();
    private static final Map<String, List<Object>> published = new HashMap<>();
    private static final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    private static boolean delivering;

    private final String publishKey;
    private final String subscribeKey;

    public Pubnub(String publishKey, String subscribeKey) {
        this.publishKey = publishKey;
        this.subscribeKey = subscribeKey;
    }

    public void subscribe(String channel, Callback callback) throws PubnubException {
        if (channel == null || channel.isEmpty())
            throw new PubnubException("Channel Missing");
        synchronized (Pubnub.class) {
            if (!subscribers.containsKey(channel))
                subscribers.put(channel, new LinkedHashMap<Pubnub, Callback>());
            subscribers.get(channel).put(this, callback);
        }
        run(() -> callback.connectCallback(channel, new JSONArray().put(1).put("Subscribed").put(channel)));
    }

    public void unsubscribe(String[] channels) {
        synchronized (Pubnub.class) {
            for (String channel : channels)
                if (subscribers.containsKey(channel))
                    subscribers.get(channel).remove(this);
        }
    }

    public void unsubscribeAll() {
        synchronized (Pubnub.class) {
            for (Map<Pubnub, Callback> channel : subscribers.values())
                channel.remove(this);
        }
    }

    /** This bus has no threads of its own to stop, so shutting down only leaves every channel. */
    public void shutdown() {
        unsubscribeAll();
    }

    public void publish(String channel, JSONObject message, Callback callback) {
        publishCopy(channel, message.toString(), callback);
    }

    public void publish(String channel, String message, Callback callback) {
        publishCopy(channel, JSONObject.quote(message), callback);
    }

    private void publishCopy(String channel, String json, Callback callback) {
        synchronized (Pubnub.class) {
            if (!published.containsKey(channel))
                published.put(channel, new ArrayList<>());
            published.get(channel).add(copy(json));
        }
        run(() -> {
            List<Callback> receivers;
            synchronized (Pubnub.class) {
                receivers = subscribers.containsKey(channel) ? new ArrayList<>(subscribers.get(channel).values()) : new ArrayList<Callback>();
            }
            for (Callback receiver : receivers)
                receiver.successCallback(channel, copy(json));
            callback.successCallback(channel, new JSONArray().put(1).put("Sent").put(Long.toString(System.currentTimeMillis() * 10000)));
        });
    }

    /** Test hook: copies of the messages published on the channel so far, oldest first. */
    public static synchronized List<Object> getPublished(String channel) {
        List<Object> messages = new ArrayList<>();
        if (published.containsKey(channel))
            for (Object message : published.get(channel))
                messages.add(copy(message instanceof String ? JSONObject.quote((String) message) : message.toString()));
        return messages;
    }

    /** Test hook: drops every subscription and published message. */
    public static synchronized void resetBus() {
        subscribers.clear();
        published.clear();
        pending.clear();
    }

    private static Object copy(String json) {
        try {
            return json.startsWith("{") ? new JSONObject(json) : new JSONArray("[" + json + "]").get(0);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void run(Runnable task) {
        synchronized (Pubnub.class) {
            pending.add(task);
            if (delivering)
                return;
            delivering = true;
        }
        boolean drained = false;
        try {
            while (true) {
                Runnable next;
                synchronized (Pubnub.class) {
                    next = pending.poll();
                    if (next == null) {
                        delivering = false;
                        drained = true;
                        return;
                    }
                }
                next.run();
            }
        } finally {
            if (!drained)
                synchronized (Pubnub.class) {
                    delivering = false;
                }
        }
    }
}
