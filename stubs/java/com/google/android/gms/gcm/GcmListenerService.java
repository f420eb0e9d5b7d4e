// Stand-in for Google Cloud Messaging's GcmListenerService: a Service that hands each RECEIVE intent's extras to
// onMessageReceived (on the calling thread; the real one uses a worker thread).
// Test hook: GcmListenerService.deliverMessage(context, from, data) creates the app's listener service (found by its
// com.google.android.c2dm.intent.RECEIVE intent filter) and runs it on that message, as GCM's GcmReceiver would.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.Method;
import java.util.List;

public abstract class GcmListenerService extends Service {
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Test hook: delivers one downstream message to the app's GcmListenerService. */
    public static void deliverMessage(Context context, String from, Bundle data) {
        Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty())
            throw new IllegalStateException("no service with a " + ACTION_RECEIVE + " intent filter in the manifest");
        if (data != null)
            intent.putExtras(data);
        intent.putExtra("from", from);
        try {
            GcmListenerService service = (GcmListenerService) Class.forName(services.get(0).serviceInfo.name, true, context.getClassLoader()).getDeclaredConstructor().newInstance();
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(service, context.getApplicationContext());
            service.onCreate();
            service.onStartCommand(intent, 0, 1);
            service.onDestroy();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
