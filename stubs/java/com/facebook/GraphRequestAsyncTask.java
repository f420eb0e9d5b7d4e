// Stand-in for the Facebook Android SDK's GraphRequestAsyncTask: answers the request and calls back on the main thread
// after the current main-looper task.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class GraphRequestAsyncTask {
    private final GraphRequest request;

    GraphRequestAsyncTask(GraphRequest request) {
        this.request = request;
    }

    void run() {
        new Handler(Looper.getMainLooper()).post(() -> request.deliver(request.executeAndWait()));
    }
}
